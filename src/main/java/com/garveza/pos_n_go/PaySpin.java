// Placeholder: the PaySpin card payment belongs to issue 9 and is not there yet.
package com.garveza.pos_n_go;

import android.os.AsyncTask;

public class PaySpin extends AsyncTask<String, String, Integer> {

    private MainActivity pos;

    public PaySpin(MainActivity pos, String operation) {
        this.pos = pos;
    }

    public PaySpin(MainActivity pos, String login, String ticketId, String amount) {
        this.pos = pos;
    }

    @Override
    protected Integer doInBackground(String... params) {
        pos.syslog("PaySpin.doInBackground: not there yet");
        return null;
    }
}
