/*
 * Builds one customer command from customer, customerTicket or the picture fields, sends it
 * through HostTask's request and parses the reply's payload into customers, tickets, ticket lines
 * or a bitmap. Records are split on RS and their units on US. The same customer object is the
 * request's input and, after parsing, the record read back, so create, update and the address
 * posts leave the host's copy of the customer there. Only done reaches the parent screen, and it
 * picks the callback by operation.
 */
package com.garveza.pos_n_go;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Runs one customer request on the host off the UI thread and hands the result to the Customer
 * screen through the matching customer...Done method. The result is 0 on success, -1 to -4 for
 * connect, send, receive or invalid-reply failures, or the nonzero code the host returns.
 */
public class HostCustomer extends HostTask {
    /**
     * A shallow clone is enough because every field is an int or a String, so a copy does not
     * change when the original's fields are reassigned.
     */
    public class Customer implements Cloneable {
        int customer_id;
        String name;
        String reference;
        String email;
        String notes;
        String alert;
        String balance;
        String dollar_balance;
        String bill_address_1;
        String bill_address_2;
        String bill_city;
        String bill_postal;
        String bill_province;
        String bill_country;
        String ship_address_1;
        String ship_address_2;
        String ship_city;
        String ship_postal;
        String ship_province;
        String ship_country;

        protected Object clone() {
            try {
                return super.clone();
            } catch (Exception e) {
                return null;
            }
        }
    }

    /**
     * Holds the ticket_id sent by customerticketline, and during parsing each ticket read back
     * before it is cloned into customerTicketList.
     */
    public class CustomerTicket implements Cloneable {
        int ticket_id;
        String ticket_timestamp;
        String operator_name;
        String ticket_subtotal;

        protected Object clone() {
            try {
                return super.clone();
            } catch (Exception e) {
                return null;
            }
        }
    }

    public class CustomerTicketLine implements Cloneable {
        String product_name;
        String ticketline_units;
        String ticketline_price;

        protected Object clone() {
            try {
                return super.clone();
            } catch (Exception e) {
                return null;
            }
        }
    }

    /**
     * The Customer screen, written with its full name because the inner class Customer hides the
     * simple name.
     */
    private com.garveza.pos_n_go.Customer parent;
    public Customer customer;
    public CustomerTicket customerTicket;
    /**
     * The picture's name, used by both get and post.
     */
    public String customerPictureName;
    /**
     * Input of customerpicturepost and output of customerpictureget. It stays null when a get
     * returns an empty payload.
     */
    public Bitmap customerPicture;
    public String customerDeliveryDescription;
    List<Customer> customerList;
    List<CustomerTicket> customerTicketList;
    List<CustomerTicketLine> customerTicketLineList;

    public HostCustomer(MainActivity pos, com.garveza.pos_n_go.Customer parent, String serial, String login, String operation) {
        super(pos, serial, login, operation, R.string.customer_progress, "Customer");
        this.parent = parent;
        customer = new Customer();
        customerTicket = new CustomerTicket();
        customerList = new ArrayList<>();
        customerTicketList = new ArrayList<>();
        customerTicketLineList = new ArrayList<>();
    }

    @Override
    protected void done(int result, String message) {
        switch (operation) {
            case "customerlookupid" :
            // Both lookups report through the same callback with customerList.
            case "customerlookupname" : parent.customerLookupDone(result, message, customerList); break;
            case "customerget" : parent.customerGetDone(result, message, customer); break;
            case "customercreate" : parent.customerCreateDone(result, message, customer); break;
            case "customerupdate" : parent.customerUpdateDone(result, message, customer); break;
            case "customerticket" : parent.customerTicketDone(result, message, customerTicketList); break;
            case "customerticketline" : parent.customerTicketLineDone(result, message, customerTicketLineList); break;
            case "customerpictureget" : parent.customerPictureGetDone(result, message, customerPicture); break;
            case "customerpicturepost" : parent.customerPicturePostDone(result, message, customerPicture); break;
            case "customerbillpost" : parent.customerBillPostDone(result, message, customer); break;
            case "customershippost" : parent.customerShipPostDone(result, message, customer); break;
            case "customerdelivery" : parent.customerDeliveryDone(result, message); break;
            // Unknown operations report nothing.
            default : break;
        }
    }

