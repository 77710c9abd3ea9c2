// Placeholder: the customer host requests belong to issue 10 and are not there yet.
package com.garveza.pos_n_go;

import android.graphics.Bitmap;
import android.os.AsyncTask;

public class HostCustomer extends AsyncTask<String, String, Integer> {

    private MainActivity pos;
    public Customer customer;
    public CustomerTicket customerTicket;
    public String customerPictureName;
    public Bitmap customerPicture;
    public String customerDeliveryDescription;

    public HostCustomer(MainActivity pos, com.garveza.pos_n_go.Customer parent, String serial, String login, String operation) {
        this.pos = pos;
        customer = new Customer();
        customerTicket = new CustomerTicket();
    }

    @Override
    protected Integer doInBackground(String... params) {
        pos.syslog("HostCustomer.doInBackground: not there yet");
        return null;
    }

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

        @Override
        protected Object clone() {
            try {
                return super.clone();
            } catch (Exception e) {
                return null;
            }
        }
    }

    public class CustomerTicket implements Cloneable {
        int ticket_id;
        String ticket_timestamp;
        String operator_name;
        String ticket_subtotal;

        @Override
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

        @Override
        protected Object clone() {
            try {
                return super.clone();
            } catch (Exception e) {
                return null;
            }
        }
    }
}
