/*
 * Runs one sales-order exchange with a backend host on a background thread: connect, log in,
 * perform the operation named at construction, then disconnect. The caller fills salesOrder, and
 * for "salesorder" also mode and destination, before execute. doInBackground picks the matching
 * method, which builds a message delimited by FS, RS and US, sends it, and parses the reply; list
 * replies are unpacked through the shared salesOrder object into salesOrderList. onPostExecute
 * turns the integer status into a message and passes it to pos.salesOrder. Status 0 is success, -1
 * to -4 map to fixed error strings, and any other value is shown with the text in hostmessage.
 */
package com.garveza.pos_n_go;

import android.app.ProgressDialog;
import android.os.AsyncTask;

import java.util.ArrayList;
import java.util.List;

/**
 * The String arguments to execute are not read, progress values are Strings, and the result is the
 * Integer status that onPostExecute maps to a message.
 */
public class HostSalesOrder extends AsyncTask<String,String,Integer> {
    /**
     * Plain record of one order; clone is a shallow field copy, and because the fields are ints
     * and immutable Strings, each copy is independent of later writes to the source.
     */
    public class SalesOrder implements Cloneable {
        int so_id;
        int customer_id;
        String customer_name;
        String customer_reference;
        String customer_email;
        String timestamp;
        int type;
        int status;
        String note;
        /**
         * ticketlines and payments are kept as raw text exactly as received in record columns 9
         * and 10, with no further splitting here.
         */
        String ticketlines;
        String payments;

        protected Object clone() {
            try {
                return super.clone();
            } catch (Exception e) {
                return null;
            }
        }
    }

    private MainActivity pos;
    private String serial;
    private String login;
    private String operation;
    private ProgressDialog dialog;
    private Host host;
    /**
     * Holds the host's text for a non-zero host status; onPostExecute shows it for any result
     * outside 0 to -4, and it stays null when the failing step did not set it.
     */
    String hostmessage;
    /**
     * Serves both as input, read when building socreate, soupdate, sodelete and salesorder
     * messages, and as scratch for parseSalesOrders, so parsing a reply overwrites the values the
     * caller set.
     */
    public SalesOrder salesOrder;
    /**
     * Rebuilt by each so* call and handed to orderListDone; it stays empty on failure or when the
     * host answers "100".
     */
    List<SalesOrder> salesOrderList;
    /**
     * Read only by sendSalesOrder; if left null, StringBuilder.append writes the text "null" into
     * the message.
     */
    public String mode;
    public String destination;

    /**
     * Three nesting levels of the wire format: FS splits top-level fields, RS splits records
     * within a field, and US splits columns within a record.
     */
    public final char FS = (char)28;        // Field Separator
    public final char RS = (char)30;        // Record Separator
    public final char US = (char)31;        // Unit Separator

    /**
     * The operation string fixed here decides both which request doInBackground sends and which
     * callback onPostExecute uses.
     */
    public HostSalesOrder(MainActivity pos, String serial, String login, String operation) {
        this.pos = pos;
        this.serial = serial;
        this.login = login;
        this.operation = operation;
        dialog = new ProgressDialog(pos, R.style.AlertDialogStyle);
        salesOrder = new SalesOrder();
        salesOrderList = new ArrayList<>();
        host = new Host(pos);
    }

    @Override
    protected void onPreExecute() {
        dialog.setMessage(pos.getString(R.string.order_progress));
        // The dialog cannot be dismissed by the user, so it blocks the screen until onPostExecute
        // closes it.
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }

    @Override
    protected void onProgressUpdate(String... progress) {
        // Only the first progress value is used, both for the log and as the dialog text.
        pos.syslog(progress[0]);
        dialog.setMessage(progress[0]);
    }

