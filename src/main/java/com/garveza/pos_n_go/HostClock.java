/*
 * Runs one clock-in, clock-out or clock-list request against the host on a background thread while
 * a non-cancelable progress dialog covers the screen. The background step connects, logs in with
 * the serial and login, and sends one FS-joined command carrying operator_id. It disconnects
 * before returning. Each reply splits into a status and a payload, and list payloads are split
 * into RS records and US columns and copied into clockList. onPostExecute turns the status into a
 * message and passes it to the MainActivity callback for the operation.
 */
package com.garveza.pos_n_go;

import android.app.ProgressDialog;
import android.os.AsyncTask;

import java.util.ArrayList;
import java.util.List;

public class HostClock extends AsyncTask<String, String, Integer> {

    private MainActivity pos;
    private ProgressDialog dialog;
    private String serial;
    private String login;
    private String operation;
    private Host host;
    private String hostmessage;
    /**
     * Control characters used as separators in commands and replies: FS splits the status from the
     * payload, RS splits records and US splits columns.
     */
    public final char FS = '\u001c';
    public final char RS = '\u001e';
    public final char US = '\u001f';
    /**
     * The constructor does not set this, so the caller must assign it before execute, or the
     * commands carry 0.
     */
    public int operator_id;
    /**
     * One scratch record is reused for every parsed row, and each row is cloned into clockList.
     */
    public Clock clock;
    List<Clock> clockList;

    public HostClock(MainActivity pos, String serial, String login, String operation) {
        this.pos = pos;
        this.serial = serial;
        this.login = login;
        this.operation = operation;
        dialog = new ProgressDialog(pos, R.style.AlertDialogStyle);
        clock = new Clock();
        clockList = new ArrayList<>();
        host = new Host(pos);
    }

    protected void onPreExecute() {
        dialog.setMessage(pos.getString(R.string.clock_progress));
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }
    protected void onProgressUpdate(String... progress) {
        pos.syslog(progress[0]);
        dialog.setMessage(progress[0]);
    }
    /**
     * A failure to dismiss the dialog is ignored so that the callback below still runs.
     */
    protected void onPostExecute(Integer result) {
        if (dialog.isShowing()) {
            try {
                dialog.dismiss();
            } catch (Exception e) {
            }
        }

        // Codes 0 to -4 are local statuses and replace hostmessage. Any other code is the host's
        // own status, so hostmessage keeps the text from the reply: a reply of 5, FS and some text
        // gives result 5 and that text.
        switch (result) {
            case  0: hostmessage = "";                                             break;
            case -1: hostmessage = pos.getString(R.string.host_error_connect);    break;
            case -2: hostmessage = pos.getString(R.string.host_error_send);       break;
            case -3: hostmessage = pos.getString(R.string.host_error_receive);    break;
            case -4: hostmessage = pos.getString(R.string.host_error_invalid);
            default: break;
        }
        // An operation matching none of the three names calls no callback.
        if (operation.equals("clockin"))
            pos.clockInDone(result, hostmessage);
        else
        if (operation.equals("clockout"))
            pos.clockOutDone(result, hostmessage, clockList);
        else
        if (operation.equals("clocklist"))
            pos.clockListDone(result, hostmessage, clockList);
    }

    /**
     * Each failing step disconnects and returns its status at once. The operation strings are
     * distinct, so at most one of the three requests runs.
     */
    protected Integer doInBackground(String... params) {
        int status;

        status = host.connect();
        if (status != 0) {
            host.disconnect();
            return status;
        }

        // If login fails, the host's message is kept for onPostExecute, which uses it only when
        // the status falls outside 0 to -4.
        status = host.login(serial, login, "0");
        if (status != 0) {
            hostmessage = host.hostmessage;
            host.disconnect();
            return status;
        }

        if (operation.equals("clockin")) {
            status = clockIn();
            if (status != 0) {
                host.disconnect();
                return status;
            }
        }
        if (operation.equals("clockout")) {
            status = clockOut();
            if (status != 0) {
                host.disconnect();
                return status;
            }
        }
        if (operation.equals("clocklist")) {
            status = clockList();
            if (status != 0) {
                host.disconnect();
                return status;
            }
        }

        host.disconnect();
        return 0;
    }


