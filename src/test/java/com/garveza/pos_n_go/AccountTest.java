package com.garveza.pos_n_go;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;

import java.nio.file.Files;
import java.time.Duration;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystemClock;

import stubs.PrinterServer;

@RunWith(RobolectricTestRunner.class)
public class AccountTest {
    Launch app = new Launch();
    PrinterServer printer;

    /** Registers, prints on a stand-in printer, logs Anna in and rings up a coffee (2.68 due), on the payments screen. */
    void sell(String... settings) throws Exception {
        app.start();
        app.register();
        printer = PrinterServer.start(0, Files.createTempDirectory("slips"));
        SharedPreferences.Editor edit = app.pos.preferences.edit().putString("CFG_PRT_RCT", "127.0.0.1:" + printer.port());
        for (int i = 0; i < settings.length; i += 2) edit.putString(settings[i], settings[i + 1]);
        edit.commit();
        app.run("item list_operators 0", "click 1", "click 2", "click 3", "click 4", "click ↵", "click invoice_new",
                "item list_categories 0", "item list_items 0", "item list_items 0", "click ok", "click invoice_pay");
    }

    /** Runs the steps and checks the screen they end on shows the text. */
    static void expect(Launch app, String text, String... steps) throws Exception {
        String screen = app.run(steps);
        assertTrue(screen, screen.contains(text));
    }

    /** Attaches the seeded account customer to the invoice. */
    void customer() {
        app.pos.db.ticket.customer_id = 501;
        app.pos.db.ticket.customer_name = "Dana Whitfield";
        app.pos.db.updateTicketWhereId();
    }

    /** Pays the due in cash with no tip, which closes the invoice. */
    String payCash() throws Exception {
        ShadowSystemClock.advanceBy(Duration.ofSeconds(2));
        return app.run("item list_tenders 1", "click ok", "click ok");
    }

    @Test
    public void giftCardBalanceLoadAndRedeem() throws Exception {
        sell("CFG_HDW_BCG", "T");
        Launch.host.put("giftcard", "6001002003", "Carla Diaz", "50.00");
        expect(app, "Gift card balance: 50.00", "click payment_functions", "click card_gift_balance", "scan 6001002003");
        expect(app, "Gift card balance: 60.00", "click ok", "click payment_functions", "click card_gift_increment", "scan 6001002003",
                "click 1", "click 0", "click 0", "click 0", "click ok");
        expect(app, "12.68", "click ok", "click payment_functions", "click card_gift_decrement", "scan 6001002003");
        expect(app, "Gift card balance: 47.32", "click ok");
        expect(app, "Insufficient gift card balance 47.32", "click ok", "click payment_functions", "click card_gift_decrement", "scan 6001002003",
                "click C", "click 9", "click 9", "click 0", "click 0", "click ok");
        List<String> slips = printer.jobs();
        assertEquals(3, slips.size());
        assertTrue(slips.get(2), slips.get(2).contains("Carla Diaz") && slips.get(2).contains("12.68") && slips.get(2).contains("47.32"));
    }

    @Test
    public void accountBalancePaymentAndCharge() throws Exception {
        sell();
        customer();
        Launch.host.put("account", "501", "Dana Whitfield", "120.00", "500.00");
        expect(app, "Account balance: 120.00", "click payment_customer", "click account_balance");
        expect(app, "Account balance: 100.00", "click ok", "click payment_customer", "click account_payment",
                "click 2", "click 0", "click 0", "click 0", "click ok");
        expect(app, "Account balance: 122.68", "click ok", "click payment_customer", "click account_charge", "click ok");
        List<String> slips = printer.jobs();
        assertEquals(3, slips.size());
        assertTrue(slips.get(2), slips.get(2).contains("Dana Whitfield") && slips.get(2).contains("22.68"));
    }

    @Test
    public void loyaltyEarnedOnCloseThenRedeemedAsTender() throws Exception {
        sell("CFG_GUI_LOY", "T");
        customer();
        Launch.host.put("loyalty", "501", "7001", "250");
        String earned = payCash();
        assertTrue(earned, earned.contains("Loyalty points earned: 2") && earned.contains("Loyalty balance points: 252"));
        app.run("click ok", "click done", "click invoice_new", "item list_categories 0", "item list_items 0", "item list_items 0", "click ok", "click invoice_pay");
        customer();
        expect(app, "Loyalty balance amount: 2.52", "click payment_customer", "click loyalty_balance");
        expect(app, "2.52", "click ok", "click payment_customer", "click loyalty_redeem");
        expect(app, "Loyalty points redeemed: 252", "click ok");
        expect(app, "0.16", "click ok");
    }

    @Test
    public void receiptEmailedAndTexted() throws Exception {
        sell();
        payCash();
        expect(app, "toast: Receipt sent.", "click email_receipt", "type editDestination dana@mail.example", "click ok");
        expect(app, "toast: Receipt sent.", "click text_receipt", "type phone 5550100", "click ok");
        List<String[]> sent = Launch.host.rows("sent");
        String[] sms = sent.get(sent.size() - 1), email = sent.get(sent.size() - 2);
        assertEquals("dana@mail.example", email[3]);
        assertEquals("sms 5550100 2.68", sms[2] + " " + sms[3] + " " + sms[10]);
        assertTrue(email[7].contains("Coffee"));
    }

    @Test
    public void boardingAMerchant() throws Exception {
        app.start();
        app.pos.board();
        app.pos.preferences.edit().putString("HOST", "127.0.0.1:1").commit();
        app.run("type business_email owner@shop.example", "type business_name Corner Shop", "type tax_rate 8");
        expect(app, "Could not connect to the host.", "click board");
        app.pos.preferences.edit().putString("HOST", "").commit();
        expect(app, "Download complete.", "click ok", "click board");
        String login = app.pos.preferences.getString("LOGIN", null);
        String[] merchant = Launch.host.rows("merchant").get(0);
        assertEquals(login + " owner@shop.example Corner Shop 8", merchant[0] + " " + merchant[1] + " " + merchant[2] + " " + merchant[10]);
    }
}