    @Override
    protected void onPostExecute(Integer result) {
        if (dialog.isShowing()) {
            // Any exception from dismiss is swallowed so the result still reaches the callbacks
            // below.
            try{dialog.dismiss();}catch(Exception ignoreEx){}
        }

        String message;
        // Example: a result of -3 gives the host_error_receive text, 0 gives an empty message, and
        // a host code such as 5 gives hostmessage.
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

        // Every operation other than "salesorder", including soget, socreate, soupdate and
        // sodelete, reports through orderListDone with the list.
        if (operation.equals("salesorder"))
            pos.salesOrder.sendSalesOrderDone(result, message);
        else
            pos.salesOrder.orderListDone(result, message, salesOrderList);
    }

    @Override
    protected Integer doInBackground(String... strings) {
        int status;

        // Connect to the backend host
        status = host.connect();
        if (status != 0) {
            host.disconnect();
            return status;
        }

        // Login to the host
        status = host.login(serial, login, "0");
        if (status != 0) {
            // The login failure text is copied from the Host object so the default case in
            // onPostExecute can show it.
            hostmessage = host.hostmessage;
            host.disconnect();
            return status;
        }

        // The operation checks are independent, and since the strings differ at most one matches;
        // an unrecognised operation just connects, logs in, disconnects and returns 0.
        if (operation.equals("soget")) {
            status = soGet();
            if (status != 0) {
                host.disconnect();
                return status;
            }
        }

        if (operation.equals("socreate")) {
            status = soCreate();
            if (status != 0) {
                host.disconnect();
                return status;
            }
        }


        if (operation.equals("soupdate")) {
            status = soUpdate();
            if (status != 0) {
                host.disconnect();
                return status;
            }
        }


        if (operation.equals("sodelete")) {
            status = soDelete();
            if (status != 0) {
                host.disconnect();
                return status;
            }
        }

        if (operation.equals("salesorder")) {
            status = sendSalesOrder();
            if (status != 0) {
                host.disconnect();
                return status;
            }
        }

        host.disconnect();

        return 0;
    }

    /**
     * Replies have the form status FS payload. A failed send gives -2, a null receive -3, and
     * fewer than two fields -4. Example: "0" FS "r1" RS "r2" yields two orders, "100" FS with
     * nothing after it yields an empty list and 0, and "7" FS "text" stores the text and returns
     * 7.
     */
    protected Integer soGet() {
        String output;
        String[] fields;

        if (host.send("soget") != 0)
            return -2;

        if ((output = host.receive()) == null)
            return -3;

        fields = output.split(String.valueOf(FS), -1);

        if (fields.length < 2) {
            pos.syslog("SO insufficient fields");
            return -4;
        }

        // The list is cleared before the status is checked, so it never carries orders from an
        // earlier call.
        salesOrderList.clear();

        // "100" counts as success with no payload to parse.
        if (fields[0].equals("100"))
            return 0;

        if (!fields[0].equals("0")) {
            hostmessage = fields[1];
            pos.syslog(hostmessage);
            return Integer.parseInt(fields[0]);
        }

        parseSalesOrders(fields[1]);

        return 0;
    }

    /**
     * Sends the order fields from salesOrder and handles the reply exactly as soGet does, so the
     * returned records overwrite salesOrder.
     */
    protected Integer soCreate() {
        String output;
        String[] fields;

        if (host.send("socreate" + FS +
                      salesOrder.customer_id + FS +
                      salesOrder.timestamp + FS +
                      salesOrder.type + FS +
                      salesOrder.status + FS +
                      salesOrder.note + FS +
                      salesOrder.ticketlines) != 0)
            return -2;

        if ((output = host.receive()) == null)
            return -3;

        fields = output.split(String.valueOf(FS), -1);

        if (fields.length < 2) {
            pos.syslog("SO insufficient fields");
            return -4;
        }

        salesOrderList.clear();

        if (fields[0].equals("100"))
            return 0;

        if (!fields[0].equals("0")) {
            hostmessage = fields[1];
            pos.syslog(hostmessage);
            return Integer.parseInt(fields[0]);
        }

        parseSalesOrders(fields[1]);

        return 0;
    }

