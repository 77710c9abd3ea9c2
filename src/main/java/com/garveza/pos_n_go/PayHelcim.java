/*
 * Sets PayTerminal up with credential on, for sales with the tender HLC or for an operation given
 * by name.
 */
package com.garveza.pos_n_go;

/**
 * The HLC payment module (CFG_PAY_MOD HLC): sales with the tender "HLC" through PayTerminal, with the
 * CFG_PAY_CRD credential.
 */
public class PayHelcim extends PayTerminal {

    /**
     * Used for settle or reprint; the credential is appended to those requests as well.
     */
    public PayHelcim(MainActivity pos, String operation) {
        super(pos, operation);
        credential = true;
    }

    public PayHelcim(MainActivity pos, String login, String ticketId, String amount) {
        super(pos, login, ticketId, amount, "HLC");
        credential = true;
    }
}
