/*
 * Sets PayTerminal up for sales with the tender chosen by the caller, or for an operation given by
 * name.
 */
package com.garveza.pos_n_go;

/**
 * The PAX payment module (CFG_PAY_MOD PAX): sales with the tender "credit" or "debit" that the
 * cashier chose, through PayTerminal.
 */
public class PayPAX extends PayTerminal {

    public PayPAX(MainActivity pos, String operation) {
        super(pos, operation);
    }

    public PayPAX(MainActivity pos, String login, String ticketId, String amount, String type) {
        super(pos, login, ticketId, amount, type);
    }
}
