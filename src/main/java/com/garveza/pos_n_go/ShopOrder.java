/*
 * Handles online shop orders through HostShop tasks. orderPoll and showShopOrders both fetch with
 * "shopget" and end in shopGetDone, which stores the list, updates the count and opens the picker
 * only for a fetch that is not a poll. Picking an order sends "shopupdate" with status 1.
 * shopUpdateDone then drops the order from the list, builds a ticket from it, saves the ship
 * address and starts printing. The fetch reply, the picker's adapter and the update reply share
 * the list field, and trans.shopCount follows its size.
 */
package com.garveza.pos_n_go;

import android.app.Dialog;
import android.content.Context;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * Online shop orders. The host is polled for new orders, their count shows on the invoice list
 * button, and the operator opens one as an invoice (with its ship address), which is printed at
 * once.
 */
public class ShopOrder {
    private MainActivity pos;                   // Main object
    private ShopOrder self;                     // Self object
    /**
     * Replaced whole by each successful fetch and shortened by one for each order opened; a failed
     * fetch leaves it as it was.
     */
    private List<HostShop.ShopTicket> shop_ticket_list = new ArrayList<>();    // New online orders

    public ShopOrder(MainActivity pos) {
        // Lets the anonymous listeners below pass this ShopOrder to HostShop as the object whose
        // callbacks receive the reply.
        this.self = this;
        this.pos = pos;
    }

    // Get new orders from host in the background
    public void orderPoll() {
        HostShop hostShop = new HostShop(pos, self, pos.serial, pos.login, "shopget");
        // The poll flag makes shopGetDone only refresh the count and label, without opening the
        // list.
        hostShop.poll = true;
        hostShop.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    // Get new orders from host and list them
    public void showShopOrders() {
        // The same request without the poll flag, so the reply opens the order list.
        new HostShop(pos, self, pos.serial, pos.login, "shopget")
                .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    // Receive new orders from host
    public void shopGetDone(int error, String message, List<HostShop.ShopTicket> list, boolean poll) {
        if (error != 0) {
            // A failed poll interrupts the operator only when CFG_ONL_ERR is "T".
            if (poll && !pos.preferences.getString("CFG_ONL_ERR", "").equals("T"))
                pos.syslog("Online order poll: " + message);
            else
                pos.alert(message);
            return;
        }
        // The host's list is kept as it is; the picker adapter later shows this same object.
        shop_ticket_list = list;
        pos.trans.shopCount = list.size();
        // The invoice list and floor screens both carry the button.
        Button online = pos.findViewById(R.id.invoice_online);
        // A null lookup on screens without the button just skips the label. For example, 3 orders
        // read "3 " followed by the shop_orders string.
        if (online != null)
            online.setText(pos.trans.shopCount + " " + pos.getString(R.string.shop_orders));
        if (!poll)
            promptShopOrders();
    }

    // List new orders
    private void promptShopOrders() {
        final Dialog dialog = new PosngoDialog(pos);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.prompt_invoice_list);

        TextView name = dialog.findViewById(R.id.name);
        // Shows the count from the latest fetch, which matches the list given to the adapter
        // below.
        name.setText(pos.trans.shopCount + " " + pos.getString(R.string.shop_orders));

        Button cancel = dialog.findViewById(R.id.cancel);
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        ListView list = dialog.findViewById(R.id.list_invoices);
        list.setAdapter(new ArrayAdapterShopOrders(pos, shop_ticket_list));
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                dialog.dismiss();
                // The order is taken on the host first, so no other terminal opens it too.
                HostShop hostShop = new HostShop(pos, self, pos.serial, pos.login, "shopupdate");
                // The row's own ShopTicket is sent, and status 1 is set on that object before the
                // request, so the kept list entry carries the new status too.
                hostShop.shopTicket = (HostShop.ShopTicket) adapterView.getItemAtPosition(position);
                hostShop.shopTicket.status = 1;
                hostShop.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        });

