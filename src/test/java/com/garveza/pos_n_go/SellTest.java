/*
 * Covers selling from first start. Each test registers a terminal and signs an operator in by list
 * or keypad. It builds invoices by list position, button grid or product code, then checks screen
 * text or the stored ticket. code is static and also used by RestaurantTest; it keys a product
 * code on the code prompt one character at a time. ticket loads a ticket by id into the app's
 * db.ticket and returns that same object, so it must be read before the next select.
 */
package com.garveza.pos_n_go;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Selling from the app's start: login by list and keypad, invoice lines, the button grid and fast order, edits, cash
 *  payment, void, merge, idle logout, demo mode. 482913 registers T1001, 482914 the restaurant T1002 (seats and holds),
 *  482915 the counter T1003 (keypad login, idle logout after 2 s, button grid, fast order). */
@RunWith(RobolectricTestRunner.class)
public class SellTest {
    Launch app = new Launch();

    /** Logs anna (1234) in from the operator list. */
    String anna() throws Exception {
        return app.run("item list_operators 0", "click 1", "click 2", "click 3", "click 4", "click ↵");
    }

    /** Logs carl (login 31, password 7531) in by the keypad of terminal T1003. */
    String carl() throws Exception {
        return app.run("click 3", "click 1", "click ↵", "click 7", "click 5", "click 3", "click 1", "click ↵");
    }

    void login() throws Exception {
        app.start();
        app.register();
        anna();
    }

    /** Adds the product of that code to the order on screen, keyed on the code prompt's keypad. */
    static String code(Launch app, String code) throws Exception {
        app.step("click code");
        // Each character becomes a click on the key of that label, so codes may only use keypad
        // characters.
        for (char c : code.toCharArray()) app.step("click " + c);
        return app.run("click ok");
    }

    String invoice(String code) throws Exception {
        app.step("click invoice_new");
        return code(app, code);
    }

    Db.Ticket ticket(int id) {
        app.pos.db.ticket.id = id;
        app.pos.db.selectTicketWhereId();
        return app.pos.db.ticket;
    }

    @Test
    public void firstScreenThenLoginByListRefusesWrongPassword() throws Exception {
        app.start();
        assertTrue(app.screen().contains(app.pos.getString(R.string.empty_database)));
        assertEquals("Registration", ((TextView) app.pos.findViewById(R.id.admin)).getText().toString());
        app.register();
        // A one-digit wrong password keeps the operator list on screen and shows no invoice
        // header.
        String s = app.run("item list_operators 1", "click 1", "click ↵");
        assertTrue(s, s.contains("list_operators ListView") && !s.contains("invoice_header"));
        assertTrue(app.run("item list_operators 1", "click 5", "click 6", "click 7", "click 8", "click ↵")
                .contains("invoice_header TextView \"Ben Cashier\""));
    }

    @Test
    public void loginByKeypad() throws Exception {
        app.start();
        app.register("482915");
        // An unknown login clears the field and stays on the keypad.
        assertTrue(app.run("click 9", "click ↵").contains("login EditText \"\""));
        assertTrue(carl().contains("invoice_header TextView \"Carl Counter\""));
    }

    @Test
    public void invoiceLinesByCategoryAndCode() throws Exception {
        login();
        app.run("click invoice_new", "item list_categories 0", "item list_items 0", "item list_items 1", "click ok");
        // Code 99 matches no product; the ok below closes that notice before the next code.
        assertTrue(code(app, "99").contains(app.pos.getString(R.string.code_not_found)));
        app.run("click ok");
        String s = code(app, "2002");
        assertTrue(s.contains("list_details ListView [2 items]") && s.contains("\"Tea\"") && s.contains("\"Fries\""));
    }

