package com.garveza.pos_n_go;

import android.app.ProgressDialog;
import android.os.AsyncTask;

import java.util.ArrayList;
import java.util.List;

/**
 * Online shop orders on the host: "shopget" brings the new orders, "shopupdate" takes one so no
 * other terminal opens it again.
 */
public class HostShop extends AsyncTask<String, String, Integer> {
    public class ShopTicket {
        int shop_id;
        int status;
        String timestamp;
        String customer_name;
        String customer_reference;
        String customer_email;
        String ship_address_1;
        String ship_address_2;
        String ship_city;
        String ship_postal;
        String ship_province;
        String ship_country;
        String ticketlines;
    }

    private MainActivity pos;
    private ShopOrder parent;
    private String serial;
    private String login;
    private String operation;
    private ProgressDialog dialog;
    private Host host;
    private String hostmessage;
    public ShopTicket shopTicket;
    List<ShopTicket> shopTicketList;
    // The background poll shows no progress dialog.
    public boolean poll;

    public final char FS = (char)28;        // Field Separator
    public final char RS = (char)30;        // Record Separator
    public final char US = (char)31;        // Unit Separator

    public HostShop(MainActivity pos, ShopOrder parent, String serial, String login, String operation) {
        this.pos = pos;
        this.parent = parent;
        this.serial = serial;
        this.login = login;
        this.operation = operation;
        dialog = new ProgressDialog(pos, R.style.AlertDialogStyle);
        shopTicket = new ShopTicket();
        shopTicketList = new ArrayList<>();
        host = new Host(pos);
    }

    @Override
    protected void onPreExecute() {
        if (poll)
            return;
        dialog.setMessage(pos.getString(R.string.shop_progress));
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }

    @Override
    protected void onPostExecute(Integer result) {
        if (dialog.isShowing()) {
            try{dialog.dismiss();}catch(Exception ignoreEx){}
        }

        String message;
        switch (result) {
            case 0 :
                message = "";
                break;

            case -1 :
                message = pos.getString(R.string.host_error_connect);
                break;

            case -2 :
                message = pos.getString(R.string.host_error_send);
                break;

            case -3 :
                message = pos.getString(R.string.host_error_receive);
                break;

            case -4 :
                message = pos.getString(R.string.host_error_invalid);
                break;

            default :
                message = hostmessage;
        }

        if (operation.equals("shopupdate"))
            parent.shopUpdateDone(result, message, shopTicket);
        else
            parent.shopGetDone(result, message, shopTicketList, poll);
    }

    @Override
    protected Integer doInBackground(String... strings) {
        int status;

        status = host.connect();
        if (status != 0) {
            host.disconnect();
            return status;
        }

        status = host.login(serial, login, "0");
        if (status != 0) {
            hostmessage = host.hostmessage;
            host.disconnect();
            return status;
        }

        if (operation.equals("shopget")) {
            status = shopGet();
            if (status != 0) {
                host.disconnect();
                return status;
            }
        }

        if (operation.equals("shopupdate")) {
            status = shopUpdate();
            if (status != 0) {
                host.disconnect();
                return status;
            }
        }

        host.disconnect();

        return 0;
    }

    protected Integer shopGet() {
        String output;
        String[] fields;

        if (host.send("shopget") != 0)
            return -2;

        if ((output = host.receive()) == null)
            return -3;

        fields = output.split(String.valueOf(FS), -1);

        if (fields.length < 2) {
            pos.syslog("Shop insufficient fields");
            return -4;
        }

        shopTicketList.clear();

        // 100: no new orders
        if (fields[0].equals("100"))
            return 0;

        if (!fields[0].equals("0")) {
            hostmessage = fields[1];
            pos.syslog(hostmessage);
            return Integer.parseInt(fields[0]);
        }

        parseShopTickets(fields[1]);

        return 0;
    }

    protected Integer shopUpdate() {
        String output;
        String[] fields;

        if (host.send("shopupdate" + FS +
                      shopTicket.shop_id + FS +
                      shopTicket.status) != 0)
            return -2;

        if ((output = host.receive()) == null)
            return -3;

        fields = output.split(String.valueOf(FS), -1);

        if (fields.length < 2) {
            pos.syslog("Shop insufficient fields");
            return -4;
        }

        if (!fields[0].equals("0")) {
            hostmessage = fields[1];
            pos.syslog(hostmessage);
            return Integer.parseInt(fields[0]);
        }

        return 0;
    }

    /**
     * Units of a record: shop_id, status, timestamp, customer name, reference and email, the six
     * ship address units, then the ticketlines as newTicketOrder reads them.
     */
    private void parseShopTickets(String tickets) {
        String[] fields;
        ShopTicket shop;

        for (String record : tickets.split(String.valueOf(RS), -1)) {
            fields = record.split(String.valueOf(US), -1);

            shop = new ShopTicket();
            shop.shop_id = Integer.parseInt(fields[0]);
            shop.status = Integer.parseInt(fields[1]);
            shop.timestamp = fields[2];
            shop.customer_name = fields[3];
            shop.customer_reference = fields[4];
            shop.customer_email = fields[5];
            shop.ship_address_1 = fields[6];
            shop.ship_address_2 = fields[7];
            shop.ship_city = fields[8];
            shop.ship_postal = fields[9];
            shop.ship_province = fields[10];
            shop.ship_country = fields[11];
            shop.ticketlines = fields[12];
            shopTicketList.add(shop);
        }
    }
}
