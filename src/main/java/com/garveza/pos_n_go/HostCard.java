// Placeholder: the gift card host requests belong to issue 11 and are not there yet.
package com.garveza.pos_n_go;

import android.os.AsyncTask;

public class HostCard extends AsyncTask<String, String, Integer> {

    private MainActivity pos;
    public String card;
    public String amount;
    public String trans_type;
    public int operator_id;

    public HostCard(MainActivity pos, String serial, String login, String operation) {
        this.pos = pos;
    }

    @Override
    protected Integer doInBackground(String... params) {
        pos.syslog("HostCard.doInBackground: not there yet");
        return null;
    }
}