    @Test
    public void buttonGridAndFastOrder() throws Exception {
        app.start();
        app.register("482915");
        carl();
        String s = app.run("click invoice_new", "item grid 1", "item grid 2");
        assertTrue(s, s.contains("list_details ListView [1 items]") && s.contains("textName TextView \"Fries\""));
        // In fast order the chosen product asks for options, Bacon is added, and the order total
        // reaches 12.50.
        s = app.run("click done", "click invoice_fast_order", "item grid 0", "click Bacon", "click ok", "item grid 2");
        assertTrue(s, s.contains("list_details ListView [2 items]") && s.contains("line3 TextView \"12.50\""));
    }

    @Test
    public void quantityPriceNoteDiscountAndHold() throws Exception {
        app.start();
        app.register("482914");
        anna();
        app.step("item grid 0");
        code(app, "2002");
        // qty_inc raises the fries to 2 units and keying 4, 5, 0 sets 4.50 each, giving 9.00.
        String s = app.run("item list_details 0", "click qty_inc", "click 4", "click 5", "click 0", "click item_functions",
                "click Note", "type editNote no salt", "click ok", "click ok");
        assertTrue(s.contains("textUnits TextView \"2\"") && s.contains("\"Fries\nno salt\"") && s.contains("\"9.00\""));
        s = app.run("click order_functions", "click order_discount", "item list_selector 1");
        // 10% of 9.00 gives the -0.90 discount line.
        assertTrue(s.contains("\"Discount 10%\"") && s.contains("\"-0.90\""));
        app.run("click holds", "click Fries", "click ok");
        // Only bit 0 of state is checked; holding the fries sets it.
        assertEquals(1, ticket(1).state & 1);
    }

    @Test
    public void cashPaymentShowsChangeAndCloses() throws Exception {
        login();
        invoice("2002");
        // 20.00 tendered against the 3.00 fries leaves 17.00 change, and status 1 then marks the
        // ticket closed.
        app.run("click invoice_pay", "wait 1000", "item list_tenders 1", "click 2", "click 0", "click 0", "click 0", "click ok");
        String s = app.run("click ok");
        assertTrue(s.contains("Change: 17.00") && s.contains("toast: Invoice closed."));
        assertEquals(1, ticket(1).status);
    }

    @Test
    public void voidAndMerge() throws Exception {
        login();
        invoice("2002");
        app.run("click done", "item list_invoices 0", "click invoice_void", "click ok");
        // Voiding sets the ticket's status to 2.
        assertEquals(2, ticket(1).status);
        invoice("1003");
        app.run("click done");
        invoice("2002");
        app.run("click done", "click invoice_functions", "click invoice_merge", "item list_invoices 0");
        // Choosing the same invoice as both sides of a merge is refused.
        assertTrue(app.run("item list_invoices 0").contains(app.pos.getString(R.string.merge_same_error)));
        app.run("click ok", "click invoice_functions", "click invoice_merge", "item list_invoices 0", "item list_invoices 1");
        String s = app.run("click ok", "item list_invoices 0");
        assertTrue(s.contains("list_invoices ListView [1 items]") && s.contains("line1 TextView \"2\""));
        // After the merge one invoice remains listed and ticket 2 holds status 4.
        assertEquals(4, ticket(2).status);
    }

    @Test
    public void idleTimerLogsOut() throws Exception {
        app.start();
        app.register("482915");
        app.step("restart");
        assertTrue(carl().contains("invoice_new"));
        // Waiting 2.1 s, past this terminal's 2 s idle limit, returns to the keypad login with an
        // empty field.
        assertTrue(app.run("click invoice_new", "click code", "wait 2100").contains("login EditText \"\""));
    }

    @Test
    public void demoModeOnAndOff() throws Exception {
        app.start();
        app.register();
        assertTrue(app.run("click admin", "click admin_demo", "click ok").contains("demo TextView \"DEMO\""));
        anna();
        invoice("2002");
        // Turning demo mode off must leave no tickets, so the invoice made in demo mode is not
        // kept.
        app.run("click done", "click logout", "click admin", "click admin_demo", "click ok");
        assertFalse(app.screen().contains("DEMO"));
        assertEquals(0, app.pos.db.selectTicketCount());
    }
}
