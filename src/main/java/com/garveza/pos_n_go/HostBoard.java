package com.garveza.pos_n_go;

import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.os.AsyncTask;

/**
 * Boards a new merchant off the UI thread: the host makes a terminal from the boarding form and
 * answers its LOGIN, which is stored as HostSync's registration stores it. The result is 0 on
 * success, -1 to -4 for connect, send, receive or invalid-reply failures, or whatever nonzero code
 * the host returns; it goes to boardDone with the reason.
 */
public class HostBoard extends AsyncTask<String, String, Integer> {

    private MainActivity pos;
    private ProgressDialog dialog;
    private Host host;
    private String hostmessage;
    public final char FS = '\u001c';
    public String email;
    public String name;
    public String time_zone;
    public String serial;
    public String address;
    public String city;
    public String province;
    public String country;
    /**
     * PR, PQ, PF or PS
     */
    public String business_type;
    public String tax_rate;

    public HostBoard(MainActivity pos) {
        this.pos = pos;
        dialog = new ProgressDialog(pos, R.style.AlertDialogStyle);
        host = new Host(pos);
    }

    protected void onPreExecute() {
        dialog.setMessage(pos.getString(R.string.board_progress));
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }

    protected void onPostExecute(Integer result) {
        if (dialog.isShowing()) {
            try {
                dialog.dismiss();
            } catch (Exception e) {
            }
        }

        switch (result) {
            case  0: hostmessage = "";                                             break;
            case -1: hostmessage = pos.getString(R.string.host_error_connect);    break;
            case -2: hostmessage = pos.getString(R.string.host_error_send);       break;
            case -3: hostmessage = pos.getString(R.string.host_error_receive);    break;
            case -4: hostmessage = pos.getString(R.string.host_error_invalid);    break;
            default: break;
        }
        pos.boardDone(result, hostmessage);
    }

    protected Integer doInBackground(String... params) {
        int status;

        status = host.connect();
        if (status != 0) {
            host.disconnect();
            return status;
        }

        // The device has no LOGIN yet, so there is no login before this request.
        status = board();
        host.disconnect();
        return status;
    }

    /*
    board<FS>email<FS>name<FS>time_zone<FS>serial<FS>address<FS>city<FS>province<FS>country<FS>business_type<FS>tax_rate
     */
    protected Integer board() {
        String command = "board" + FS + email + FS + name + FS + time_zone + FS + serial + FS + address + FS + city
                + FS + province + FS + country + FS + business_type + FS + tax_rate;

        if (host.send(command) != 0)
            return -2;

        String response = host.receive();
        if (response == null)
            return -3;

        final String[] fields = response.split(String.valueOf(FS), -1);
        if (fields.length < 2) {
            pos.syslog("Board insufficient fields");
            return -4;
        }

        if (!fields[0].equals("0")) {
            hostmessage = fields[1];
            pos.syslog(hostmessage);
            return Integer.parseInt(fields[0]);
        }

        SharedPreferences.Editor editor = pos.preferences.edit();
        editor.putString("LOGIN", fields[1]);
        editor.apply();
        return 0;
    }
}
