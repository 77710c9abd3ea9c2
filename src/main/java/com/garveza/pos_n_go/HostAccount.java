package com.garveza.pos_n_go;

import android.app.ProgressDialog;
import android.os.AsyncTask;

/**
 * Runs one customer account request off the UI thread: "accountbalance", "accountpayment" or
 * "accountcharge". The result is 0 on success, -1 to -4 for connect, send, receive or
 * invalid-reply failures, or whatever nonzero code the host returns.
 */
public class HostAccount extends AsyncTask<String, String, Integer> {

    private MainActivity pos;
    private ProgressDialog dialog;
    private String serial;
    private String login;
    private String operation;
    private Host host;
    private String hostmessage;
    public final char FS = '\u001c';
    public int operator_id;
    public int customer_id;
    public String amount;
    private String name;
    private String account_balance;

    public HostAccount(MainActivity pos, String serial, String login, String operation) {
        this.pos = pos;
        this.serial = serial;
        this.login = login;
        this.operation = operation;
        dialog = new ProgressDialog(pos, R.style.AlertDialogStyle);
        host = new Host(pos);
    }

    protected void onPreExecute() {
        dialog.setMessage(pos.getString(R.string.account_progress));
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
        if (operation.equals("accountbalance"))
            pos.accountBalanceDone(result, hostmessage, account_balance);
        else
        if (operation.equals("accountpayment"))
            pos.accountPaymentDone(result, hostmessage, name, account_balance);
        else
        if (operation.equals("accountcharge"))
            pos.accountChargeDone(result, hostmessage, name, account_balance);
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

        // accountbalance<FS>operator_id<FS>customer_id, answered by the balance;
        // accountpayment|accountcharge<FS>operator_id<FS>customer_id<FS>amount, answered by name<FS>balance
        String command = operation + FS + String.valueOf(operator_id) + FS + String.valueOf(customer_id);
        if (!operation.equals("accountbalance"))
            command += FS + amount;
        status = request(command, operation.equals("accountbalance") ? 2 : 3);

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
            pos.syslog("Account insufficient fields");
            return -4;
        }

        if (!fields[0].equals("0")) {
            hostmessage = fields[1];
            pos.syslog(hostmessage);
            return Integer.parseInt(fields[0]);
        }

        if (fields.length < count) {
            pos.syslog("Account insufficient fields");
            return -4;
        }
        if (count == 2) {
            account_balance = fields[1];
        } else {
            name = fields[1];
            account_balance = fields[2];
        }
        return 0;
    }
}
