// Placeholder: the PayIngenico card payment belongs to issue 9 and is not there yet.
package com.garveza.pos_n_go;

import android.os.AsyncTask;

public class PayIngenico extends AsyncTask<String, String, Integer> {

    private MainActivity pos;

    public PayIngenico(MainActivity pos, String operation) {
        this.pos = pos;
    }

    public PayIngenico(MainActivity pos, String login, String ticketId, String amount) {
        this.pos = pos;
    }

    @Override
    protected Integer doInBackground(String... params) {
        pos.syslog("PayIngenico.doInBackground: not there yet");
        return null;
    }
}
