// Placeholder: the PayPAX card payment belongs to issue 9 and is not there yet.
package com.garveza.pos_n_go;

import android.os.AsyncTask;

public class PayPAX extends AsyncTask<String, String, Integer> {

    private MainActivity pos;

    public PayPAX(MainActivity pos, String operation) {
        this.pos = pos;
    }

    public PayPAX(MainActivity pos, String login, String ticketId, String amount, String type) {
        this.pos = pos;
    }

    @Override
    protected Integer doInBackground(String... params) {
        pos.syslog("PayPAX.doInBackground: not there yet");
        return null;
    }
}
