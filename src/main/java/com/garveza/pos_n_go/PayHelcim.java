// Placeholder: the PayHelcim card payment belongs to issue 9 and is not there yet.
package com.garveza.pos_n_go;

import android.os.AsyncTask;

public class PayHelcim extends AsyncTask<String, String, Integer> {

    private MainActivity pos;

    public PayHelcim(MainActivity pos, String operation) {
        this.pos = pos;
    }

    public PayHelcim(MainActivity pos, String login, String ticketId, String amount) {
        this.pos = pos;
    }

    @Override
    protected Integer doInBackground(String... params) {
        pos.syslog("PayHelcim.doInBackground: not there yet");
        return null;
    }
}
