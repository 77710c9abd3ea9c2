package com.garveza.pos_n_go;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.PopupMenu;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPopupMenu;

/** Selling from the app's start: login, invoice lines and edits, cash payment, void, merge, idle logout, demo mode. */
@RunWith(RobolectricTestRunner.class)
public class SellTest {
    Launch app = new Launch();

    /** Logs anna (1234) in from the operator list. */
    String anna() throws Exception {
        return app.run("item list_operators 0", "click 1", "click 2", "click 3", "click 4", "click ↵");
    }

    void login() throws Exception {
        app.start();
        app.register();
        anna();
    }

    /** Adds the product of that code to the order on screen, keyed on the code prompt's keypad. */
    static String code(Launch app, String code) throws Exception {
        app.step("click code");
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

    /** Picks an entry of the popup menu on show (item functions). */
    static void menu(Launch app, int id) {
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(id));
        app.settle();
    }

    @Test
    public void firstScreenThenLoginByListRefusesWrongPassword() throws Exception {
        app.start();
        assertTrue(app.screen().contains(app.pos.getString(R.string.empty_database)));
        assertEquals("Registration", ((TextView) app.pos.findViewById(R.id.admin)).getText().toString());
        app.register();
        assertTrue(app.run("item list_operators 1", "click 1", "click ↵").contains("list_operators ListView [2 items]"));
        assertTrue(app.run("item list_operators 1", "click 5", "click 6", "click 7", "click 8", "click ↵")
                .contains("invoice_header TextView \"Ben Cashier\""));
    }

    @Test
    public void loginByKeypad() throws Exception {
        app.start();
        app.register();
        Db db = app.pos.db;
        db.operator.id = 3; db.operator.login = "31"; db.operator.password = "7"; db.operator.name = "Carl"; db.operator.access = 4095;
        db.insertOperator();
        app.pos.preferences.edit().putString("CFG_GUI_LOG", "F").commit();
        app.start();
        assertTrue(app.run("click 9", "click ↵").contains("login EditText \"\""));
        assertTrue(app.run("click 3", "click 1", "click ↵", "click 7", "click ↵").contains("invoice_header TextView \"Carl\""));
    }

    @Test
    public void invoiceLinesByCategoryCodeAndButton() throws Exception {
        login();
        app.run("click invoice_new", "item list_categories 0", "item list_items 0", "item list_items 1", "click ok");
        assertTrue(code(app, "99").contains(app.pos.getString(R.string.code_not_found)));
        app.run("click ok");
        code(app, "2002");
        app.step("click done");
        app.pos.preferences.edit().putString("CFG_GUI_BUT", "T").commit();
        String s = app.run("item list_invoices 0", "click invoice_items", "item grid 1", "item grid 1", "click Bacon", "click ok");
        assertTrue(s.contains("list_details ListView [3 items]"));
        assertTrue(s.contains("\"Tea\"") && s.contains("\"Fries\"") && s.contains("\"Burger\""));
    }

    @Test
    public void quantityPriceNoteDiscountAndHold() throws Exception {
        login();
        app.pos.preferences.edit().putString("CFG_GUI_SEA", "T").commit();
        invoice("2002");
        app.run("item list_details 0", "click qty_inc", "click 4", "click 5", "click 0", "click item_functions");
        menu(app, 1);
        String s = app.run("type editNote no salt", "click ok", "click ok");
        assertTrue(s.contains("textUnits TextView \"2\"") && s.contains("\"Fries\nno salt\"") && s.contains("\"9.00\""));
        s = app.run("click order_functions", "click order_discount", "item list_selector 1");
        assertTrue(s.contains("\"Discount 10%\"") && s.contains("\"-0.90\""));
        app.run("click holds", "click Fries", "click ok");
        assertEquals(1, ticket(1).state & 1);
    }

    @Test
    public void cashPaymentShowsChangeAndCloses() throws Exception {
        login();
        invoice("2002");
        app.run("click invoice_pay", "wait 1000", "item list_tenders 1", "click 2", "click 0", "click 0", "click 0", "click ok");
        String s = app.run("click ok");
        assertTrue(s.contains("Change: 16.85") && s.contains("toast: Invoice closed."));
        assertEquals(1, ticket(1).status);
    }

    @Test
    public void voidAndMerge() throws Exception {
        login();
        invoice("2002");
        app.run("click done", "item list_invoices 0", "click invoice_void", "click ok");
        assertEquals(2, ticket(1).status);
        invoice("1003");
        app.run("click done");
        invoice("2002");
        app.run("click done", "click invoice_functions", "click invoice_merge", "item list_invoices 0");
        assertTrue(app.run("item list_invoices 0").contains(app.pos.getString(R.string.merge_same_error)));
        app.run("click ok", "click invoice_functions", "click invoice_merge", "item list_invoices 0", "item list_invoices 1");
        String s = app.run("click ok", "item list_invoices 0");
        assertTrue(s.contains("list_invoices ListView [1 items]") && s.contains("line1 TextView \"2\""));
        assertEquals(4, ticket(2).status);
    }

    @Test
    public void idleTimerLogsOut() throws Exception {
        app.start();
        app.register();
        app.pos.preferences.edit().putString("CFG_GUI_IDL", "1").commit();
        app.start();
        assertTrue(anna().contains("invoice_new"));
        assertTrue(app.run("click invoice_new", "click code", "wait 1100").contains("list_operators"));
    }

    @Test
    public void demoModeOnAndOff() throws Exception {
        app.start();
        app.register();
        assertTrue(app.run("click admin", "click admin_demo", "click ok").contains("demo TextView \"DEMO\""));
        anna();
        invoice("2002");
        app.run("click done", "click logout", "click admin", "click admin_demo", "click ok");
        assertFalse(app.screen().contains("DEMO"));
        assertEquals(0, app.pos.db.selectTicketCount());
    }
}
