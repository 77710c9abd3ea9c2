// Placeholder: the loyalty host requests belong to issue 11 and are not there yet.
package com.garveza.pos_n_go;

import android.os.AsyncTask;

public class HostLoyalty extends AsyncTask<String, String, Integer> {

    private MainActivity pos;
    public int operator_id;
    public int customer_id;
    public String amount;
    public String amount_tax;

    public HostLoyalty(MainActivity pos, String serial, String login, String operation) {
        this.pos = pos;
    }

    @Override
    protected Integer doInBackground(String... params) {
        pos.syslog("HostLoyalty.doInBackground: not there yet");
        return null;
    }
}
