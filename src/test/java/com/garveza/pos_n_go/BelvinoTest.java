/*
 * Runs the app as the device model that is set before each start, so it works through that
 * device's services. These cover boarding, sign-in of the device user, the customer-facing screen,
 * orders, the built-in printer and drawer, the store subscription and the payment activity. board,
 * fries and tender chain together, so a test reaches an open invoice on the payments screen.
 * tender(0) pays in cash, while tender(1) hands the sale to the payment activity.
 */
package com.garveza.pos_n_go;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A Belvino device: the app through the device's OS services (stubs.BelvinoDevice, stubs/belvino-device.json). Boarding
 *  creates the terminal, whose settings (the seed's LOGIN board) sign the device user in and open the drawer on cash. */
@RunWith(RobolectricTestRunner.class)
public class BelvinoTest {
    Launch app = new Launch();

    @Before
    public void belvino() throws Exception {
        // The model is set before start so that the app starts as that device.
        Launch.model("Belvino B1");
        app.start();
    }

    /** Boards from the business record; the device user Ben is signed in once the session service answers. */
    String board() throws Exception {
        // The 200 ms waits give the device's services time to answer before and after boarding.
        return app.run("wait 200", "type tax_rate 15", "click board", "click ok", "wait 200");
    }

    /** Ben puts fries (3.00) on a new invoice to pay. */
    String fries() throws Exception {
        board();
        return app.run("click invoice_new", "item list_categories 1", "item list_items 1", "click invoice_pay");
    }

    /** Picks the tender at that position of the list (which ignores a tap within a second of the last) and takes the due. */
    String tender(int position) throws Exception {
        return app.run("wait 1000", "item list_tenders " + position, "click ok");
    }

    @Test
    public void boardsFromTheBusinessRecordThenLogsInTheDeviceUser() throws Exception {
        // Exactly one accessory, a cash drawer, is found before any step runs.
        assertEquals("[AccessoryProvider [name=Cash drawer 1, type=CASH_DRAWER]]", app.pos.drawers.toString());
        String screen = app.run("wait 200");
        // The boarding form is already filled in from the business record, with nothing typed.
        assertTrue(screen, screen.contains("business_email EditText \"owner@harbour-bakery.example\"\nbusiness_name EditText \"Harbour Bakery Ltd\""));
        AccountTest.expect(app, "Enter a tax rate from 0 to 50.", "type tax_rate .", "click board");
        assertTrue(app.run("click ok", "type tax_rate 15", "click board").contains("Download complete."));
        // The merchant row is found by the record's email, and its time zone and address columns
        // must match the record.
        String[] merchant = Launch.host.rows("merchant").stream().filter(m -> m[1].equals("owner@harbour-bakery.example")).findFirst().get();
        assertEquals("America/Halifax 12 Water Street Lunenburg NS CA", String.join(" ", merchant[3], merchant[5], merchant[6], merchant[7], merchant[8]));
        screen = app.run("click ok", "wait 200");
        assertTrue(screen, screen.contains("invoice_header TextView \"Ben Cashier\""));
    }

    @Test
    public void secondScreenShowsTheItemsAndTotal() throws Exception {
        String screen = fries();
        // Prices reach the second screen in cents, so 3.00 shows as 300.
        assertTrue(screen, screen.contains("belvino screen: [OrderItem [name=Fries, unitPrice=300, quantity=1.0, unitOfMeasure=null, status=null]] 300 USD\n"));
        screen = app.run("click done");
        // Finishing the invoice clears the second screen to no items and 0.
        assertTrue(screen, screen.contains("belvino screen: null 0 USD\n"));
    }

    @Test
    public void closedTicketCreatesAnOrder() throws Exception {
        fries();
        tender(0);
        String screen = app.run("click ok"); // no tip
        assertTrue(screen, screen.contains("belvino order: Order [id="));
        // Closing the ticket sends the order with its item fulfilled and counted each, and with
        // amounts in cents.
        assertTrue(screen, screen.contains("items=[OrderItem [name=Fries, unitPrice=300, quantity=1.0, unitOfMeasure=EACH, status=FULFILLED]], "
                + "amounts=OrderAmounts [currency=USD, subTotal=300, taxTotal=0, netTotal=300]"));
    }

    /** The device's order service has gone: the ticket closes all the same and the receipt is offered. */
    @Test
    public void closesWithoutTheOrderService() throws Exception {
        fries();
        // Calls the disconnect callback directly, as the system would when the order service goes
        // away.
        app.pos.serviceOrderBelvinoConnection.onServiceDisconnected(null);
        tender(0);
        String screen = app.run("click ok"); // no tip
        assertTrue(screen, screen.contains("toast: Invoice closed.") && !screen.contains("belvino order:"));
    }

    @Test
    public void receiptOnTheBuiltInPrinterAndTheDrawer() throws Exception {
        fries();
        tender(0);
        String screen = app.run("click ok"); // no tip
        // Paying in cash opens the drawer, and printing then makes exactly one job on the device's
        // printer.
        assertTrue(screen, screen.contains("belvino drawer: AccessoryProvider [name=Cash drawer 1, type=CASH_DRAWER]\n"));
        screen = app.run("click invoice_print");
        assertEquals(1, app.belvino.printed.size());
        assertTrue(screen, screen.contains("belvino printed: ") && screen.contains("\nFries\n"));
    }

    @Test
    public void syncWaitsForAnActiveSubscription() throws Exception {
        // Ben may not run the end of day: Anna does, on the device registered with 482913
        app.run("click register", "type editRegistration 482913", "click ok", "click ok", "item list_operators 0", "click 1", "click 2", "click 3", "click 4", "click ↵");
        String screen = app.run("click invoice_functions", "click sync", "click ok", "wait 200");
        // Without an active subscription, the sync stops short and starts the store's purchase
        // activity instead.
        assertFalse(screen, screen.contains("Sync complete."));
        assertTrue(screen, screen.contains("started: com.belvino.store.PURCHASE "));
        // Once the app's package is subscribed, the same steps complete the sync.
        app.belvino.subscribe("com.garveza.pos_n_go");
        screen = app.run("click invoice_functions", "click sync", "click ok", "wait 200");
        assertTrue(screen, screen.contains("Sync complete."));
    }

    @Test
    public void cardSaleThroughThePaymentActivity() throws Exception {
        fries();
        String screen = tender(1);
        assertTrue(screen, screen.contains("started: " + PayBelvino.ACTION_PAYMENT + " "));
        // A declined card shows the message and records no payment.
        screen = app.run("pay decline");
        assertTrue(screen, screen.contains("message TextView \"Declined\""));
        assertEquals("", PayTest.payments(app));
        app.run("click ok");
        tender(1);
        screen = app.run("pay approve");
        assertTrue(screen, screen.contains("toast: Invoice closed."));
        // The approved retry records one credit payment of 3.00, followed by 000001.
        assertEquals("credit 3.00 000001\n", PayTest.payments(app));
    }

    @Test
    public void paymentActivityEndingWithoutAnAnswerLeavesTheResultUnknown() throws Exception {
        fries();
        tender(1);
        // the payment activity is closed without an answer
        shadowOf(app.pos).receiveResult(shadowOf(app.pos).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        // settle runs the work the result queued before the screen is read.
        app.settle();
        assertTrue(app.screen(), app.screen().contains("did not answer"));
        assertEquals("", PayTest.payments(app));
    }
}
