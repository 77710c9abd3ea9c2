// Placeholder: merchant boarding belongs to issue 11 and is not there yet.
package com.garveza.pos_n_go;

import android.os.AsyncTask;

public class HostBoard extends AsyncTask<String, String, Integer> {

    private MainActivity pos;
    public String email;
    public String name;
    public String time_zone;
    public String serial;
    public String address;
    public String city;
    public String province;
    public String country;
    public String business_type;
    public String tax_rate;

    public HostBoard(MainActivity pos) {
        this.pos = pos;
    }

    @Override
    protected Integer doInBackground(String... params) {
        pos.syslog("HostBoard.doInBackground: not there yet");
        return null;
    }
}
