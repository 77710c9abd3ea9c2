/*
 * Base AsyncTask for host requests. onPreExecute shows the dialog; doInBackground connects, calls
 * login and then the subclass's requests, and disconnects on every path; onPostExecute dismisses
 * the dialog, turns the code into a message and calls done. Subclasses call request for each
 * command, which leaves the split reply in fields, the text after the code in payload and any
 * refusal text in hostmessage. fields and payload are valid only after a request in the same run.
 */
package com.garveza.pos_n_go;

import android.app.ProgressDialog;
import android.os.AsyncTask;

/**
 * What the host requests share: a progress dialog while one runs, connect and login, the requests
 * of the subclass, disconnect, then its callback with the result and a message for -1 to -4.
 */
abstract class HostTask extends AsyncTask<String, String, Integer> {

    protected MainActivity pos;
    private ProgressDialog dialog;
    private int progress;
    private String name;
    private String serial;
    private String login;
    protected String operation;
    protected Host host;
    /**
     * Set by request from a refusal reply, or copied from host.hostmessage when login fails; it
     * becomes the message for any code other than 0 to -4.
     */
    protected String hostmessage;
    /**
     * The fields of the last reply and its text after the code ("" for a "100" reply).
     */
    protected String[] fields;
    protected String payload;

    /**
     * Reply fields are split on FS; records and units inside a payload are split on RS and US by
     * the subclasses.
     */
    public final char FS = (char)28;        // Field Separator
    public final char RS = (char)30;        // Record Separator
    public final char US = (char)31;        // Unit Separator

    /**
     * progress is the dialog's string, name starts the "insufficient fields" log line.
     */
    HostTask(MainActivity pos, String serial, String login, String operation, int progress, String name) {
        this.pos = pos;
        this.serial = serial;
        this.login = login;
        this.operation = operation;
        this.progress = progress;
        this.name = name;
        // Built in the constructor because it needs pos as its context; onPreExecute only fills in
        // the message and shows it.
        dialog = new ProgressDialog(pos, R.style.AlertDialogStyle);
        // Each task has its own Host, so its connection is opened and closed within this one run.
        host = new Host(pos);
    }

    /**
     * The requests after login; returns 0 or the failure.
     */
    protected abstract int requests();

    /**
     * Hands the result and its message to the caller.
     */
    protected abstract void done(int result, String message);

    @Override
    protected void onPreExecute() {
        dialog.setMessage(pos.getString(progress));
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }

    @Override
    protected void onPostExecute(Integer result) {
        // Dismissing when the dialog is not showing is skipped, which covers subclasses whose
        // onPreExecute never showed it.
        if (dialog.isShowing()) {
            try {
                dialog.dismiss();
            } catch (Exception e) {
            }
        }

        String message;
        switch (result) {
            case  0: message = "";                                             break;
            case -1: message = pos.getString(R.string.host_error_connect);    break;
            case -2: message = pos.getString(R.string.host_error_send);       break;
            case -3: message = pos.getString(R.string.host_error_receive);    break;
            case -4: message = pos.getString(R.string.host_error_invalid);    break;
            // A host code, such as 7 from the reply "7", FS, "No stock", gives the message "No
            // stock" from hostmessage.
            default: message = hostmessage;
        }
        done(result, message);
    }

    @Override
    protected Integer doInBackground(String... params) {
        int status;

        status = host.connect();
        if (status != 0) {
            // A connect failure returns the code from host.connect and leaves hostmessage as it
            // was.
            host.disconnect();
            return status;
        }

        status = login();
        if (status != 0) {
            // Copied from host before disconnecting, so the login refusal text reaches
            // onPostExecute.
            hostmessage = host.hostmessage;
            host.disconnect();
            return status;
        }

        status = requests();
        // Disconnects whatever requests returned; subclasses never close the connection
        // themselves.
        host.disconnect();
        return status;
    }

    protected int login() {
        return host.login(serial, login, "0");
    }

    /**
     * Sends one request and reads its reply, code FS text...: "0" with at least count fields keeps
     * them, with none a "100" is success with an empty payload, any other code is the host's
     * refusal with its text in hostmessage; -2 to -4 when the send, receive or reply fails.
     */
    protected int request(String command, int count, boolean none) {
        if (host.send(command) != 0)
            return -2;

        String response = host.receive();
        if (response == null)
            return -3;

        // The limit -1 keeps trailing empty fields, so "0" followed by FS splits into two fields
        // with an empty text.
        fields = response.split(String.valueOf(FS), -1);
        // A reply with no FS at all is rejected here, before its code is looked at.
        if (fields.length < 2) {
            pos.syslog(name + " insufficient fields");
            return -4;
        }

        // Reset before any return, so a "100" reply or a refusal never leaves the previous reply's
        // payload behind.
        payload = "";
        if (none && fields[0].equals("100"))
            return 0;

        if (!fields[0].equals("0")) {
            hostmessage = fields[1];
            pos.syslog(hostmessage);
            // The host's own code is returned, and it falls to the default case of onPostExecute.
            return Integer.parseInt(fields[0]);
        }

        // count includes the code field; the check above already guarantees two fields, so a count
        // of 2 always passes here.
        if (fields.length < count) {
            pos.syslog(name + " insufficient fields");
            return -4;
        }
        // Only the second field becomes the payload; any later fields stay in fields for the
        // subclass.
        payload = fields[1];
        return 0;
    }
}
