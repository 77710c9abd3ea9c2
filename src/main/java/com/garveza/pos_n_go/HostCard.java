package com.garveza.pos_n_go;

import android.app.ProgressDialog;
import android.os.AsyncTask;

/**
 * Runs one gift card request off the UI thread: "giftbalance", "giftincrement" or "giftdecrement".
 * The result is 0 on success, -1 to -4 for connect, send, receive or invalid-reply failures, or
 * whatever nonzero code the host returns.
 */
public class HostCard extends AsyncTask<String, String, Integer> {

    private MainActivity pos;
    private ProgressDialog dialog;
    private String serial;
    private String login;
    private String operation;
    private Host host;
    private String hostmessage;
    public final char FS = '\u001c';
    public String card;
    public String amount;
    /**
     * "L" for a load, "S" for a sale; sent with increment and decrement only.
     */
    public String trans_type;
    public int operator_id;
    private String name;
    private String card_balance;

    public HostCard(MainActivity pos, String serial, String login, String operation) {
        this.pos = pos;
        this.serial = serial;
        this.login = login;
        this.operation = operation;
        dialog = new ProgressDialog(pos, R.style.AlertDialogStyle);
        host = new Host(pos);
    }

    protected void onPreExecute() {
        dialog.setMessage(pos.getString(R.string.card_progress));
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }

    protected void onPostExecute(Integer result) {
        if (dialog.isShowing()) {
            try {
                dialog.dismiss();
            } catch (Exception e) {
            }
        }

        switch (result) {
            case  0: hostmessage = "";                                             break;
            case -1: hostmessage = pos.getString(R.string.host_error_connect);    break;
            case -2: hostmessage = pos.getString(R.string.host_error_send);       break;
            case -3: hostmessage = pos.getString(R.string.host_error_receive);    break;
            case -4: hostmessage = pos.getString(R.string.host_error_invalid);    break;
            default: break;
        }
        if (operation.equals("giftbalance"))
            pos.giftBalanceDone(result, hostmessage, card_balance);
        else
        if (operation.equals("giftincrement"))
            pos.giftIncrementDone(result, hostmessage, name, card_balance);
        else
        if (operation.equals("giftdecrement"))
            pos.giftDecrementDone(result, hostmessage, name, card_balance);
    }

    protected Integer doInBackground(String... params) {
        int status;

        status = host.connect();
        if (status != 0) {
            host.disconnect();
            return status;
        }

        status = host.login(serial, login, "0");
        if (status != 0) {
            hostmessage = host.hostmessage;
            host.disconnect();
            return status;
        }

        // giftbalance<FS>operator_id<FS>card, answered by the balance;
        // giftincrement|giftdecrement<FS>operator_id<FS>card<FS>amount<FS>trans_type, answered by name<FS>balance
        String command = operation + FS + String.valueOf(operator_id) + FS + card;
        if (!operation.equals("giftbalance"))
            command += FS + amount + FS + trans_type;
        status = request(command, operation.equals("giftbalance") ? 2 : 3);

        host.disconnect();
        return status;
    }

    protected Integer request(String command, int count) {
        if (host.send(command) != 0)
            return -2;

        String response = host.receive();
        if (response == null)
            return -3;

        final String[] fields = response.split(String.valueOf(FS), -1);
        if (fields.length < 2) {
            pos.syslog("Gift card insufficient fields");
            return -4;
        }

        if (!fields[0].equals("0")) {
            hostmessage = fields[1];
            pos.syslog(hostmessage);
            return Integer.parseInt(fields[0]);
        }

        if (fields.length < count) {
            pos.syslog("Gift card insufficient fields");
            return -4;
        }
        if (count == 2) {
            card_balance = fields[1];
        } else {
            name = fields[1];
            card_balance = fields[2];
        }
        return 0;
    }
}
