// Placeholder: the Belvino device payment belongs to issue 13 and is not there yet.
package com.garveza.pos_n_go;

import android.content.Intent;

public class PayBelvino {

    private MainActivity pos;

    public PayBelvino(MainActivity pos) {
        this.pos = pos;
    }

    public void payment(String login, String ticketId, String amount, String tender) {
        pos.syslog("PayBelvino.payment: not there yet");
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        pos.syslog("PayBelvino.onActivityResult: not there yet");
    }
}
