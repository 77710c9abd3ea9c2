/*
 * Sets PayTerminal up for sales with the tender SND or for an operation given by name.
 */
package com.garveza.pos_n_go;

/**
 * The SND payment module (CFG_PAY_MOD SND): sales with the tender "SND" through PayTerminal.
 */
public class PaySoundPayments extends PayTerminal {

    public PaySoundPayments(MainActivity pos, String operation) {
        super(pos, operation);
    }

    public PaySoundPayments(MainActivity pos, String login, String ticketId, String amount) {
        super(pos, login, ticketId, amount, "SND");
    }
}
