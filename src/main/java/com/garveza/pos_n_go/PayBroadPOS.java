/*
 * Runs a card sale through PayTerminal and sends the result to postPaymentFragment instead of
 * postPayment.
 */
package com.garveza.pos_n_go;

/**
 * The BRD payment module (CFG_PAY_MOD BRD): sales with the tender "credit" or "debit" that the
 * cashier chose, through PayTerminal. Its caller saved the ticket as TICKET, so the result goes
 * to postPaymentFragment, which reloads it.
 */
public class PayBroadPOS extends PayTerminal {

    public PayBroadPOS(MainActivity pos, String login, String ticketId, String amount, String type) {
        // type is sent as the tender of the SALE request.
        super(pos, login, ticketId, amount, type);
    }

    @Override
    protected void post(int status, String operation, String amount, String tip, String reference, String tender) {
        pos.postPaymentFragment(status, operation, amount, tip, reference, tender);
    }
}