    @Override
    protected int requests() {
        int status;
        String request;

        switch (operation) {
            case "customerlookupid" : request = operation + FS + customer.reference; break;
            case "customerlookupname" : request = operation + FS + customer.name; break;
            case "customerget" :
            // Both send only the customer_id; they differ in how the reply is parsed.
            case "customerticket" : request = operation + FS + customer.customer_id; break;
            case "customercreate" :
                request = operation + FS + customer.name + FS + customer.reference + FS + customer.email + FS +
                          customer.notes + FS + customer.alert;
                break;
            case "customerupdate" :
                request = operation + FS + customer.customer_id + FS + customer.name + FS + customer.reference + FS +
                          customer.email + FS + customer.notes + FS + customer.alert;
                break;
            case "customerticketline" : request = operation + FS + customerTicket.ticket_id; break;
            case "customerpictureget" : request = operation + FS + customerPictureName; break;
            case "customerpicturepost" :
                // The picture travels as the Base64 text of its JPEG bytes.
                ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
                // Quality 90 of 100; the bytes are gathered in memory before encoding.
                customerPicture.compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
                // NO_WRAP leaves out line breaks, so the picture stays one unbroken field of the
                // request.
                request = operation + FS + customerPictureName + FS + Base64.encodeToString(jpeg.toByteArray(), Base64.NO_WRAP);
                break;
            case "customerbillpost" :
                request = operation + FS + customer.customer_id + FS + customer.bill_address_1 + FS + customer.bill_address_2 + FS +
                          customer.bill_city + FS + customer.bill_postal + FS + customer.bill_province + FS + customer.bill_country;
                break;
            case "customershippost" :
                request = operation + FS + customer.customer_id + FS + customer.ship_address_1 + FS + customer.ship_address_2 + FS +
                          customer.ship_city + FS + customer.ship_postal + FS + customer.ship_province + FS + customer.ship_country;
                break;
            case "customerdelivery" : request = operation + FS + customer.customer_id + FS + customerDeliveryDescription; break;
            // Any other operation sends nothing and reports success.
            default : return 0;
        }

        status = request(request, 2, true);
        if (status != 0)
            return status;

        // "100" leaves the payload empty: no customers, tickets, lines or picture.
        if (payload.length() > 0) {
            switch (operation) {
                case "customerticket" : parseCustomerTickets(payload); break;
                case "customerticketline" : parseCustomerTicketLines(payload); break;
                case "customerpictureget" :
                    byte[] picture = Base64.decode(payload, Base64.DEFAULT);
                    // decodeByteArray returns null when the bytes are not an image, and that null
                    // is passed to the screen.
                    customerPicture = BitmapFactory.decodeByteArray(picture, 0, picture.length);
                    break;
                case "customerpicturepost" :
                // The reply to a picture post or a delivery carries nothing to keep.
                case "customerdelivery" : break;
                // Lookups, get, create, update and both address posts all answer with customer
                // records.
                default : parseCustomers(payload);
            }
        }

        return 0;
    }

    /**
     * Customer records carry 20 units: customer_id, name, reference, email, notes, alert, balance,
     * dollar_balance, then the six bill and the six ship address units. customer keeps the last.
     */
    private void parseCustomers(String s) {
        String[] fields;

        for (String record : s.split(String.valueOf(RS), -1)) {
            // -1 keeps trailing empty units, so a customer with empty ship fields still has all
            // 20.
            fields = record.split(String.valueOf(US), -1);

            customer.customer_id = Integer.parseInt(fields[0]);
            customer.name = fields[1];
            customer.reference = fields[2];
            customer.email = fields[3];
            customer.notes = fields[4];
            customer.alert = fields[5];
            customer.balance = fields[6];
            customer.dollar_balance = fields[7];
            customer.bill_address_1 = fields[8];
            customer.bill_address_2 = fields[9];
            customer.bill_city = fields[10];
            customer.bill_postal = fields[11];
            customer.bill_province = fields[12];
            customer.bill_country = fields[13];
            customer.ship_address_1 = fields[14];
            customer.ship_address_2 = fields[15];
            customer.ship_city = fields[16];
            customer.ship_postal = fields[17];
            customer.ship_province = fields[18];
            customer.ship_country = fields[19];

            // customer is reused for every record, so it must be cloned. Adding customer itself
            // would fill the list with one object holding the last record. Example: two records
            // give two distinct entries, and customer ends equal to the second.
            customerList.add((Customer) customer.clone());
        }
    }

    // ticket_id, timestamp, operator name, subtotal
    private void parseCustomerTickets(String s) {
        String[] fields;

        for (String record : s.split(String.valueOf(RS), -1)) {
            fields = record.split(String.valueOf(US), -1);

            customerTicket.ticket_id = Integer.parseInt(fields[0]);
            customerTicket.ticket_timestamp = fields[1];
            customerTicket.operator_name = fields[2];
            customerTicket.ticket_subtotal = fields[3];

            // Cloned for the same reason as in parseCustomers, since customerTicket is reused for
            // each record.
            customerTicketList.add((CustomerTicket) customerTicket.clone());
        }
    }

    // product name, units, price
    private void parseCustomerTicketLines(String s) {
        String[] fields;
        CustomerTicketLine line;

        for (String record : s.split(String.valueOf(RS), -1)) {
            fields = record.split(String.valueOf(US), -1);

            // A new object per record, so no clone is needed here.
            line = new CustomerTicketLine();
            line.product_name = fields[0];
            line.ticketline_units = fields[1];
            line.ticketline_price = fields[2];

            customerTicketLineList.add(line);
        }
    }
}
