/*
 * Drives the whole app through Launch's scripted steps (clicks, typing, scans, list picks) and
 * checks screens, printed slips and the rows the test host keeps. sell registers the device, logs
 * in the first operator by keying 1234 then Enter, and rings up the coffee steps. ring opens a new
 * invoice with or without a searched customer and goes to payment, and expect runs steps and
 * checks the screen they end on. Launch.printer and Launch.host are static, so a test that
 * replaces the host leaves the new one in place for the steps that follow.
 */
package com.garveza.pos_n_go;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.nio.file.Paths;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.HostServer;

/** Gift cards, customer accounts, loyalty and sent receipts on the payments screen (code 482918, T1005), and boarding. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {
    /**
     * JUnit makes a new instance for each test method, so each test gets its own Launch.
     */
    Launch app = new Launch();

    static final String[] COFFEE = {"item list_categories 0", "item list_items 0", "item list_items 0", "click ok"};

    /** Registers, logs Anna in and rings up a coffee (2.50 due) for Dana Whitfield or no customer, on the payments screen. */
    void sell(boolean dana) throws Exception {
        app.start();
        app.register("482918");
        app.run("item list_operators 0", "click 1", "click 2", "click 3", "click 4", "click ↵");
        ring(dana, COFFEE);
    }

    /** A new invoice, from the customer search, for Dana Whitfield or no customer; the items; the payments screen. */
    void ring(boolean dana, String... items) throws Exception {
        app.run("click invoice_new");
        // With a customer, searches by the typed name and takes the first match; without one,
        // cancels the customer prompt that the new invoice opens.
        app.run(dana ? new String[] {"click search", "type editDescription dana", "click ok", "item list_customers 0", "click ok"} : new String[] {"click cancel"});
        app.run(items);
        app.run("click invoice_pay");
    }

    /** Runs the steps and checks the screen they end on shows the text. */
    static void expect(Launch app, String text, String... steps) throws Exception {
        String screen = app.run(steps);
        // The screen text is the assertion message, so a failed check shows what was on screen.
        assertTrue(screen, screen.contains(text));
    }

    /** Pays the due in cash with no tip, which closes the invoice. */
    String payCash() throws Exception {
        // The one-second wait is needed because the tender list ignores a tap within a second of
        // the last one. The second tender is then taken and both dialogs are confirmed.
        return app.run("wait 1000", "item list_tenders 1", "click ok", "click ok");
    }

    @Test
    public void giftCardBalanceLoadAndRedeem() throws Exception {
        sell(false);
        expect(app, "Gift card balance: 50.00", "click payment_functions", "click card_gift_balance", "scan 6001002003");
        // Keys 1,0,0,0 enter 1000 cents, or 10.00, taking the 50.00 balance to 60.00.
        expect(app, "Gift card balance: 60.00", "click ok", "click payment_functions", "click card_gift_increment", "scan 6001002003",
                "click 1", "click 0", "click 0", "click 0", "click ok");
        expect(app, "12.50", "click ok", "click payment_functions", "click card_gift_decrement", "scan 6001002003");
        // 60.00 less the 12.50 redeemed leaves 47.50, and the printed slip must show both figures.
        expect(app, "Gift card balance: 47.50", "click ok");
        List<String> slips = Launch.printer.jobs();
        assertTrue(slips.toString(), slips.stream().anyMatch(slip -> slip.contains("Carla Diaz") && slip.contains("12.50") && slip.contains("47.50")));
        app.run("click ok", "click done");
        ring(false, COFFEE);
        // C clears the entry, then 9,9,0,0 asks for 99.00, more than the 47.50 left on the card.
        expect(app, "Insufficient gift card balance 47.50", "click payment_functions", "click card_gift_decrement", "scan 6001002003",
                "click C", "click 9", "click 9", "click 0", "click 0", "click ok");
    }

    /** The end-of-day sync takes a gift card payment up under its holder's name, letters beyond ASCII and all. */
    @Test
    public void giftPaymentGoesUpUnderItsHoldersName() throws Exception {
        sell(false);
        // The host step seeds a tab-separated gift card row whose holder name has non-ASCII
        // letters. The card then pays, and the end-of-day sync posts the payment.
        app.run("host giftcard\t6001002003\tZoë Díaz\t50.00", "click payment_functions", "click card_gift_decrement", "scan 6001002003",
                "click ok", "click ok", "click done", "click invoice_functions", "click sync", "click ok");
        // In a payment row, column 2 is the tender type and column 5 is the holder name.
        assertTrue(Launch.host.rows("payment").stream().anyMatch(p -> p[2].equals("gift_card") && p[5].equals("Zoë Díaz")));
    }

    @Test
    public void accountBalancePaymentAndCharge() throws Exception {
        sell(true);
        expect(app, "Account balance: 120.00", "click payment_customer", "click account_balance");
        expect(app, "Account balance: 100.00", "click ok", "click payment_customer", "click account_payment",
                "click 2", "click 0", "click 0", "click 0", "click ok");
        // After C clears the entry, 1,0,0 charges 1.00, so 100.00 becomes 101.00. Each of the
        // three steps printed one slip.
        expect(app, "Account balance: 101.00", "click ok", "click payment_customer", "click account_charge",
                "click C", "click 1", "click 0", "click 0", "click ok");
        List<String> slips = Launch.printer.jobs();
        assertEquals(3, slips.size());
        assertTrue(slips.get(2), slips.get(2).contains("Dana Whitfield") && slips.get(2).contains("101.00"));
    }

    @Test
    public void loyaltyEarnedOnCloseThenRedeemedAsTender() throws Exception {
        sell(true);
        String earned = payCash();
        // One coffee earns 2 points, taking the loyalty balance to 252.
        assertTrue(earned, earned.contains("Loyalty points earned: 2") && earned.contains("Loyalty balance points: 252"));
        app.run("click ok", "click done");
        ring(true, "item list_categories 1", "item list_items 1");
        expect(app, "Loyalty balance amount: 2.52", "click payment_customer", "click loyalty_balance");
        expect(app, "2.52", "click ok", "click payment_customer", "click loyalty_redeem");
        expect(app, "Loyalty points redeemed: 252", "click ok");
        // 252 points are worth 2.52; the 0.48 still due agrees with a 3.00 item less that amount.
        expect(app, "0.48", "click ok");
    }

    @Test
    public void receiptEmailedAndTexted() throws Exception {
        sell(false);
        payCash();
        expect(app, "toast: Receipt sent.", "click email_receipt", "type editDestination dana@mail.example", "click ok");
        expect(app, "toast: Receipt sent.", "click text_receipt", "type phone 5550100", "click ok");
        List<String[]> sent = Launch.host.rows("sent");
        // Sent rows are appended in order, so the text message is the last row and the email the
        // one before it.
        String[] sms = sent.get(sent.size() - 1), email = sent.get(sent.size() - 2);
        assertEquals("dana@mail.example", email[3]);
        assertEquals("sms 5550100 2.50", sms[2] + " " + sms[3] + " " + sms[10]);
        assertTrue(email[7].contains("Coffee"));
    }

    @Test
    public void boardingAMerchant() throws Exception {
        app.start();
        app.run("click ok");
        app.pos.board();
        app.run("type business_email owner@shop.example", "type business_name Corner Shop");
        expect(app, "Enter a tax rate from 0 to 50.", "type tax_rate .", "click board");
        app.run("click ok", "type tax_rate 8");
        // With the host stopped, boarding shows the connection error. The host is then restarted
        // on the same port and data file, and the new one is stored back in the static
        // Launch.host.
        Launch.host.stop();
        expect(app, "Could not connect to the host.", "click board");
        Launch.host = Launch.again(() -> HostServer.start(HostServer.PORT, Paths.get("stubs/host-data.txt")));
        expect(app, "Download complete.", "click ok", "click board");
        String login = app.pos.preferences.getString("LOGIN", null);
        String[] merchant = Launch.host.rows("merchant").get(0);
        // The merchant row holds the login the app saved, the typed email and name, and the tax
        // rate in column 10.
        assertEquals(login + " owner@shop.example Corner Shop 8", merchant[0] + " " + merchant[1] + " " + merchant[2] + " " + merchant[10]);
    }
}
