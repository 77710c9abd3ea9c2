/*
 * Reuses HostSalesOrder to deliver a receipt. The constructor fills the order from the current
 * ticket, doInBackground runs the order's background work on this task's thread, and onPostExecute
 * turns the code into a message for sendReceiptDone. A progress dialog that cannot be cancelled
 * covers the whole run.
 */
package com.garveza.pos_n_go;

import android.app.ProgressDialog;
import android.os.AsyncTask;

/**
 * Sends the receipt of the current ticket (pos.db.ticket) by "email" or "sms" to destination: the
 * host gets HostSalesOrder's salesorder message of that ticket, with sales order 0. The result is 0
 * on success, -1 to -4 for connect, send, receive or invalid-reply failures, or whatever nonzero
 * code the host returns; it goes to sendReceiptDone with payment.
 */
public class HostReceipt extends AsyncTask<String, String, Integer> {

    private MainActivity pos;
    private ProgressDialog dialog;
    private HostSalesOrder order;
    /**
     * Passed back unchanged to sendReceiptDone.
     */
    private int payment;

    public HostReceipt(MainActivity pos, String serial, String login, String mode, String destination, int payment) {
        this.pos = pos;
        this.payment = payment;
        dialog = new ProgressDialog(pos, R.style.AlertDialogStyle);
        order = new HostSalesOrder(pos, serial, login, "salesorder");
        order.mode = mode;
        order.destination = destination;
        order.salesOrder.customer_id = pos.db.ticket.customer_id;
        // Turns the ticket's date YYYYMMDD and time HHMMSS into "YYYY-MM-DD HH:MM:SS". The date
        // needs at least six characters and the time at least four, or substring throws.
        order.salesOrder.timestamp = pos.db.ticket.date.substring(0, 4) + "-" + pos.db.ticket.date.substring(4, 6) + "-" + pos.db.ticket.date.substring(6) + " " + pos.db.ticket.time.substring(0, 2) + ":" + pos.db.ticket.time.substring(2, 4) + ":" + pos.db.ticket.time.substring(4);
    }

    protected void onPreExecute() {
        dialog.setMessage(pos.getString(R.string.receipt_progress));
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }

    protected void onPostExecute(Integer result) {
        if (dialog.isShowing()) {
            // Any exception from dismiss is dropped so the result still reaches sendReceiptDone.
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
            // A host refusal shows the host's own text, which order kept in hostmessage.
            default: message = order.hostmessage;                             break;
        }
        pos.sendReceiptDone(result, message, payment);
    }

    protected Integer doInBackground(String... params) {
        // Connect, login, the salesorder message and its reply, as HostSalesOrder does them
        return order.doInBackground();
    }
}
