// Placeholder: the e-mailed and texted receipt belongs to issue 11 and is not there yet.
package com.garveza.pos_n_go;

import android.os.AsyncTask;

public class HostReceipt extends AsyncTask<String, String, Integer> {

    private MainActivity pos;

    public HostReceipt(MainActivity pos, String serial, String login, String mode, String destination, int payment) {
        this.pos = pos;
    }

    @Override
    protected Integer doInBackground(String... params) {
        pos.syslog("HostReceipt.doInBackground: not there yet");
        return null;
    }
}