    /**
     * Keyed by so_id; unlike socreate, no timestamp is sent.
     */
    protected Integer soUpdate() {
        String output;
        String[] fields;

        if (host.send("soupdate" + FS +
                      salesOrder.so_id + FS +
                      salesOrder.customer_id + FS +
                      salesOrder.type + FS +
                      salesOrder.status + FS +
                      salesOrder.note + FS +
                      salesOrder.ticketlines) != 0)
            return -2;

        if ((output = host.receive()) == null)
            return -3;

        fields = output.split(String.valueOf(FS), -1);

        if (fields.length < 2) {
            pos.syslog("SO insufficient fields");
            return -4;
        }

        salesOrderList.clear();

        if (fields[0].equals("100"))
            return 0;

        if (!fields[0].equals("0")) {
            hostmessage = fields[1];
            pos.syslog(hostmessage);
            return Integer.parseInt(fields[0]);
        }

        parseSalesOrders(fields[1]);

        return 0;
    }

    /**
     * Only so_id is sent; the reply is handled like soGet's.
     */
    protected Integer soDelete() {
        String output;
        String[] fields;

        if (host.send("sodelete" + FS + salesOrder.so_id) != 0)
            return -2;

        if ((output = host.receive()) == null)
            return -3;

        fields = output.split(String.valueOf(FS), -1);

        if (fields.length < 2) {
            pos.syslog("SO insufficient fields");
            return -4;
        }

        salesOrderList.clear();

        if (fields[0].equals("100"))
            return 0;

        if (!fields[0].equals("0")) {
            hostmessage = fields[1];
            pos.syslog(hostmessage);
            return Integer.parseInt(fields[0]);
        }

        parseSalesOrders(fields[1]);

        return 0;
    }

    /**
     * Each RS-separated record must have at least eleven US columns in a fixed order, with columns
     * 0, 1, 6 and 7 holding integers. The -1 limit keeps empty trailing columns, so an empty note
     * or payments text still occupies its index.
     */
    private void parseSalesOrders(String orders) {
        String[] records;
        String[] fields;

        records = orders.split(String.valueOf(RS), -1);

        for (String record : records) {
            fields = record.split(String.valueOf(US), -1);

            salesOrder.so_id = Integer.parseInt(fields[0]);
            salesOrder.customer_id = Integer.parseInt(fields[1]);
            salesOrder.customer_name = fields[2];
            salesOrder.customer_reference = fields[3];
            salesOrder.customer_email = fields[4];
            salesOrder.timestamp = fields[5];
            salesOrder.type = Integer.parseInt(fields[6]);
            salesOrder.status = Integer.parseInt(fields[7]);
            salesOrder.note = fields[8];
            salesOrder.ticketlines = fields[9];
            salesOrder.payments = fields[10];

            // Storing a clone rather than salesOrder itself matters: without it every list entry
            // would be the same object holding the last record's values.
            salesOrderList.add((SalesOrder) salesOrder.clone());
        }
    }