    /**
     * Returns 0, -2 if the send fails, -3 if no reply arrives, -4 if the reply lacks a payload
     * field, or else the host's non-zero status.
     */
    protected Integer clockIn() {
        String command = "clockin" + FS + String.valueOf(operator_id);

        if (host.send(command) != 0)
            return -2;

        String response = host.receive();
        if (response == null)
            return -3;

        // The -1 limit keeps empty trailing fields, so a reply of 0 followed by FS and nothing
        // still splits into two fields.
        final String[] fields = response.split(String.valueOf(FS), -1);
        if (fields.length < 2) {
            pos.syslog("Clock in insufficient fields");
            return -4;
        }

        if (!fields[0].equals("0")) {
            hostmessage = fields[1];
            pos.syslog(hostmessage);
            return Integer.parseInt(fields[0]);
        }

        return 0;
    }

    /**
     * Same exchange as clockIn with the clockout command, but on success the payload is parsed
     * into rows.
     */
    protected Integer clockOut() {
        String command = "clockout" + FS + String.valueOf(operator_id);

        if (host.send(command) != 0)
            return -2;

        String response = host.receive();
        if (response == null)
            return -3;

        final String[] fields = response.split(String.valueOf(FS), -1);
        if (fields.length < 2) {
            pos.syslog("Clock in insufficient fields");
            return -4;
        }

        if (!fields[0].equals("0")) {
            hostmessage = fields[1];
            pos.syslog(hostmessage);
            return Integer.parseInt(fields[0]);
        }

        // Records are separated by RS and columns by US. Clock-out records are read as date, clock
        // in, clock out and hours. An empty record (no records, or a trailing RS) is skipped.
        String record[] = fields[1].split(String.valueOf(RS), -1);
        for (String line : record) {
            if (line.isEmpty()) continue;
            String[] column = line.split(String.valueOf(US), -1);
            clock.date = column[0];
            clock.clock_in = column[1];
            clock.clock_out = column[2];
            clock.hours = column[3];
            // Cloning gives each entry its own object; adding clock itself would make every entry
            // the same object holding the last row.
            clockList.add((Clock)clock.clone());
        }
        return 0;
    }

    /**
     * Rows append to the same clockList that clockOut fills, but a task runs only one operation,
     * so the list holds only this request's rows.
     */
    protected Integer clockList() {
        String command = "clocklist" + FS + String.valueOf(operator_id);

        if (host.send(command) != 0)
            return -2;

        String response = host.receive();
        if (response == null)
            return -3;

        final String[] fields = response.split(String.valueOf(FS), -1);
        if (fields.length < 2) {
            pos.syslog("Clock in insufficient fields");
            return -4;
        }

        if (!fields[0].equals("0")) {
            hostmessage = fields[1];
            pos.syslog(hostmessage);
            return Integer.parseInt(fields[0]);
        }

        // Clock-list records are read as operator name, date and clock in. An empty record (nobody
        // clocked in, or a trailing RS) is skipped.
        String record[] = fields[1].split(String.valueOf(RS), -1);
        for (String line : record) {
            if (line.isEmpty()) continue;
            String[] column = line.split(String.valueOf(US), -1);
            clock.operator_name = column[0];
            clock.date = column[1];
            clock.clock_in = column[2];
            clockList.add((Clock)clock.clone());
        }
        return 0;
    }

    /**
     * Which fields a row carries depends on the operation; fields the operation does not fill stay
     * null.
     */
    public class Clock implements Cloneable {
        String operator_name;
        String date;
        String clock_in;
        String clock_out;
        String hours;

        /**
         * Shallow copy through Object.clone, allowed because the class implements Cloneable;
         * returns null only if that copy throws.
         */
        protected Object clone() {
            try {
                return super.clone();
            } catch (Exception e) {
                return null;
            }
        }
    }
}
