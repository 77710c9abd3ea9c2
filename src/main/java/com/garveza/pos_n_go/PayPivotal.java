/*
 * Sets PayTerminal up for sales with the tender PVT or for an operation given by name.
 */
package com.garveza.pos_n_go;

/**
 * The PVT payment module (CFG_PAY_MOD PVT): sales with the tender "PVT" through PayTerminal.
 */
public class PayPivotal extends PayTerminal {

    public PayPivotal(MainActivity pos, String operation) {
        super(pos, operation);
    }

    public PayPivotal(MainActivity pos, String login, String ticketId, String amount) {
        super(pos, login, ticketId, amount, "PVT");
    }
}
