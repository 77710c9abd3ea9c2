package com.garveza.pos_n_go;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.ConnectivityManager;
import android.os.Looper;

import java.time.Duration;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Card payments, settlement and reprint through the Pay* modules and stubs.PaymentTerminal. */
@RunWith(RobolectricTestRunner.class)
public class PayTest {
    Launch app = new Launch();

    /** Anna signs in with the terminal module given. */
    void login(String mode) throws Exception {
        app.start();
        app.register();
        app.pos.preferences.edit().putString("CFG_PAY_MOD", mode).commit();
        app.pos.trans.buildPaymentTypeList();
        app.run("item list_operators 0", "click 1", "click 2", "click 3", "click 4", "click ↵");
    }

    /** Sells fries (3.15 with tax) and picks the terminal tender. */
    void sale(String mode) throws Exception {
        login(mode);
        app.run("click invoice_new", "item list_categories 1", "item list_items 1", "click invoice_pay");
        tender(0);
    }

    void tender(int position) throws Exception {
        // the tender list ignores a tap within a second of the last
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        app.run("item list_tenders " + position);
    }

    /** The ticket's payments as "name amount reference". */
    String payments() {
        Db db = app.pos.db;
        StringBuilder s = new StringBuilder();
        db.payment.ticket_id = db.ticket.id;
        for (int r = db.selectPaymentWhereTicketId(); r == 0; r = db.selectPaymentNext())
            s.append(db.payment.name).append(' ').append(db.payment.amount).append(' ').append(db.payment.reference).append('\n');
        return s.toString();
    }

    String last(List<String> list) {
        return list.get(list.size() - 1);
    }

    @Test
    public void approvedSaleAddsPaymentWithReferenceAndClosesInvoice() throws Exception {
        sale("HLC");
        String screen = app.run("click ok");
        String[] sold = last(Launch.terminal.batch()).split(" ");
        assertEquals("3.15 HLC anna", sold[1] + " " + sold[3] + " " + sold[4]);
        assertEquals("HLC 3.15 " + sold[0] + "\n", payments());
        assertTrue(screen, screen.contains("toast: Invoice closed."));
    }

    @Test
    public void declinedSaleShowsTerminalTextAndAddsNothing() throws Exception {
        sale("SPN");
        Launch.terminal.decline("2.01", "Insufficient funds");
        String screen = app.run("click 2", "click 0", "click 1", "click ok");
        assertTrue(screen, screen.contains("message TextView \"Insufficient funds\""));
        assertEquals("", payments());
    }

    @Test
    public void noTerminalShowsNetworkStatusAndAddsNothing() throws Exception {
        sale("SND");
        app.pos.preferences.edit().putString("CFG_PAY_TRM", "127.0.0.1:1").commit();
        shadowOf(app.pos.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        String screen = app.run("click ok");
        assertTrue(screen, screen.contains("Could not connect to the card terminal."));
        screen = app.run("click ok");
        assertTrue(screen, screen.contains("The device is not connected to a network."));
        assertEquals("", payments());
    }

    @Test
    public void unknownResultLeadsToManualApproval() throws Exception {
        PayTerminal.timeout = 1000;
        sale("ING");
        Launch.terminal.silent("2.02");
        assertTrue(app.run("click 2", "click 0", "click 2", "click ok").contains("did not answer"));
        app.run("click ok", "click approved", "click credit", "click ok", "click ok");
        assertEquals("credit 3.15 \n", payments());
    }

    @Test
    public void paxTakesCreditAndDebit() throws Exception {
        sale("PAX");
        app.run("click 1", "click 0", "click 0", "click ok", "click credit");
        tender(0);
        app.run("click ok", "click debit");
        List<String> batch = Launch.terminal.batch();
        String credit = batch.get(batch.size() - 2).split(" ")[0], debit = last(batch).split(" ")[0];
        assertEquals("credit 1.00 " + credit + "\ndebit 2.15 " + debit + "\n", payments());
    }

    @Test
    public void settlementClearsTheBatchThenSyncs() throws Exception {
        sale("PVT");
        app.run("click ok", "click done");
        assertNotEquals(0, Launch.terminal.batch().size());
        String screen = app.run("click invoice_functions", "click sync", "click ok", "click ok");
        assertEquals(0, Launch.terminal.batch().size());
        assertTrue(screen, screen.contains("Sync complete."));
    }

    @Test
    public void settlementWithoutTerminalStopsBeforeSync() throws Exception {
        login("HLC");
        app.pos.preferences.edit().putString("CFG_PAY_TRM", "127.0.0.1:1").commit();
        String screen = app.run("click invoice_functions", "click sync", "click ok", "click ok");
        assertTrue(screen, screen.contains("Could not connect to the card terminal."));
        assertFalse(app.run("click ok").contains("Sync complete."));
    }

    @Test
    public void reprintPrintsTheLastSlip() throws Exception {
        sale("PVT");
        app.run("click ok", "click done");
        String ref = last(Launch.terminal.batch()).split(" ")[0];
        app.run("click invoice_functions", "click invoice_receipts", "click invoice_print_terminal_receipt");
        assertTrue(last(Launch.terminal.slips()).endsWith("REF " + ref));
    }
}
