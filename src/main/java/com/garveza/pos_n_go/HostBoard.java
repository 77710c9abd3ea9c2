/*
 * Sends the boarding form as one board command through HostTask's request, with no login before
 * it. On a good reply it saves the host's second field as the LOGIN preference. The result and
 * hostmessage go to boardDone.
 */
package com.garveza.pos_n_go;

import android.content.SharedPreferences;

/**
 * Boards a new merchant off the UI thread: the host makes a terminal from the boarding form and
 * answers its LOGIN, which is stored as HostSync's registration stores it. The result is 0 on
 * success, -1 to -4 for connect, send, receive or invalid-reply failures, or whatever nonzero code
 * the host returns; it goes to boardDone with the reason.
 */
public class HostBoard extends HostTask {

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
        // Serial and login are null here; the serial the host receives is the public field.
        super(pos, null, null, "board", R.string.board_progress, "Board");
    }

    protected void done(int result, String hostmessage) {
        pos.boardDone(result, hostmessage);
    }

    // The device has no LOGIN yet, so there is no login before this request.
    protected int login() {
        return 0;
    }

    /*
    board<FS>email<FS>name<FS>time_zone<FS>serial<FS>address<FS>city<FS>province<FS>country<FS>business_type<FS>tax_rate
     */
    protected int requests() {
        String command = "board" + FS + email + FS + name + FS + time_zone + FS + serial + FS + address + FS + city
                + FS + province + FS + country + FS + business_type + FS + tax_rate;

        // The reply must carry the code and the new LOGIN.
        int status = request(command, 2, false);
        if (status != 0)
            return status;

        SharedPreferences.Editor editor = pos.preferences.edit();
        // apply updates the preferences in memory at once and writes them to disk in the
        // background.
        editor.putString("LOGIN", fields[1]);
        editor.apply();
        return 0;
    }
}
