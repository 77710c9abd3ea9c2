package com.garveza.pos_n_go;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import stubs.BelvinoDevice;

/** A Belvino device: the app through the device's OS services (stubs.BelvinoDevice, stubs/belvino-device.json). */
@RunWith(RobolectricTestRunner.class)
public class BelvinoTest {
    Launch app = new Launch();

    @Before
    public void belvino() throws Exception {
        Launch.model("Belvino B1");
        app.start();
    }

    /** Registers with the seeded code and Anna signs in. */
    void login() throws Exception {
        app.run("click register", "type editRegistration 482913", "click ok", "click ok", "item list_operators 0", "click 1", "click 2", "click 3", "click 4", "click ↵");
    }

    /** Anna puts fries (3.00, 3.15 with tax) on a new invoice to pay. */
    void fries() throws Exception {
        login();
        app.run("click invoice_new", "item list_categories 1", "item list_items 1", "click invoice_pay");
    }

    /** Picks the tender at that position of the list (which ignores a tap within a second of the last) and takes the due. */
    String tender(int position) throws Exception {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        return app.run("item list_tenders " + position, "click ok");
    }

    @Test
    public void boardsFromTheBusinessRecordThenLogsInTheDeviceUser() throws Exception {
        assertEquals("[AccessoryProvider [name=Cash drawer 1, type=CASH_DRAWER]]", app.pos.drawers.toString());
        String screen = app.run("wait 200");
        assertTrue(screen, screen.contains("business_email EditText \"owner@harbour-bakery.example\"\nbusiness_name EditText \"Harbour Bakery Ltd\""));
        assertTrue(app.run("type tax_rate 15", "click board").contains("Download complete."));
        String[] merchant = Launch.host.rows("merchant").stream().filter(m -> m[1].equals("owner@harbour-bakery.example")).findFirst().get();
        assertEquals("America/Halifax 12 Water Street Lunenburg NS CA", String.join(" ", merchant[3], merchant[5], merchant[6], merchant[7], merchant[8]));
        app.pos.preferences.edit().putString("CFG_GUI_LOG", "F").commit();
        screen = app.run("click ok", "wait 200");
        assertTrue(screen, screen.contains("invoice_header TextView \"Ben Cashier\""));
    }

    @Test
    public void secondScreenShowsTheItemsAndTotal() throws Exception {
        fries();
        assertEquals("[OrderItem [name=Fries, unitPrice=300, quantity=1.0, unitOfMeasure=null, status=null]] 315 USD",
                app.belvino.screenItems + " " + app.belvino.screenTotal + " " + app.belvino.screenCurrency);
        app.run("click done");
        assertNull(app.belvino.screenItems);
    }

    @Test
    public void closedTicketCreatesAnOrder() throws Exception {
        fries();
        tender(0);
        app.run("click ok"); // no tip
        assertEquals(1, app.belvino.orders.size());
        String order = app.belvino.orders.get(0).toString();
        assertTrue(order, order.contains("items=[OrderItem [name=Fries, unitPrice=300, quantity=1.0, unitOfMeasure=EACH, status=FULFILLED]], "
                + "amounts=OrderAmounts [currency=USD, subTotal=300, taxTotal=15, netTotal=315]"));
    }

    @Test
    public void receiptOnTheBuiltInPrinterAndTheDrawer() throws Exception {
        fries();
        app.pos.preferences.edit().putString("CFG_TND_OPN", "cash").putString("PRINTER_RCT", "0").commit();
        tender(0);
        app.run("click ok"); // no tip
        assertEquals(app.belvino.drawers, app.belvino.opened);
        app.run("click invoice_print");
        assertEquals(1, app.belvino.printed.size());
        assertTrue(app.belvino.printed.get(0), app.belvino.printed.get(0).contains("Fries"));
    }

    @Test
    public void syncWaitsForAnActiveSubscription() throws Exception {
        login();
        String screen = app.run("click invoice_functions", "click sync", "click ok", "wait 200");
        assertFalse(screen, screen.contains("Sync complete."));
        assertEquals(2, shadowOf(app.pos).getLastIntentSenderRequest().requestCode);
        assertEquals(BelvinoDevice.PURCHASE, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getAction());
        app.belvino.subscribe("com.garveza.pos_n_go");
        screen = app.run("click invoice_functions", "click sync", "click ok", "wait 200");
        assertTrue(screen, screen.contains("Sync complete."));
    }

    /** Answers the payment activity the app started: approved or declined. */
    void pay(boolean approved) {
        ShadowActivity.IntentForResult request = shadowOf(app.pos).getNextStartedActivityForResult();
        assertEquals(PayBelvino.ACTION_PAYMENT + " 1 315", request.intent.getAction() + " " + request.requestCode + " " + request.intent.getLongExtra("amount", 0));
        shadowOf(app.pos).receiveResult(request.intent, approved ? Activity.RESULT_OK : Activity.RESULT_CANCELED, app.belvino.pay(request.intent, approved));
        app.settle();
    }

    /** The ticket's payments as "name amount reference" lines. */
    String payments() {
        Db db = app.pos.db;
        StringBuilder s = new StringBuilder();
        db.payment.ticket_id = db.ticket.id;
        for (int r = db.selectPaymentWhereTicketId(); r == 0; r = db.selectPaymentNext())
            s.append(db.payment.name).append(' ').append(db.payment.amount).append(' ').append(db.payment.reference).append('\n');
        return s.toString();
    }

    @Test
    public void cardSaleThroughThePaymentActivity() throws Exception {
        fries();
        tender(1);
        pay(false);
        assertTrue(app.screen(), app.screen().contains("Declined"));
        assertEquals("", payments());
        app.run("click ok");
        tender(1);
        pay(true);
        assertTrue(app.screen(), app.screen().contains("toast: Invoice closed."));
        assertEquals("credit 3.15 000001\n", payments());
    }

    @Test
    public void paymentActivityEndingWithoutAnAnswerLeavesTheResultUnknown() throws Exception {
        fries();
        tender(1);
        shadowOf(app.pos).receiveResult(shadowOf(app.pos).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        app.settle();
        assertTrue(app.screen(), app.screen().contains("did not answer"));
        assertEquals("", payments());
    }
}