        // Popup size comes from MainActivity, as for the other dialogs.
        dialog.getWindow().setLayout(pos.popup_width, pos.popup_height);
        dialog.show();
    }

    // Open the taken order as an invoice and print it
    public void shopUpdateDone(int error, String message, HostShop.ShopTicket shopTicket) {
        if (error != 0) {
            // A failed take leaves the list and count unchanged and only shows the message for the
            // operator to confirm.
            pos.confirmation(message);
            return;
        }
        // remove matches by equals, and the count follows the shortened list; for example, 3
        // orders become 2.
        shop_ticket_list.remove(shopTicket);
        pos.trans.shopCount = shop_ticket_list.size();

        pos.trans.newTicketOrder(0, shopTicket.customer_name, shopTicket.customer_reference, shopTicket.customer_email, 0, shopTicket.ticketlines);
        // pos.db.ticket must be the ticket that newTicketOrder just made, so that the ship
        // address, the save and the log line all belong to this order.
        pos.db.ticket.customer_ship = pos.trans.shipAddressToString(shopTicket);
        pos.db.updateTicketWhereId();
        pos.syslog("Online order " + shopTicket.shop_id + " opened as ticket " + pos.db.ticket.id);

        // Printing runs on the thread pool; the 1 is passed on as the action of PrintShopOrder.
        new PrintShopOrder(pos, 1).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    // Printing done: back to the invoices, where the order now is
    public void printShopOrderDone() {
        // Rebuilds the invoice list screen once printing has ended.
        pos.showInvoices();
    }

    // Prints the whole order on the receipt printer, then goes on through printShopOrderDone.
    private class PrintShopOrder extends PrintOrder {
        /**
         * Kept only to be handed to pos.printShopOrderDone after the print task ends.
         */
        private int action;

        PrintShopOrder(MainActivity pos, int action) {
            // Screen 0: PrintOrder's own printOrderDone leaves the screen as it is.
            super(pos, 1, 0);
            this.action = action;
        }

        @Override
        protected void onPostExecute(Integer status) {
            // super.onPostExecute runs first, so PrintOrder's own completion handling ends before
            // pos.printShopOrderDone is called.
            super.onPostExecute(status);
            pos.printShopOrderDone(action);
        }
    }

    // Custom array adapter for online orders
    static class ViewHolderShopOrders {
        private TextView textTimestamp;
        private TextView textCustomerName;
        private TextView textStatus;
    }

    /**
     * Non-static so that getView can read pos for the status text. The status column always shows
     * the online status, whatever status the ticket holds.
     */
    public class ArrayAdapterShopOrders extends ArrayAdapter<HostShop.ShopTicket> {
        private final Context context;
        private final List<HostShop.ShopTicket> list;

        public ArrayAdapterShopOrders(Context context, List<HostShop.ShopTicket> list) {
            // -1 stands in for the row resource because getView inflates list_shop_orders itself.
            super(context, -1, list);
            this.context = context;
            this.list = list;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View rowView = convertView;
            ViewHolderShopOrders viewHolder;
            // A null row is inflated once and given a holder; a recycled row reuses the holder
            // from its tag, and all three texts are set again below.
            if (rowView == null) {
                LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                rowView = inflater.inflate(R.layout.list_shop_orders, parent, false);
                viewHolder = new ViewHolderShopOrders();
                viewHolder.textTimestamp = rowView.findViewById(R.id.textTimestamp);
                viewHolder.textCustomerName = rowView.findViewById(R.id.textCustomerName);
                viewHolder.textStatus = rowView.findViewById(R.id.textStatus);
                rowView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolderShopOrders) rowView.getTag();
            }
            viewHolder.textTimestamp.setText(list.get(position).timestamp);
            viewHolder.textCustomerName.setText(list.get(position).customer_name);
            viewHolder.textStatus.setText(pos.getString(R.string.status_online));
            return rowView;
        }
    }
}
