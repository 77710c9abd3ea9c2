// Placeholder: the PaySoundPayments card payment belongs to issue 9 and is not there yet.
package com.garveza.pos_n_go;

import android.os.AsyncTask;

public class PaySoundPayments extends AsyncTask<String, String, Integer> {

    private MainActivity pos;

    public PaySoundPayments(MainActivity pos, String operation) {
        this.pos = pos;
    }

    public PaySoundPayments(MainActivity pos, String login, String ticketId, String amount) {
        this.pos = pos;
    }

    @Override
    protected Integer doInBackground(String... params) {
        pos.syslog("PaySoundPayments.doInBackground: not there yet");
        return null;
    }
}
