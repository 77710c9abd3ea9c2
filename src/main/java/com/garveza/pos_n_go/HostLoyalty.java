package com.garveza.pos_n_go;

import android.app.ProgressDialog;
import android.os.AsyncTask;

/**
 * Runs one loyalty request off the UI thread: "loyaltyearn", "loyaltybalance" or "loyaltyredeem".
 * The result is 0 on success, -1 to -4 for connect, send, receive or invalid-reply failures, or
 * whatever nonzero code the host returns.
 */
public class HostLoyalty extends AsyncTask<String, String, Integer> {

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
    /**
     * Earn: the ticket's subtotal and total; redeem: the amount taken (amount only).
     */
    public String amount;
    public String amount_tax;
    // Earn and redeem answer card, points of this transaction, points balance, amount balance;
    // balance answers points balance, amount balance.
    private String card;
    private String pbalance;
    private String abalance;
    private String transactions;

    public HostLoyalty(MainActivity pos, String serial, String login, String operation) {
        this.pos = pos;
        this.serial = serial;
        this.login = login;
        this.operation = operation;
        dialog = new ProgressDialog(pos, R.style.AlertDialogStyle);
        host = new Host(pos);
    }

    protected void onPreExecute() {
        dialog.setMessage(pos.getString(R.string.loyalty_progress));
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
        if (operation.equals("loyaltyearn"))
            pos.loyaltyEarnDone(result, hostmessage, card, pbalance, abalance, transactions);
        else
        if (operation.equals("loyaltyredeem"))
            pos.loyaltyRedeemDone(result, hostmessage, card, pbalance, abalance, transactions);
        else
        if (operation.equals("loyaltybalance"))
            pos.loyaltyBalanceDone(result, hostmessage, abalance, transactions);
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

        // loyaltybalance<FS>operator_id<FS>customer_id;
        // loyaltyearn<FS>operator_id<FS>customer_id<FS>amount<FS>amount_tax;
        // loyaltyredeem<FS>operator_id<FS>customer_id<FS>amount
        String command = operation + FS + String.valueOf(operator_id) + FS + String.valueOf(customer_id);
        if (operation.equals("loyaltyearn"))
            command += FS + amount + FS + amount_tax;
        if (operation.equals("loyaltyredeem"))
            command += FS + amount;
        status = request(command, operation.equals("loyaltybalance") ? 3 : 5);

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
            pos.syslog("Loyalty insufficient fields");
            return -4;
        }

        if (!fields[0].equals("0")) {
            hostmessage = fields[1];
            pos.syslog(hostmessage);
            return Integer.parseInt(fields[0]);
        }

        if (fields.length < count) {
            pos.syslog("Loyalty insufficient fields");
            return -4;
        }
        if (count == 3) {
            abalance = fields[1];
            transactions = fields[2];
        } else {
            card = fields[1];
            pbalance = fields[2];
            abalance = fields[3];
            transactions = fields[4];
        }
        return 0;
    }
}
