/*
 * Sets PayTerminal up with credential on, for sales with the tender SPN or for an operation given
 * by name.
 */
package com.garveza.pos_n_go;

/**
 * The SPN payment module (CFG_PAY_MOD SPN): sales with the tender "SPN" through PayTerminal, with the
 * CFG_PAY_CRD credential.
 */
public class PaySpin extends PayTerminal {

    public PaySpin(MainActivity pos, String operation) {
        super(pos, operation);
        credential = true;
    }

    public PaySpin(MainActivity pos, String login, String ticketId, String amount) {
        super(pos, login, ticketId, amount, "SPN");
        credential = true;
    }
}
