/*
 * Checks what reaches Launch.printer for receipts, cash drawer pulses, kitchen orders, reports,
 * gift receipts, balance slips and printer faults. sale registers a terminal, notes in seen how
 * many jobs the printer already holds, signs in and rings up fries and a coffee, paying cash when
 * asked. job then hands out the following jobs one at a time, so each test reads only the output
 * it caused, in order. Control bytes show in the job text as angle-bracketed hex, as the expected
 * strings spell them.
 */
package com.garveza.pos_n_go;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Receipts, orders, reports and slips on the stand-in printer Launch.printer, where the seeded CFG_PRT_RCT (482913,
 *  T1001) and order printers (482916, T1004: CFG_PRT_ORD, CFG_PRT_ORD2 with CFG_PRT_BUZ2) point. */
@RunWith(RobolectricTestRunner.class)
public class PrintTest {
    Launch app = new Launch();
    int seen;

    static final String[] LOGIN = {"item list_operators 0", "click 1", "click 2", "click 3", "click 4", "click ↵"};

    /** Registers with the code, then Anna orders fries and a coffee, and pays them in cash if pay is set. */
    void sale(String code, boolean pay) throws Exception {
        app.start();
        app.register(code);
        // Jobs printed while registering are counted here so job() skips them.
        seen = Launch.printer.jobs().size();
        app.run(LOGIN);
        // Categories and products are picked by list position, so reordering the seeded lists
        // changes what is sold.
        app.run("click invoice_new", "item list_categories 1", "item list_items 1", "item list_categories 0", "item list_items 0", "item list_items 0", "click ok");
        // The wait lets the tender list accept the tap; tender 1 is the cash tender the receipt
        // shows.
        if (pay) app.run("click invoice_pay", "wait 1000", "item list_tenders 1", "click ok", "click ok");
    }

    /** The printer's next job, "" if none came. */
    String job() throws Exception {
        // Asks for the job after those already read; when the list is not longer than seen no job
        // came, so "" is returned and seen stays, letting a later call still pick it up.
        List<String> jobs = Launch.printer.jobs(seen + 1);
        return jobs.size() > seen ? jobs.get(seen++) : "";
    }

    void has(String text, String... parts) {
        // A missing part fails with both that part and the whole text in the message.
        for (String part : parts) assertTrue(part + " in " + text, text.contains(part));
    }

    @Test
    public void receiptOfPaidInvoice() throws Exception {
        sale("482913", true);
        app.run("click invoice_print");
        // 5.50 is the fries at 3.00 plus the coffee at 2.50, paid in full with 0.00 left over; the
        // job begins with ESC @ and ends with a feed and a cut.
        has(job(), "<1B>@                DEMO STORE\n", "Transaction         1\n", "\n1001\nCoffee\n1                      2.50           2.50\n",
                "Subtotal                              5.50\n", "<1B>!8Total            5.50\n",
                "Cash              5.50      0.00      5.50\n", "                THANK YOU!\n            PLEASE COME AGAIN\n<1B>d<04><1D>V<01>");
    }

    @Test
    public void drawerOnlyThenPrintWithDrawer() throws Exception {
        sale("482913", false);
        app.run("click invoice_pay", "click cash_drawer");
        // Opening the drawer alone sends only the initialization and the drawer pulse, with no
        // receipt.
        assertEquals("<1B>@<1B>p<00>2d", job());
        app.run("wait 1000", "item list_tenders 1", "click ok", "click ok", "click print_drawer");
        String receipt = job();
        has(receipt, "Fries", "Total            5.50");
        // With print_drawer the pulse comes after the cut, at the very end of the job.
        assertTrue(receipt.endsWith("<1D>V<01><1B>p<00>2d"));
    }

