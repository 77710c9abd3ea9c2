// Placeholder: the customer account host requests belong to issue 11 and are not there yet.
package com.garveza.pos_n_go;

import android.os.AsyncTask;

public class HostAccount extends AsyncTask<String, String, Integer> {

    private MainActivity pos;
    public int operator_id;
    public int customer_id;
    public String amount;

    public HostAccount(MainActivity pos, String serial, String login, String operation) {
        this.pos = pos;
    }

    @Override
    protected Integer doInBackground(String... params) {
        pos.syslog("HostAccount.doInBackground: not there yet");
        return null;
    }
}
