/*
 * Downloads the host's changed tables as an AsyncTask with no dialog, calling HostSync's
 * downloadTable for each name in tables in turn and logging only the final code. Any nonzero
 * result from connect, login or a table download disconnects and ends the run at once, so the
 * later tables are not fetched.
 */
package com.garveza.pos_n_go;

public class HostSyncDelta extends HostSync {
    /*
    Brings down what changed on the host since the last sync, quietly, with the download
    code of HostSync. The login asks for no full reload ("0"): the host answers each table
    with the whole table (first batch "1" resets it) when it changed since this terminal
    last had it, else with "-1" at once. Nothing is uploaded.
     */

    private MainActivity pos;
    private String serial;
    private String login;

    /**
     * The download order; the list ends with an empty name, which goes to downloadTable like the
     * others.
     */
    private String[] tables = {"terminal", "operator", "schedule", "category", "product",
            "productattribute", "productmodgroup", "modgroup", "mod", "discount",
            "discountcategory", "screengroup", "screengroupproduct", "taxtype", ""};

    public HostSyncDelta(MainActivity pos, String serial, String login) {
        super(pos, serial, login, null, false);
        this.pos = pos;
        this.serial = serial;
        this.login = login;
    }

    /**
     * Left empty so that the background sync shows no progress dialog.
     */
    @Override
    protected void onPreExecute() {
    }

    @Override
    protected void onPostExecute(Integer returncode) {
        // The code and host.hostmessage go only to the system log, with nothing shown to the user.
        pos.syslog("Host sync delta result: " + String.valueOf(returncode) + " " + host.hostmessage);
    }

    @Override
    protected Integer doInBackground(String... params) {
        int returncode;

        // Connect to host
        returncode = host.connect();
        if (returncode != 0) {
            host.disconnect();
            return returncode;
        }

        returncode = host.login(serial, login, "0");
        if (returncode != 0) {
            host.disconnect();
            return returncode;
        }

        for (String table : tables) {
            returncode = downloadTable(table);
            if (returncode != 0) {
                host.disconnect();
                return returncode;
            }
        }

        // Reached only when every table returned 0.
        host.disconnect();
        return 0;
    }
}
