// Placeholder: the PayClover card payment belongs to issue 9 and is not there yet.
package com.garveza.pos_n_go;

public class PayClover {

    private MainActivity pos;

    public PayClover(MainActivity pos) {
        this.pos = pos;
    }

    public void payment(String login, String ticketId, String amount) {
        pos.syslog("PayClover.payment: not there yet");
    }
}
