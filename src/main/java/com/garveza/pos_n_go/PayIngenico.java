/*
 * Sets PayTerminal up for sales with the tender ING or for an operation given by name.
 */
package com.garveza.pos_n_go;

/**
 * The ING payment module (CFG_PAY_MOD ING): sales with the tender "ING" through PayTerminal.
 */
public class PayIngenico extends PayTerminal {

    public PayIngenico(MainActivity pos, String operation) {
        super(pos, operation);
    }

    public PayIngenico(MainActivity pos, String login, String ticketId, String amount) {
        super(pos, login, ticketId, amount, "ING");
    }
}
