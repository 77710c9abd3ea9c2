package com.garveza.pos_n_go;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;

import java.nio.file.Files;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.PrinterServer;

@RunWith(RobolectricTestRunner.class)
public class ShopTest {
    Launch app = new Launch();

    /** Starts the app with these settings (set again after the registration resets them), registers it and logs the manager in. */
    String open(String... settings) throws Exception {
        SharedPreferences.Editor prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit();
        for (int i = 0; i < settings.length; i += 2) prefs.putString(settings[i], settings[i + 1]).commit();
        app.start();
        app.register();
        for (int i = 0; i < settings.length; i += 2) prefs.putString(settings[i], settings[i + 1]).commit();
        return app.run("item list_operators 0", "click 1", "click 2", "click 3", "click 4", "click ↵");
    }

    /** Lets the app's clock run on: the online order poll comes every 60 s, a tender takes a tap a second. */
    String later(int seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
        app.settle();
        return app.screen();
    }

    String host(String table, String key) {
        for (String[] row : Launch.host.rows(table)) if (row[0].equals(key)) return String.join(" ", row);
        return null;
    }

    @Test
    public void newOnlineOrderOpensAsInvoiceWithItsShipAddressAndPrints() throws Exception {
        PrinterServer printer = PrinterServer.start(0, Files.createTempDirectory("shop"));
        assertTrue(open("CFG_GUI_ONL", "T", "CFG_PRT_RCT", "127.0.0.1:" + printer.port()).contains("invoice_online Button \"0 online orders\""));
        Launch.host.put("shop", "701", "0", "2025-03-01 10:15", "Olga Berg", "5550303", "olga@example.com",
                "4 Pine Road", "Apt 2", "Springfield", "12345", "IL", "USA", "3", "2", "3.50", "", "5", "1", "3.00", "extra salt");
        assertTrue(later(60).contains("invoice_online Button \"1 online orders\""));
        assertTrue(app.run("click invoice_online").contains("textCustomerName TextView \"Olga Berg\""));

        String screen = app.run("item list_invoices 0");
        assertTrue(screen, screen.contains("0 online orders") && screen.contains("list_invoices ListView [1 items]"));
        assertEquals("4 Pine Road\nApt 2\nSpringfield, IL\n12345, USA\n", app.pos.db.ticket.customer_ship);
        String job = printer.jobs(1).get(0);
        assertTrue(job, job.contains("Olga Berg") && job.contains("2-Orange juice") && job.contains("1-Fries") && job.contains("extra salt"));
        assertTrue(host("shop", "701").startsWith("701 1 "));

        // A failing poll is only logged, unless CFG_ONL_ERR is T
        app.pos.preferences.edit().putString("HOST", "127.0.0.1:1").commit();
        assertFalse(later(60).contains("Could not connect to the host."));
        app.pos.preferences.edit().putString("CFG_ONL_ERR", "T").commit();
        assertTrue(later(60).contains("Could not connect to the host."));
        printer.stop();
    }

    @Test
    public void inventoryCountsByCodeAndByScanReachTheHost() throws Exception {
        open();
        String screen = app.run("click invoice_functions", "click inventory", "click code", "type editCode 2004", "click ok",
                "click code", "type editCode 999", "click ok");
        assertTrue(screen, screen.contains("Code not found."));
        app.run("click ok", "scan 1003", "scan 1003");
        assertTrue(app.screen().contains("textName TextView \"2 Orange juice\""));
        assertTrue(app.run("click done").contains("toast: Inventory sent."));
        assertEquals("8 1", host("stock", "8"));
        assertEquals("3 2", host("stock", "3"));
    }

    @Test
    public void instantInventoryProductTakesStockWhenSoldAndGivesItBackWhenRemoved() throws Exception {
        open();
        Launch.host.put("stock", "8", "1");
        assertTrue(app.run("click invoice_new", "click code", "type editCode 2004", "click ok").contains("list_details ListView [1 items]"));
        assertEquals("8 0", host("stock", "8"));
        // None left: the host refuses the sale and the line is dropped
        assertTrue(app.run("click code", "type editCode 2004", "click ok").contains("Out of stock"));
        assertTrue(app.run("click ok").contains("list_details ListView [1 items]"));
        assertTrue(app.run("item list_details 0", "click remove").contains("list_details ListView [0 items]"));
        assertEquals("8 1", host("stock", "8"));
    }

    /** Two open invoices, 3.75 and 3.15, chosen for a group payment. */
    String group() throws Exception {
        open();
        app.run("click invoice_new", "click code", "type editCode 1003", "click ok", "click done",
                "click invoice_new", "click code", "type editCode 2002", "click ok", "click done");
        app.run("click invoice_functions", "click invoice_group", "click 1", "click 2", "click ok");
        return later(1);
    }

    String payment(int ticket) {
        app.pos.db.payment.ticket_id = ticket;
        return app.pos.db.selectPaymentWhereTicketId() == 0 ? app.pos.db.payment.name + " " + app.pos.db.payment.amount : null;
    }

    @Test
    public void oneCashPaymentSettlesTwoOpenInvoices() throws Exception {
        assertTrue(group().contains("line3 TextView \"6.90\""));
        String screen = app.run("item list_tenders 1", "click 1", "click 0", "click 0", "click 0", "click ok", "click ok");
        assertTrue(screen, screen.contains("Change: 3.10"));
        assertTrue(app.run("click ok").contains("list_invoices ListView [0 items]"));
        assertEquals("cash 3.75", payment(1));
        assertEquals("cash 3.15", payment(2));
    }

    @Test
    public void aShortPaymentClosesTheFirstInvoiceAndLeavesTheRestDue() throws Exception {
        group();
        String screen = app.run("item list_tenders 1", "click 5", "click 0", "click 0", "click ok", "click ok");
        assertTrue(screen, screen.contains("line3 TextView \"1.90\""));
        assertEquals("cash 1.25", payment(2));
        app.pos.db.ticket.id = 1;
        app.pos.db.selectTicketWhereId();
        assertEquals(1, app.pos.db.ticket.status);
    }
}
