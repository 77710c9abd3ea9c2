/*
 * Robolectric tests that drive the app through Launch: open() starts it, registers a terminal
 * code, restarts it and logs an operator in, then run and step feed it taps, typing, scans and
 * host rows, while Launch.host holds the host tables and Launch.printer the print jobs. Time only
 * moves when later() idles the main looper, so the 60 s online order poll and tender delays fire
 * when a test asks. Results are read from the screen dump, from host tables through host(), and
 * from app.pos.db, whose payment and ticket records get an id set before a select fills them. Each
 * test calls open(), or group(), which calls it, before anything else.
 */
package com.garveza.pos_n_go;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class ShopTest {
    /** 482920: terminal T1007, the online shop whose failed polls alert; 482919: T1006, whose failed polls are only logged. */
    static final String SHOP = "482920", SCANNING = "482919";
    /**
     * JUnit builds a new ShopTest for each test, so each test gets its own Launch; Launch.host and
     * Launch.printer are static and shared.
     */
    Launch app = new Launch();

    /** Registers with that code, opens the app again (onStart starts the online order poll) and logs the manager in. */
    String open(String code) throws Exception {
        app.start();
        app.register(code);
        // After the restart this picks operator 0 and keys 1, 2, 3, 4 and ↵; the returned screen
        // is the one after login, where the first test looks for the online orders button.
        return app.run("restart", "item list_operators 0", "click 1", "click 2", "click 3", "click 4", "click ↵");
    }

    String open() throws Exception {
        // All the inventory and payment tests use this registration code.
        return open("482913");
    }

    /** Lets the app's clock run on: the online order poll comes every 60 s, a tender takes a tap a second. */
    String later(int seconds) {
        // Advances the paused main looper's clock so the delayed tasks due within that span run;
        // 60 reaches the next online order poll.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
        app.settle();
        return app.screen();
    }

    String host(String table, String key) {
        // Takes the row whose first column equals key and joins its columns with spaces, so stock
        // row 8 with count 1 reads "8 1"; null when no row matches.
        for (String[] row : Launch.host.rows(table)) if (row[0].equals(key)) return String.join(" ", row);
        return null;
    }

    @Test
    public void newOnlineOrderOpensAsInvoiceWithItsShipAddressAndPrints() throws Exception {
        assertTrue(open(SHOP).contains("invoice_online Button \"0 online orders\""));
        // One tab-separated shop row: order 701, a 0 that later reads 1, the date, name, phone,
        // mail, two address lines, city, zip, state and country, then lines of item, quantity,
        // price and note: 2 of item 3 at 3.50, and 1 of item 5 at 3.00 noted extra salt.
        app.step("host shop\t701\t0\t2025-03-01 10:15\tOlga Berg\t5550303\tolga@example.com\t4 Pine Road\tApt 2\tSpringfield\t12345\tIL\tUSA"
                + "\t3\t2\t3.50\t\t5\t1\t3.00\textra salt");
        // Nothing shows until the clock passes the 60 s poll; the button then counts the one new
        // order.
        assertTrue(later(60).contains("invoice_online Button \"1 online orders\""));
        assertTrue(app.run("click invoice_online").contains("textCustomerName TextView \"Olga Berg\""));

        // Opening the order from the list makes it an invoice: the online count drops to 0 and the
        // invoice list holds one entry.
        String screen = app.run("item list_invoices 0");
        assertTrue(screen, screen.contains("0 online orders") && screen.contains("list_invoices ListView [1 items]"));
        // The ship address is built one part per line, each ending in a newline: street, second
        // line, "city, state", then "zip, country".
        assertEquals("4 Pine Road\nApt 2\nSpringfield, IL\n12345, USA\n", app.pos.db.ticket.customer_ship);
        // The print job holds the customer, each line as quantity-name and the line's note.
        String job = Launch.printer.jobs(1).get(0);
        assertTrue(job, job.contains("Olga Berg") && job.contains("2-Orange juice") && job.contains("1-Fries") && job.contains("extra salt"));
        // The order's second column on the host went from 0 to 1 once the app took the order.
        assertTrue(host("shop", "701").startsWith("701 1 "));

        // With CFG_ONL_ERR T a failing poll alerts
        Launch.host.stop();
        // later(60) is needed again because the failure only appears when the next poll runs.
        assertTrue(later(60).contains("Could not connect to the host."));
    }

    @Test
    public void failingPollIsOnlyLoggedWithoutOnlineErrors() throws Exception {
        // Same failing poll, on the terminal set not to alert: the screen stays clear and the
        // message goes only to the POS-n-go log, prefixed "Online order poll: ".
        open(SCANNING);
        Launch.host.stop();
        assertFalse(later(60).contains("Could not connect to the host."));
        assertTrue(ShadowLog.getLogsForTag("POS-n-go").stream().anyMatch(e -> e.msg.equals("Online order poll: Could not connect to the host.")));
    }

    @Test
    public void inventoryCountsByCodeAndByScanReachTheHost() throws Exception {
        open();
        // Counts product code 2004 once by typing it; 999 matches no product and raises the error
        // dialog that the next run dismisses with ok.
        String screen = app.run("click invoice_functions", "click inventory", "click code", "type editCode 2004", "click ok",
                "click code", "type editCode 999", "click ok");
        assertTrue(screen, screen.contains("Code not found."));
        // Two scans of 1003 add to one count rather than making two entries, so the screen shows a
        // count of 2.
        app.run("click ok", "scan 1003", "scan 1003");
        assertTrue(app.screen().contains("textName TextView \"2 Orange juice\""));
        assertTrue(app.run("click done").contains("toast: Inventory sent."));
        // Counts reach the host by stock id, not product code: code 2004 became stock 8 with 1,
        // code 1003 stock 3 with 2.
        assertEquals("8 1", host("stock", "8"));
        assertEquals("3 2", host("stock", "3"));
    }

    @Test
    public void instantInventoryProductTakesStockWhenSoldAndGivesItBackWhenRemoved() throws Exception {
        open();
        // Seeds the host with one unit of stock 8, the product sold by code 2004.
        app.step("host stock\t8\t1");
        assertTrue(app.run("click invoice_new", "click code", "type editCode 2004", "click ok").contains("list_details ListView [1 items]"));
        // The host's stock dropped when the line was added, before the invoice is done.
        assertEquals("8 0", host("stock", "8"));
        // None left: the host refuses the sale and the line is dropped
        assertTrue(app.run("click code", "type editCode 2004", "click ok").contains("Out of stock"));
        assertTrue(app.run("click ok").contains("list_details ListView [1 items]"));
        // Removing the line that took stock gives the unit back, so the host count returns to 1.
        assertTrue(app.run("item list_details 0", "click remove").contains("list_details ListView [0 items]"));
        assertEquals("8 1", host("stock", "8"));
    }

    /** Two open invoices, 3.50 and 3.00 (sales carry no tax), chosen for a group payment. */
    String group() throws Exception {
        open();
        // Two invoices, one per product code, each left with done so both stay open and unpaid.
        app.run("click invoice_new", "click code", "type editCode 1003", "click ok", "click done",
                "click invoice_new", "click code", "type editCode 2002", "click ok", "click done");
        // Picks invoices 1 and 2 in the group dialog and confirms.
        app.run("click invoice_functions", "click invoice_group", "click 1", "click 2", "click ok");
        // One second of looper time lets the tender screen appear; its due total is 3.50 + 3.00 =
        // 6.50.
        return later(1);
    }

    String payment(int ticket) {
        app.pos.db.payment.ticket_id = ticket;
        // The ticket id must be set on the shared payment record first; the select fills that
        // record and returns 0 when it found a row, otherwise this gives null.
        return app.pos.db.selectPaymentWhereTicketId() == 0 ? app.pos.db.payment.name + " " + app.pos.db.payment.amount : null;
    }

    @Test
    public void oneCashPaymentSettlesTwoOpenInvoices() throws Exception {
        assertTrue(group().contains("line3 TextView \"6.50\""));
        // Tender 1 with keys 1, 0, 0, 0 pays 10.00, as the change 10.00 − 6.50 = 3.50 shows.
        String screen = app.run("item list_tenders 1", "click 1", "click 0", "click 0", "click 0", "click ok", "click ok");
        assertTrue(screen, screen.contains("Change: 3.50"));
        assertTrue(app.run("click ok").contains("list_invoices ListView [0 items]"));
        // The tender is split per invoice: invoice 1 records its 3.50, invoice 2 its 3.00, and the
        // change goes to neither.
        assertEquals("cash 3.50", payment(1));
        assertEquals("cash 3.00", payment(2));
    }

    @Test
    public void aShortPaymentClosesTheFirstInvoiceAndLeavesTheRestDue() throws Exception {
        group();
        // Keys 4, 0, 0 pay 4.00 against 6.50: invoice 1 takes its full 3.50, the remaining 0.50
        // goes to invoice 2, and 3.00 − 0.50 = 2.50 stays due.
        String screen = app.run("item list_tenders 1", "click 4", "click 0", "click 0", "click ok", "click ok");
        assertTrue(screen, screen.contains("line3 TextView \"2.50\""));
        assertEquals("cash 0.50", payment(2));
        // Loads ticket 1 as payment() loads a payment: set the id on the shared record, then
        // select; status 1 is what the fully paid first invoice carries.
        app.pos.db.ticket.id = 1;
        app.pos.db.selectTicketWhereId();
        assertEquals(1, app.pos.db.ticket.status);
    }
}