    /*
    salesorder<FS>mode<FS>destination<FS>terminal<FS>operator<FS>timestamp<FS>items<FS>taxes<FS>payments<FS>totalamount<FS>so_id<FS>customer_id
     */
    private Integer sendSalesOrder() {
        // Items, taxes and payments come from the ticket currently loaded in pos.db, not from
        // salesOrder; only timestamp, so_id and customer_id are taken from salesOrder.
        StringBuilder o = new StringBuilder();
        int total_price;
        boolean print_itemcode, tax;
        int total;

        o.setLength(0);

        o.append("salesorder");
        o.append(FS);
        o.append(mode);
        o.append(FS);
        o.append(destination);
        o.append(FS);
        // The terminal name falls back to an empty field when the preference is unset.
        o.append(pos.preferences.getString("TERMINAL", ""));
        o.append(FS);
        o.append(pos.db.operator.name);
        o.append(FS);
        o.append(salesOrder.timestamp);
        o.append(FS);

        String printset = pos.preferences.getString("CFG_PRT_ITM", "");
        // Any setting other than "F" or "f", including an unset or empty one, means item codes are
        // sent.
        print_itemcode = (!printset.equals("F") && !printset.equals("f"));

        // The ticketline record is pointed at the current ticket before its lines are selected;
        // the same pattern is used below for tax lines and payments.
        pos.db.ticketline.ticket_id = pos.db.ticket.id;
        tax = false;
        total = 0;

        if (pos.db.selectTicketlineWhereTicketId() == 0) {
            // The line total is amountToInt of the price times units. The running total stays in
            // these integer units and is converted back with intToAmount only when written.
            total_price = pos.trans.amountToInt(pos.db.ticketline.price) * pos.db.ticketline.units;
            total += total_price;
            if (print_itemcode) {
                o.append(pos.db.ticketline.units);          // item quantity
                o.append(US);
                o.append(pos.db.ticketline.code);           // item code
                o.append(US);
                o.append(pos.db.ticketline.name);           // item name
                o.append(US);
                o.append(pos.db.ticketline.price);          // item price
                o.append(US);
                o.append(pos.trans.intToAmount(total_price));     // item total price
            }
            else {
                o.append(pos.db.ticketline.units);          // item quantity
                o.append(US);
                // With item codes suppressed, the code column is left empty but its US is kept, so
                // every line still has five columns.
                o.append(US);                               // remove item code
                o.append(pos.db.ticketline.name);           // item name
                o.append(US);
                o.append(pos.db.ticketline.price);          // item price
                o.append(US);
                o.append(pos.trans.intToAmount(total_price));     // item total price
            }
            o.append(RS);

            while (pos.db.selectTicketlineNext() == 0) {
                total_price = pos.trans.amountToInt(pos.db.ticketline.price) * pos.db.ticketline.units;
                total += total_price;
                if (print_itemcode) {
                    o.append(pos.db.ticketline.units);          // item quantity
                    o.append(US);
                    o.append(pos.db.ticketline.code);           // item code
                    o.append(US);
                    o.append(pos.db.ticketline.name);           // item name
                    o.append(US);
                    o.append(pos.db.ticketline.price);          // item price
                    o.append(US);
                    o.append(pos.trans.intToAmount(total_price));     // item total price
                }
                else {
                    o.append(pos.db.ticketline.units);          // item quantity
                    o.append(US);
                    o.append(US);                               // remove item code
                    o.append(pos.db.ticketline.name);           // item name
                    o.append(US);
                    o.append(pos.db.ticketline.price);          // item price
                    o.append(US);
                    o.append(pos.trans.intToAmount(total_price));     // item total price
                }
                o.append(RS);            // delimit lines with RS
            }
            // Removes the RS after the last line; it runs only when at least one line was found,
            // so the preceding FS is never cut.
            o.setLength(o.length() - 1);
        }

        o.append(FS);
        pos.db.taxline.ticket_id = pos.db.ticket.id;

        if (pos.db.selectTaxlineWhereTicketId() == 0) {
            // Unless prices include tax, every tax line adds to the total, even those not sent.
            if (!pos.trans.taxIncluded) total += pos.trans.amountToInt(pos.db.taxline.amount);
            // Only the exact text "0.00" is left out of the message, but such a line still adds to
            // total above.
            if (!pos.db.taxline.amount.equals("0.00")) {
                tax = true;
                o.append(pos.db.taxline.name);                 // tax name
                o.append(US);
                o.append(pos.db.taxline.amount);               // tax amount
                o.append(RS);
            }

            while (pos.db.selectTaxlineNext() == 0) {
                if (!pos.trans.taxIncluded) total += pos.trans.amountToInt(pos.db.taxline.amount);
                if (!pos.db.taxline.amount.equals("0.00")) {
                    tax = true;
                    o.append(pos.db.taxline.name);                 // tax name
                    o.append(US);
                    o.append(pos.db.taxline.amount);               // tax amount
                    o.append(RS);
                }
            }

            // The trailing RS is removed only if some tax line was written; otherwise the cut
            // would remove the FS before the tax field.
            if (tax)
                o.setLength(o.length() - 1);
        }

        o.append(FS);       // Separator between table fields
        boolean print_tip;

        printset = pos.preferences.getString("CFG_PRT_TIP","");
        // Same rule as for item codes: anything but "F" or "f" means tip amounts are sent.
        print_tip = (!printset.equals("F") && !printset.equals("f"));

        pos.db.payment.ticket_id = pos.db.ticket.id;
        if (pos.db.selectPaymentWhereTicketId() == 0) {
            // The paid column is amount plus tip, added as integers and formatted back; it is sent
            // whether or not the tip column is shown.
            int amount = pos.trans.amountToInt(pos.db.payment.amount);
            int tip = pos.trans.amountToInt(pos.db.payment.tip);
            String paid = pos.trans.intToAmount(amount + tip);
            String name = pos.trans.paymentName(pos.db.payment.name);

            if (print_tip) {
                o.append(name);                   // payment name
                o.append(US);
                o.append(pos.db.payment.amount);    // payment amount
                o.append(US);
                o.append(pos.db.payment.tip);       // payment tip amount
                o.append(US);
                o.append(paid);                     // total paid
            }
            else {
                o.append(name);                   // payment name
                o.append(US);
                o.append(pos.db.payment.amount);    // payment amount
                o.append(US);
                // An empty tip column keeps four columns per payment when tips are hidden.
                o.append(US);                       // remove tip column
                o.append(paid);                     // total paid
            }
            o.append(RS);

            while (pos.db.selectPaymentNext() == 0) {
                int amount1 = pos.trans.amountToInt(pos.db.payment.amount);
                int tip1 = pos.trans.amountToInt(pos.db.payment.tip);
                String paid1 = pos.trans.intToAmount(amount1 + tip1);
                String name1 = pos.trans.paymentName(pos.db.payment.name);

                if (print_tip) {
                    o.append(name1);                  // payment name
                    o.append(US);
                    o.append(pos.db.payment.amount);    // payment amount
                    o.append(US);
                    o.append(pos.db.payment.tip);       // payment tip amount
                    o.append(US);
                    o.append(paid1);                    // total paid
                }
                else {
                    o.append(name1);                  // payment name
                    o.append(US);
                    o.append(pos.db.payment.amount);    // payment amount
                    o.append(US);
                    o.append(US);                       // remove tip column
                    o.append(paid1);                    // total paid
                }
                o.append(RS);
            }
            // Drops the RS after the last payment; like the item lines, this runs only when at
            // least one payment exists.
            o.setLength(o.length() - 1);
        }

        o.append(FS);       // Separator between table fields
        // Total of all item lines and, unless prices include tax, tax lines, as amount text.
        o.append(pos.trans.intToAmount(total));
        o.append(FS);
        // so_id and customer_id are sent as 0 if the caller never set them, since those are int
        // field defaults.
        o.append(String.valueOf(salesOrder.so_id));
        o.append(FS);
        o.append(String.valueOf(salesOrder.customer_id));

        // Unlike the so* methods, this one disconnects on send or receive failure, and
        // doInBackground then disconnects again when it sees the non-zero status.
        if (host.send(o.toString()) != 0) {
            host.disconnect();
            return -2;
        }

        // Get the response from the host.
        String output = host.receive();
        if (output == null) {
            host.disconnect();
            return -3;
        }

        String[] fields = output.split(String.valueOf(FS), -1);
        // There is no "100" case here: any status other than "0" is returned as a failure with its
        // text in hostmessage.
        if (fields.length < 2) {
            pos.syslog("Sales order insufficient fields");
            return -4;
        }

        if (!fields[0].equals("0")) {
            hostmessage = fields[1];
            pos.syslog(hostmessage);
            return Integer.parseInt(fields[0]);
        }

        return 0;
    }
}
