package com.garveza.pos_n_go;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.PrinterServer;

/** Receipts, orders, reports and slips on the stand-in printers; the seed settings point the receipt printer at Launch.printer. */
@RunWith(RobolectricTestRunner.class)
public class PrintTest {
    Launch app = new Launch();
    int seen;

    /** Registers (with the host's category record changed first if one is given), then Anna orders fries and a coffee, and pays them in cash if pay is set. */
    void sale(boolean pay, String... category) throws Exception {
        app.start();
        if (category.length > 0) Launch.host.put("category", category);
        app.register();
        seen = Launch.printer.jobs().size();
        app.run("item list_operators 0", "click 1", "click 2", "click 3", "click 4", "click ↵", "click invoice_new",
                "item list_categories 1", "item list_items 1", "item list_categories 0", "item list_items 0", "item list_items 0", "click ok");
        if (pay) app.run("click invoice_pay", "wait 1000", "item list_tenders 1", "click ok", "click ok");
    }

    /** The receipt printer's next job, "" if none came. */
    String job() throws Exception {
        List<String> jobs = Launch.printer.jobs(seen + 1);
        return jobs.size() > seen ? jobs.get(seen++) : "";
    }

    void set(String key, String value) {
        app.pos.preferences.edit().putString(key, value).commit();
    }

    void has(String text, String... parts) {
        for (String part : parts) assertTrue(part + " in " + text, text.contains(part));
    }

    @Test
    public void receiptOfPaidInvoice() throws Exception {
        sale(true);
        app.run("click invoice_print");
        has(job(), "<1B>@                DEMO STORE\n", "Transaction         1\n", "\n1001\nCoffee\n1                      2.50           2.50\n",
                "Subtotal                              5.50\n", "GST                                   0.15\n", "<1B>!8Total            5.83\n",
                "Cash              5.83      0.00      5.83\n", "                THANK YOU!\n            PLEASE COME AGAIN\n<1B>d<04><1D>V<01>");
    }

    @Test
    public void drawerOnlyThenPrintWithDrawer() throws Exception {
        sale(false);
        app.run("click invoice_pay", "click cash_drawer");
        assertEquals("<1B>@<1B>p<00>2d", job());
        app.run("wait 1000", "item list_tenders 1", "click ok", "click ok", "click print_drawer");
        String receipt = job();
        has(receipt, "Fries", "Total            5.83");
        assertTrue(receipt.endsWith("<1D>V<01><1B>p<00>2d"));
    }

    @Test
    public void ordersByCategoryPrinterOnceThenOnReceiptPrinter() throws Exception {
        // Hot drinks (the coffee) go to printers 1 and 3, food (the fries) to printer 2
        sale(false, "2", "Hot drinks", "1", "13", "2", "795548");
        PrinterServer[] order = new PrinterServer[3];
        for (int i = 0; i < 3; i++) {
            order[i] = PrinterServer.start(0, Files.createTempDirectory("order"));
            set(i == 0 ? "CFG_PRT_ORD" : "CFG_PRT_ORD" + (i + 1), "127.0.0.1:" + order[i].port());
        }
        app.run("click done", "click order_printer");
        has(order[0].jobs(1).get(0), "1-Coffee\n");
        has(order[1].jobs(1).get(0), "1-Fries\n");
        has(order[2].jobs(1).get(0), "1-Coffee\n");
        assertFalse(order[0].jobs().get(0).contains("Fries") || order[1].jobs().get(0).contains("Coffee") || order[2].jobs().get(0).contains("Fries"));
        app.pos.db.ticketline.ticket_id = app.pos.db.ticket.id;
        assertNotEquals(0, app.pos.db.selectTicketlineWhereTicketIdAndNotPrintedAndNotHold());

        // printed once: a second run sends nothing; the receipt printer gets the whole order
        app.run("item list_invoices 0", "click invoice_items", "click done", "click order_printer");
        app.run("item list_invoices 0", "click invoice_items", "click done", "click receipt_printer");
        for (int i = 0; i < 3; i++) assertEquals(1, order[i].jobs().size());
        has(job(), "1-Fries\n", "1-Coffee\n");
    }

    @Test
    public void reports() throws Exception {
        sale(true);
        app.run("click done");
        String[][] reports = {{"sales_summary", "Sales summary\n"}, {"sales_detail", "Sales detail\n"},
                {"operator_sales_summary", "Operator sales summary\n               Anna Manager\n"},
                {"operator_sales_detail", "Operator sales detail\n               Anna Manager\n"}};
        for (String[] r : reports) {
            app.run("click invoice_functions", "click reports", "click report_" + r[0]);
            String report = job();
            has(report, r[1], "Count                                    1\n", "Total                                 5.83\n", "Cash                                  5.83\n");
            assertEquals(r[0].endsWith("detail"), report.contains("\n5.50            0.33      0.00        5.83\n"));
        }
        app.run("click invoice_functions", "click clock", "click clock_in", "click ok", "click ok",
                "click invoice_functions", "click clock", "click clock_out", "click ok");
        has(job(), "Operator clock report\n               Anna Manager\n", "Date                In       Out     Hours\n", "      0.00\n");
    }

    @Test
    public void giftReceiptAndSlips() throws Exception {
        sale(true);
        app.run("click done", "click invoice_functions", "click invoice_receipts", "click invoice_print_gift_receipt", "item list_invoices 0");
        String gift = job();
        has(gift, "GIFT RECEIPT", "\n1     Fries\n", "\n1     Coffee\n");
        assertFalse(gift.contains("3.00"));
        // the slips the gift card and account callbacks of HostCard and HostAccount start
        app.pos.trans.cardTransaction = "giftbalance";
        app.pos.trans.cardNumber = "6001002003";
        app.pos.giftBalanceDone(0, "", "50.00");
        app.settle();
        has(job(), "GIFT CARD", "Gift card                       6001002003\n", "Gift card balance:                   50.00\n");
        app.pos.trans.accountTransaction = "accountbalance";
        app.pos.db.ticket.customer_name = "Dana Whitfield";
        app.pos.accountBalanceDone(0, "", "120.00");
        app.settle();
        has(job(), "ACCOUNT BALANCE", "Customer                    Dana Whitfield\n", "Account balance:                    120.00\n");
    }

    void reprint() throws Exception {
        app.run("click invoice_functions", "click invoice_receipts", "click invoice_print_receipt", "item list_invoices 0");
    }

    @Test
    public void printerErrors() throws Exception {
        sale(true);
        app.run("click done");
        set("CFG_PRT_RCT", "");
        reprint();
        // no printer: -100, no alert and no job
        assertTrue(app.screen().startsWith("invoice_header"));
        assertEquals(seen, Launch.printer.jobs().size());
        set("CFG_PRT_RCT", "127.0.0.1:1");
        reprint();
        has(app.screen(), app.pos.getString(R.string.printer_error_connect));
        // an Epson printer is asked its status first
        set("CFG_PRT_RCT", "127.0.0.1:" + PrinterServer.PORT);
        set("CFG_PRT_MDR", "EPSON");
        try {
            Launch.printer.setCoverOpen(true);
            app.run("click ok");
            reprint();
            has(app.screen(), app.pos.getString(R.string.printer_error_cover));
            Launch.printer.setCoverOpen(false);
            Launch.printer.setPaperOut(true);
            app.run("click ok");
            reprint();
            has(app.screen(), app.pos.getString(R.string.printer_error_paper));
        } finally {
            Launch.printer.setCoverOpen(false);
            Launch.printer.setPaperOut(false);
        }
    }
}
