/*
 * doInBackground builds the request line from operation, connects within connectTimeout and writes
 * the line. It reads a single reply line and keeps its fields in answer. onPostExecute turns the
 * returned code and answer into the text and callback for the operation. post is the hook through
 * which subclasses redirect sale results, while settle and reprint always go straight to pos.
 */
package com.garveza.pos_n_go;

import android.app.ProgressDialog;
import android.os.AsyncTask;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

/**
 * One exchange with the card terminal whose address CFG_PAY_TRM gives as host:port: a sale,
 * "settle" or "reprint". The Pay* modules differ only in their tender and whether they send the
 * CFG_PAY_CRD credential. One line each way, its fields separated by FS:
 *   SALE amount ticket tender login [credential]  ->  0 reference tip, or code text
 *   SETTLE [credential]                           ->  0 count total, or code text
 *   REPRINT [credential]                          ->  0 reference, or code text
 * A sale ends in pos.postPayment: 0 approved, -1 no connection, -3 sent but no answer within
 * timeout (result unknown), any other code declined with the terminal's text. Settlement ends in
 * pos.settleComplete and reprint in pos.printComplete.
 */
public class PayTerminal extends AsyncTask<String, String, Integer> {

    public final char FS = (char)28;
    // The cardholder's time at the terminal included
    public static int timeout = 120000;
    /**
     * In milliseconds; a failed or slow connect returns -1, a code that says nothing was sent.
     */
    private int connectTimeout = 5000;

    protected MainActivity pos;
    protected String operation;
    protected String login;
    protected String ticketId;
    protected String amount;
    protected String tender;
    protected boolean credential = false;
    private ProgressDialog dialog;
    /**
     * Empty until a reply arrives, so after a failure onPostExecute finds no fields and falls back
     * to defaults.
     */
    private String[] answer = {};

    public PayTerminal(MainActivity pos, String operation) {
        this.pos = pos;
        this.operation = operation;
        dialog = new ProgressDialog(pos, R.style.AlertDialogStyle);
    }

    public PayTerminal(MainActivity pos, String login, String ticketId, String amount, String tender) {
        this(pos, "sale");
        this.login = login;
        this.ticketId = ticketId;
        this.amount = amount;
        this.tender = tender;
    }

    protected void onPreExecute() {
        dialog.setMessage(pos.getString(R.string.pay_progress));
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }

    protected Integer doInBackground(String... params) {
        String request;
        // Any operation other than settle or reprint is sent as a sale.
        if (operation.equals("settle"))
            request = "SETTLE";
        else if (operation.equals("reprint"))
            request = "REPRINT";
        else
            request = "SALE" + FS + amount + FS + ticketId + FS + tender + FS + login;
        if (credential)
            request += FS + pos.preferences.getString("CFG_PAY_CRD", "");

        // The part before the first ':' is the host and the rest the port, e.g. "till:9000" gives
        // till and 9000; a missing colon or a bad port throws a RuntimeException and returns -1.
        String address = pos.preferences.getString("CFG_PAY_TRM", "");
        Socket socket = new Socket();
        try {
            socket.connect(new InetSocketAddress(address.substring(0, address.indexOf(':')),
                    Integer.parseInt(address.substring(address.indexOf(':') + 1))), connectTimeout);
            // A read that waits longer than timeout throws SocketTimeoutException, an IOException,
            // and ends in -3.
            socket.setSoTimeout(timeout);
        } catch (IOException | RuntimeException e) {
            pos.syslog("Terminal connect " + address + ": " + e.getMessage());
            close(socket);
            return -1;
        }
        try {
            OutputStream output = socket.getOutputStream();
            // The newline ends the single request line, the same framing used for the reply.
            output.write((request + "\n").getBytes(StandardCharsets.UTF_8));
            output.flush();
            String line = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8)).readLine();
            if (line == null)
                throw new IOException("closed");
            pos.syslog("Terminal " + operation + ": " + line);
            answer = line.split(String.valueOf(FS), -1);
            // E.g. the reply "0", FS, "AB12", FS, "1.50" returns 0 with reference AB12 and tip
            // 1.50; a code that is not a number becomes -3.
            return Integer.parseInt(answer[0]);
        } catch (IOException | NumberFormatException e) {
            // The sale may have gone through on the terminal
            pos.syslog("Terminal " + operation + ": " + e.getMessage());
            return -3;
        } finally {
            close(socket);
        }
    }

    protected void onPostExecute(Integer result) {
        if (dialog.isShowing()) {
            try {
                dialog.dismiss();
            } catch (Exception e) {
            }
        }

        // The second field is the reference on approval and the terminal's text on a decline.
        String text = answer.length > 1 ? answer[1] : "";
        // Connect and unknown-result failures replace any text with local strings, since no reply
        // was read.
        if (result == -1)
            text = pos.getString(R.string.pay_error_connect);
        else if (result == -3)
            text = pos.getString(R.string.pay_error_unknown);

        // On approval answer[2] is the tip, "0.00" if absent; on a decline the text takes the
        // operation slot and no reference is passed.
        if (operation.equals("settle"))
            pos.settleComplete(result, text);
        else if (operation.equals("reprint"))
            pos.printComplete(result, text);
        else if (result == 0)
            post(0, operation, amount, answer.length > 2 ? answer[2] : "0.00", text, tender);
        else
            post(result, text, amount, "0.00", "", tender);
    }

    /**
     * The sale callback, which PayBroadPOS overrides.
     */
    protected void post(int status, String operation, String amount, String tip, String reference, String tender) {
        pos.postPayment(status, operation, amount, tip, reference, tender);
    }

    private void close(Socket socket) {
        try {
            socket.close();
        } catch (IOException ignored) {
        }
    }
}
