// Placeholder: the scale belongs to issue 12 and is not there yet.
package com.garveza.pos_n_go;

import android.os.AsyncTask;

public class Scale extends AsyncTask<String, String, Integer> {

    private MainActivity pos;

    public Scale(MainActivity pos, String mode) {
        this.pos = pos;
    }

    @Override
    protected Integer doInBackground(String... params) {
        pos.syslog("Scale.doInBackground: not there yet");
        return null;
    }

    public void cancel() {
        pos.syslog("Scale.cancel: not there yet");
    }
}
