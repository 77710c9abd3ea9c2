package com.garveza.pos_n_go;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.os.Looper;
import android.widget.ImageView;
import android.widget.ListView;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The customer screens through HostCustomer against the stand-in host's customers. */
@RunWith(RobolectricTestRunner.class)
public class CustomerTest {
    Launch app = new Launch();

    @Before
    public void login() throws Exception {
        app.start();
        app.register();
        app.pos.preferences.edit().putString("CFG_GUI_CUS", "C").commit();
        app.run("item list_operators 0", "type password 1234", "click ↵");
    }

    String[] customer(String id) {
        for (String[] c : Launch.host.rows("customer")) if (c[0].equals(id) || c[1].equals(id)) return c;
        return null;
    }

    /** Opens a customer's details from a new invoice's name search. */
    String open(String name) throws Exception {
        return app.run("click invoice_new", "click search", "type editDescription " + name, "click ok", "item list_customers 0");
    }

    @Test
    public void findsByPhoneAndNameAndAttachesToInvoice() throws Exception {
        String s = app.run("click invoice_new", "click phone", "type phone 555010", "click ok");
        assertTrue(s.contains("Dana Whitfield") && !s.contains("Eli Novak"));
        app.run("click search", "type editDescription NOVAK", "click ok", "item list_customers 0", "click ok");
        assertEquals(502, app.pos.db.ticket.customer_id);
        assertEquals("eli@example.com", app.pos.db.ticket.customer_email);
    }

    @Test
    public void createsAndUpdatesCustomer() throws Exception {
        app.run("click invoice_new", "click customer_new", "type name Finn Ortiz", "type reference 5550303", "type email finn@example.com", "click ok");
        String id = customer("Finn Ortiz")[0];
        assertEquals(Integer.parseInt(id), app.pos.db.ticket.customer_id);
        app.run("click done");
        open("ortiz");
        app.run("type email finn@ortiz.example", "click ok");
        assertEquals("finn@ortiz.example", customer(id)[3]);
        assertEquals("finn@ortiz.example", app.pos.db.ticket.customer_email);
    }

    @Test
    public void showsPastTicketsAndTheirLines() throws Exception {
        String s = open("dana") + app.run("click history");
        assertTrue(s.contains("2024-01-05 10:15") && s.contains("Anna Manager") && s.contains("14.00"));
        s = app.run("item list_selector 0");
        assertTrue(s.contains("Coffee") && s.contains("Burger") && s.contains("9.00"));
    }

    @Test
    public void postsBillAndShipAddresses() throws Exception {
        open("novak");
        String s = app.run("click bill", "type address_1 1 Bay Road", "type address_city Shelbyville", "click ok");
        assertTrue(s.contains("1 Bay Road\nShelbyville"));
        app.run("click ship", "type address_1 9 Dock Lane", "click ok");
        assertEquals("1 Bay Road", customer("502")[8]);
        assertEquals("9 Dock Lane", customer("502")[14]);
    }

    @Test
    public void takesAndShowsPicture() throws Exception {
        app.pos.preferences.edit().putString("CFG_GUI_PIC", "T").commit();
        shadowOf(app.pos.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        open("novak");
        app.run("click picture", "click take_picture");
        Devices.takePicture(app.pos);
        app.settle();
        app.run("click ok", "click picture");
        assertTrue(Launch.host.rows("customerpicture").stream().anyMatch(p -> p[0].equals("502")));
        assertEquals(640, ((ImageView) app.dialog().findViewById(R.id.picture)).getDrawable().getIntrinsicWidth());
    }

    @Test
    public void requestsDeliveryWhenPaid() throws Exception {
        app.pos.preferences.edit().putString("CFG_GUI_DLV", "T").putString("CFG_GUI_TYP", "Dine in,Delivery").commit();
        open("dana");
        app.run("click ok", "item list_selector 1", "item list_categories 1", "item list_items 1", "click invoice_pay");
        ListView tenders = app.pos.findViewById(R.id.list_tenders);
        int cash = 0;
        while (!((Trans.PaymentType) tenders.getItemAtPosition(cash)).type.equals("cash")) cash++;
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        app.run("item list_tenders " + cash, "click ok", "click ok", "click done", "type description Leave at door", "click ok");
        assertTrue(app.screen().contains("Delivery requested."));
        String[] delivery = Launch.host.rows("delivery").get(Launch.host.rows("delivery").size() - 1);
        assertEquals("501 Leave at door", delivery[1] + " " + delivery[2]);
    }

    @Test
    public void lookupErrors() throws Exception {
        assertTrue(app.run("click invoice_new", "click search", "type editDescription nobody", "click ok").contains("No customer found"));
        app.pos.preferences.edit().putString("HOST", "127.0.0.1:1").commit();
        assertTrue(app.run("click ok", "click phone", "type phone 5550101", "click ok").contains("Could not connect to the host."));
    }
}
