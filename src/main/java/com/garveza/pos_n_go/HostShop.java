/*
 * Runs the online shop requests on the HostTask sequence of connect, login, requests and
 * disconnect, with operation choosing shopget or shopupdate. shopget clears shopTicketList and
 * then fills it from the reply payload, one ShopTicket per RS-separated record. shopupdate sends
 * the shop_id and status held in shopTicket, so the caller must fill those fields before the task
 * runs. done passes the outcome to the ShopOrder parent, together with poll for a shopget.
 */
package com.garveza.pos_n_go;

import java.util.ArrayList;
import java.util.List;

/**
 * Online shop orders on the host: "shopget" brings the new orders, "shopupdate" takes one so no
 * other terminal opens it again.
 */
public class HostShop extends HostTask {
    /**
     * One order as parsed from a shopget record, with the fields in the same order as the units of
     * the record.
     */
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

    private ShopOrder parent;
    /**
     * Read by shopUpdate for the request and handed back to shopUpdateDone, so it holds the same
     * order on both ends of the exchange.
     */
    public ShopTicket shopTicket;
    /**
     * Handed whole to shopGetDone, which receives it even when the reply failed or held no orders.
     */
    List<ShopTicket> shopTicketList;
    // The background poll shows no progress dialog.
    public boolean poll;

    public HostShop(MainActivity pos, ShopOrder parent, String serial, String login, String operation) {
        super(pos, serial, login, operation, R.string.shop_progress, "Shop");
        this.parent = parent;
        shopTicket = new ShopTicket();
        shopTicketList = new ArrayList<>();
    }

    @Override
    protected void onPreExecute() {
        // With poll set no dialog is shown; HostTask.onPostExecute dismisses the dialog only when
        // it is showing, so nothing is left open.
        if (poll)
            return;
        super.onPreExecute();
    }

    @Override
    protected void done(int result, String message) {
        // Any operation other than shopupdate reports through shopGetDone, including one that
        // requests does not know and answers with 0.
        if (operation.equals("shopupdate"))
            parent.shopUpdateDone(result, message, shopTicket);
        else
            parent.shopGetDone(result, message, shopTicketList, poll);
    }

    @Override
    protected int requests() {
        if (operation.equals("shopget"))
            return shopGet();

        if (operation.equals("shopupdate"))
            return shopUpdate();

        return 0;
    }

    protected Integer shopGet() {
        // Clearing first means a failure or a "100" reply reaches shopGetDone with an empty list,
        // not the previous orders.
        shopTicketList.clear();

        // 100: no new orders
        int status = request("shopget", 2, true);
        // request returns 0 for a "100" reply as well as for a "0" reply, so fields[0] is what
        // tells an empty answer apart from orders to parse.
        if (status != 0 || fields[0].equals("100"))
            return status;

        parseShopTickets(payload);

        return 0;
    }

    protected Integer shopUpdate() {
        // The units are joined by FS, e.g. shop_id 42 and status 3 give "shopupdate", FS, "42",
        // FS, "3"; with none false a "100" reply counts as a refusal and returns 100.
        return request("shopupdate" + FS +
                       shopTicket.shop_id + FS +
                       shopTicket.status, 2, false);
    }

    /**
     * Units of a record: shop_id, status, timestamp, customer name, reference and email, the six
     * ship address units, then the ticketlines as newTicketOrder reads them.
     */
    private void parseShopTickets(String tickets) {
        String[] fields;
        ShopTicket shop;

        // The limit -1 keeps trailing empty strings, so a record whose last units are empty still
        // has all thirteen entries up to fields[12].
        for (String record : tickets.split(String.valueOf(RS), -1)) {
            fields = record.split(String.valueOf(US), -1);

            shop = new ShopTicket();
            // The first two units must be decimal integers for parseInt.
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
