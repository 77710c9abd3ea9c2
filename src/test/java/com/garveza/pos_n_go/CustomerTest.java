/*
 * Exercises customer lookup, editing, history, addresses, pictures and delivery. It checks both
 * the screens and what the test host and the open ticket hold afterwards. Every test starts logged
 * in through the @Before step. open reaches a customer's details from a new invoice's name search,
 * and customer reads a host row back by id or name.
 */
package com.garveza.pos_n_go;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The customer screens through HostCustomer against the stand-in host's customers (code 482918, T1005). */
@RunWith(RobolectricTestRunner.class)
public class CustomerTest {
    Launch app = new Launch();

    @Before
    public void login() throws Exception {
        app.start();
        app.register("482918");
        // Types the password into its field instead of keying it on the keypad.
        app.run("item list_operators 0", "type password 1234", "click ↵");
    }

    String[] customer(String id) {
        // Matches column 0, the id, or column 1, the name, and returns the first such row; returns
        // null when none matches.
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
        // A partial phone number matches one customer and leaves out the other.
        assertTrue(s.contains("Dana Whitfield") && !s.contains("Eli Novak"));
        // The name is typed in capitals, so finding the customer shows that the search ignores
        // case.
        app.run("click search", "type editDescription NOVAK", "click ok", "item list_customers 0", "click ok");
        assertEquals(502, app.pos.db.ticket.customer_id);
        assertEquals("eli@example.com", app.pos.db.ticket.customer_email);
    }

    @Test
    public void createsAndUpdatesCustomer() throws Exception {
        app.run("click invoice_new", "click customer_new", "type name Finn Ortiz", "type reference 5550303", "type email finn@example.com", "click ok");
        String id = customer("Finn Ortiz")[0];
        // The new customer gets the id the host assigned and is attached to the open ticket at
        // once.
        assertEquals(Integer.parseInt(id), app.pos.db.ticket.customer_id);
        app.run("click done");
        open("ortiz");
        app.run("type email finn@ortiz.example", "click ok");
        // Editing the email writes column 3 of the host row and updates the ticket as well.
        assertEquals("finn@ortiz.example", customer(id)[3]);
        assertEquals("finn@ortiz.example", app.pos.db.ticket.customer_email);
    }

    @Test
    public void showsPastTicketsAndTheirLines() throws Exception {
        String s = open("dana") + app.run("click history");
        assertTrue(s.contains("2024-01-05 10:15") && s.contains("Anna Manager") && s.contains("14.00"));
        // Picking the first past ticket lists its lines.
        s = app.run("item list_selector 0");
        assertTrue(s.contains("Coffee") && s.contains("Burger") && s.contains("9.00"));
    }

    @Test
    public void postsBillAndShipAddresses() throws Exception {
        open("novak");
        String s = app.run("click bill", "type address_1 1 Bay Road", "type address_city Shelbyville", "click ok");
        assertTrue(s.contains("1 Bay Road\nShelbyville"));
        app.run("click ship", "type address_1 9 Dock Lane", "click ok");
        // The bill address goes to column 8 and the ship address to column 14 of the same row, id
        // 502.
        assertEquals("1 Bay Road", customer("502")[8]);
        assertEquals("9 Dock Lane", customer("502")[14]);
    }

    /** The new-customer form has no customer yet: its address buttons once posted to the customer opened before. */
    @Test
    public void newCustomerFormLeavesTheCustomerOpenedBefore() throws Exception {
        open("novak");
        String s = app.run("click cancel", "click done", "click invoice_new", "click customer_new", "click bill");
        // With no saved customer, neither address button opens the address form.
        assertFalse(s, s.contains("address_1"));
        assertFalse(app.run("click ship").contains("address_1"));
    }

    @Test
    public void takesAndShowsPicture() throws Exception {
        open("novak");
        // The bare picture step has the camera app answer with its shot before ok saves it.
        String s = app.run("click picture", "click take_picture", "picture", "click ok", "click picture");
        assertTrue(Launch.host.rows("customerpicture").stream().anyMatch(p -> p[0].equals("502")));
        assertTrue(s, s.contains("picture ImageView 640x"));
    }

    /** Camera access was denied before: the app says why and asks again, and the camera opens once it is granted. */
    @Test
    public void asksForTheCameraAgainAfterADenial() throws Exception {
        // Tells the package manager the camera rationale should be shown, as it is after an
        // earlier denial.
        shadowOf(app.pos.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.CAMERA, true);
        String s = open("novak") + app.run("click picture", "click take_picture");
        assertTrue(s, s.contains(app.pos.getString(R.string.camera_error)) && s.contains("started: android.media.action.IMAGE_CAPTURE"));
    }

    @Test
    public void requestsDeliveryWhenPaid() throws Exception {
        open("dana");
        String s = app.run("click ok", "click invoice_type", "item list_selector 1", "item list_categories 1", "item list_items 1",
                "click invoice_pay", "wait 1000", "item list_tenders 1", "click ok", "click ok", "click ok", "click done",
                "type description Leave at door", "click ok");
        assertTrue(s, s.contains("Delivery requested."));
        String[] delivery = Launch.host.rows("delivery").get(Launch.host.rows("delivery").size() - 1);
        // Column 1 is the customer id, 501 for the searched customer, and column 2 is the typed
        // note.
        assertEquals("501 Leave at door", delivery[1] + " " + delivery[2]);
    }

    @Test
    public void lookupErrors() throws Exception {
        assertTrue(app.run("click invoice_new", "click search", "type editDescription nobody", "click ok").contains("No customer found"));
        // Stopping the host turns the next lookup into a connection error rather than a no-match
        // message.
        Launch.host.stop();
        assertTrue(app.run("click ok", "click phone", "type phone 5550101", "click ok").contains("Could not connect to the host."));
    }
}
