/*
 * Configures PayTerminal for a sale with the tender CLV plus the credential, with the sale details
 * supplied by payment just before the task starts.
 */
package com.garveza.pos_n_go;

import android.os.AsyncTask;

/**
 * The CLV payment module (CFG_PAY_MOD CLV): sales with the tender "CLV" through PayTerminal, with
 * the CFG_PAY_CRD credential.
 */
public class PayClover extends PayTerminal {

    public PayClover(MainActivity pos) {
        super(pos, "sale");
        tender = "CLV";
        credential = true;
    }

    public void payment(String login, String ticketId, String amount) {
        this.login = login;
        this.ticketId = ticketId;
        this.amount = amount;
        // An AsyncTask runs only once, so each payment needs a new PayClover.
        executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }
}
