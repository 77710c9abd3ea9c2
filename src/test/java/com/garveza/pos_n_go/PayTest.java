/*
 * Drives card payments end to end. login optionally changes the terminal's payment module on the
 * host, registers and signs the first operator in. sale then rings up one fries and taps the first
 * tender, and each test answers the terminal's prompts. Tests then compare the payment rows, the
 * terminal's batch, the screen and printed jobs. Launch.terminal is a static field, so tests read
 * only the newest batch entries rather than counting from the start. payments reads rows through
 * the app's Db cursor calls and depends on db.ticket already being the sold ticket.
 */
package com.garveza.pos_n_go;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.ConnectivityManager;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Card payments, settlement and reprint through the Pay* modules and stubs.PaymentTerminal (code 482916, T1004: PVT). */
@RunWith(RobolectricTestRunner.class)
public class PayTest {
    Launch app = new Launch();

    /** Registers with 482916, whose terminal module the back office first sets to the one given, and Anna signs in. */
    void login(String mode) throws Exception {
        app.start();
        // The setting is posted before register so it is in place when the terminal registers; for
        // the default module nothing is sent.
        if (!mode.equals("PVT")) app.step("host setting\tT1004\tCFG_PAY_MOD\t" + mode);
        app.register("482916");
        // Picks the first operator in the list and keys the password 1234 on the keypad.
        app.run("item list_operators 0", "click 1", "click 2", "click 3", "click 4", "click ↵");
    }

    /** Sells fries (3.00), prints no order and picks the terminal tender. */
    void sale(String mode) throws Exception {
        login(mode);
        app.run("click invoice_new", "item list_categories 1", "item list_items 1", "click invoice_pay", "click done");
        tender(0);
    }

    /** Picks that tender (the list ignores a tap within a second of the last). */
    void tender(int position) throws Exception {
        app.run("wait 1000", "item list_tenders " + position);
    }

    /** The ticket's payments as "name amount reference" lines. */
    static String payments(Launch app) {
        Db db = app.pos.db;
        StringBuilder s = new StringBuilder();
        // The select is keyed on payment.ticket_id, so it is copied from the current ticket first;
        // select and next return 0 while a row is loaded, and any other value ends the loop.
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
        // A batch entry is split on spaces: field 0 is the reference, 1 the amount, 3 the module
        // and 4 the operator, as the assertions read it.
        String[] sold = last(Launch.terminal.batch()).split(" ");
        assertEquals("3.00 HLC anna", sold[1] + " " + sold[3] + " " + sold[4]);
        // The stored payment must carry the same reference the terminal recorded for this sale.
        assertEquals("HLC 3.00 " + sold[0] + "\n", payments(app));
        assertTrue(screen, screen.contains("toast: Invoice closed."));
        // the terminal's row fits the receipt's payment column whole
        app.run("click invoice_print");
        assertTrue(last(Launch.printer.jobs(1)).contains("\nTerminal          3.00      0.00      3.00\n"));
    }

    @Test
    public void declinedSaleShowsTerminalTextAndAddsNothing() throws Exception {
        sale("SPN");
        // decline arms the terminal to refuse 2.01, and keying 2, 0, 1 on the amount prompt sends
        // exactly that amount, so the refusal applies.
        String screen = app.run("decline 2.01 Insufficient funds", "click 2", "click 0", "click 1", "click ok");
        assertTrue(screen, screen.contains("message TextView \"Insufficient funds\""));
        assertEquals("", payments(app));
    }

    @Test
    public void noTerminalShowsNetworkStatusAndAddsNothing() throws Exception {
        sale("SND");
        Launch.terminal.stop();
        // With no active network the follow-up message reports the missing network rather than a
        // terminal fault.
        shadowOf(app.pos.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        String screen = app.run("click ok");
        assertTrue(screen, screen.contains("Could not connect to the card terminal."));
        screen = app.run("click ok");
        assertTrue(screen, screen.contains("The device is not connected to a network."));
        assertEquals("", payments(app));
    }

    @Test
    public void unknownResultLeadsToManualApproval() throws Exception {
        // The static timeout is set before sale so the unanswered request gives up after 1000
        // instead of waiting longer.
        PayTerminal.timeout = 1000;
        sale("ING");
        // silent 2.02 makes the terminal not answer that amount, which is keyed as 2, 0, 2.
        assertTrue(app.run("silent 2.02", "click 2", "click 0", "click 2", "click ok").contains("did not answer"));
        // The operator confirms the payment by hand and picks credit; such a payment has an empty
        // reference, hence the space before the newline in the expected row.
        app.run("click ok", "click approved", "click credit", "click ok", "click ok");
        assertEquals("credit 3.00 \n", payments(app));
    }

    @Test
    public void paxTakesCreditAndDebit() throws Exception {
        sale("PAX");
        // Pays 1.00 of the 3.00 by credit, then picks the tender again and takes the remaining
        // 2.00 by debit.
        app.run("click 1", "click 0", "click 0", "click ok", "click credit");
        tender(0);
        app.run("click ok", "click debit");
        List<String> batch = Launch.terminal.batch();
        // The credit is the second-newest batch entry and the debit the newest, matching the order
        // they were paid.
        String credit = batch.get(batch.size() - 2).split(" ")[0], debit = last(batch).split(" ")[0];
        assertEquals("credit 1.00 " + credit + "\ndebit 2.00 " + debit + "\n", payments(app));
    }

    @Test
    public void settlementClearsTheBatchThenSyncs() throws Exception {
        sale("PVT");
        app.run("click ok", "click done");
        // The finished sale must leave an entry in the terminal batch, so the later empty batch
        // shows settlement cleared it.
        assertNotEquals(0, Launch.terminal.batch().size());
        String screen = app.run("click invoice_functions", "click sync", "click ok", "click ok");
        assertEquals(0, Launch.terminal.batch().size());
        assertTrue(screen, screen.contains("Sync complete."));
    }

    @Test
    public void settlementWithoutTerminalStopsBeforeSync() throws Exception {
        login("PVT");
        Launch.terminal.stop();
        String screen = app.run("click invoice_functions", "click sync", "click ok", "click ok");
        assertTrue(screen, screen.contains("Could not connect to the card terminal."));
        // Dismissing the connection error must not carry on into the sync.
        assertFalse(app.run("click ok").contains("Sync complete."));
    }

    @Test
    public void reprintPrintsTheLastSlip() throws Exception {
        sale("PVT");
        app.run("click ok", "click done");
        // The reference of the newest batch entry must reappear on the reprinted slip.
        String ref = last(Launch.terminal.batch()).split(" ")[0];
        String screen = app.run("click invoice_functions", "click invoice_receipts", "click invoice_print_terminal_receipt");
        assertTrue(screen, screen.contains("terminal slip: SALE PVT 3.00 TICKET 1 REF " + ref + "\n"));
    }
}