    @Test
    public void ordersByCategoryPrinterOnceThenOnReceiptPrinter() throws Exception {
        // Hot drinks (the coffee) go to order printer 1, food (the fries) to order printer 2, which buzzes
        sale("482916", false);
        app.run("click done", "click order_printer");
        String first = job(), second = job();
        has(first, "1-Coffee\n");
        has(second, "1-Fries\n");
        assertFalse(first.contains("Fries") || second.contains("Coffee"));
        // Only the second order printer, set to buzz, ends with the pulse; the first ends without
        // it.
        assertFalse(first.endsWith("<1B>p<00>2d"));
        assertTrue(second.endsWith("<1D>V<01><1B>p<00>2d"));

        // printed once: a second run sends nothing; the receipt printer gets the whole order
        app.run("item list_invoices 0", "click invoice_items", "click done", "click order_printer");
        app.run("item list_invoices 0", "click invoice_items", "click done", "click receipt_printer");
        String receipt = job();
        has(receipt, "1-Fries\n", "1-Coffee\n");
        assertEquals("", job());
    }

    @Test
    public void reports() throws Exception {
        sale("482913", true);
        app.run("click done");
        String[][] reports = {{"sales_summary", "Sales summary\n"}, {"sales_detail", "Sales detail\n"},
                {"operator_sales_summary", "Operator sales summary\n               Anna Manager\n"},
                {"operator_sales_detail", "Operator sales detail\n               Anna Manager\n"}};
        for (String[] r : reports) {
            app.run("click invoice_functions", "click reports", "click report_" + r[0]);
            String report = job();
            has(report, r[1], "Count                                    1\n", "Total                                 5.50\n", "Cash                                  5.50\n");
            // Only the two detail reports carry the per-invoice row; the summaries must not.
            assertEquals(r[0].endsWith("detail"), report.contains("\n5.50            0.00      0.00        5.50\n"));
        }
        // Clocking in and straight back out gives 0.00 hours in the clock report.
        app.run("click invoice_functions", "click clock", "click clock_in", "click ok", "click ok",
                "click invoice_functions", "click clock", "click clock_out", "click ok");
        has(job(), "Operator clock report\n               Anna Manager\n", "Date                In       Out     Hours\n", "      0.00\n");
    }

    @Test
    public void giftReceiptAndSlips() throws Exception {
        sale("482913", true);
        app.run("click done", "click invoice_functions", "click invoice_receipts", "click invoice_print_gift_receipt", "item list_invoices 0");
        String gift = job();
        has(gift, "GIFT RECEIPT", "\n1     Fries\n", "\n1     Coffee\n");
        // The gift receipt prints no prices, so the fries' 3.00 must not appear.
        assertFalse(gift.contains("3.00"));
        // the gift card's balance (read by the camera, T1001 has no CFG_HDW_BCG) and Dana's account balance print slips
        app.run("click invoice_new", "item list_categories 1", "item list_items 1", "click invoice_pay",
                "click payment_functions", "click card_gift_balance", "qr 6001002003", "click ok");
        has(job(), "GIFT CARD", "Gift card                       6001002003\n", "Gift card balance:                   50.00\n");
        app.run("click payment_customer", "click customer", "click search", "type editDescription dana", "click ok",
                "item list_customers 0", "click ok", "click payment_customer", "click account_balance");
        has(job(), "ACCOUNT BALANCE", "Customer                    Dana Whitfield\n", "Account balance:                    120.00\n");
    }

    void reprint() throws Exception {
        app.run("click invoice_functions", "click invoice_receipts", "click invoice_print_receipt", "item list_invoices 0");
    }

    @Test
    public void printerErrors() throws Exception {
        sale("482913", true);
        // the back office makes the receipt printer an Epson, which is asked its status first; the app, opened again, fetches it
        app.run("click done", "host setting\tT1001\tCFG_PRT_MDR\tEPSON", "restart");
        app.run(LOGIN);
        Launch.printer.setCoverOpen(true);
        reprint();
        // The error dialog text must equal the app's own string for that printer state.
        has(app.screen(), app.pos.getString(R.string.printer_error_cover));
        Launch.printer.setCoverOpen(false);
        Launch.printer.setPaperOut(true);
        // ok closes the previous error dialog before the next attempt.
        app.run("click ok");
        reprint();
        has(app.screen(), app.pos.getString(R.string.printer_error_paper));
        // the printer is off
        Launch.printer.stop();
        app.run("click ok");
        reprint();
        has(app.screen(), app.pos.getString(R.string.printer_error_connect));
    }
}
