package com.garveza.pos_n_go;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Sales orders kept on the stand-in host through HostSalesOrder. */
@RunWith(RobolectricTestRunner.class)
public class SalesOrderTest {
    Launch app = new Launch();

    @Before
    public void login() throws Exception {
        app.start();
        app.register();
        app.pos.preferences.edit().putString("CFG_GUI_SOR", "T").commit();
        app.run("item list_operators 0", "type password 1234", "click ↵", "click invoice_functions", "click invoice_sales_orders");
    }

    /** The host row of a sales order and its place in the list. */
    int index(String id) {
        List<String[]> orders = Launch.host.rows("salesorder");
        for (int i = 0; i < orders.size(); i++) if (orders.get(i)[0].equals(id)) return i;
        return -1;
    }

    String[] sent() {
        List<String[]> sent = Launch.host.rows("sent");
        return sent.get(sent.size() - 1);
    }

    @Test
    public void createsUpdatesAndSendsSalesOrder() throws Exception {
        // Prices include tax: the total sent is the items' 3.00, not 3.00 plus the tax lines
        app.pos.preferences.edit().putString("CFG_TAX_INC", "T").commit();
        app.pos.trans.init();
        app.run("click invoice_new", "click so_customer", "click search", "type editDescription dana", "click ok",
                "item list_customers 0", "click ok", "click invoice_items", "item list_categories 1", "item list_items 1",
                "click done", "click done");
        List<String[]> orders = Launch.host.rows("salesorder");
        String[] order = orders.get(orders.size() - 1);
        assertEquals("501 5\t1\t3.00\t", order[1] + " " + order[6]);
        app.run("item list_invoices " + index(order[0]), "click so_note", "type editNote Deliver Friday", "click ok", "click done");
        assertEquals("Deliver Friday", Launch.host.rows("salesorder").get(index(order[0]))[5]);
        app.run("item list_invoices " + index(order[0]), "click so_send");
        assertTrue(app.screen().contains("Receipt sent."));
        assertEquals("email dana@example.com GST 3.00", sent()[2] + " " + sent()[3] + " " + sent()[8].substring(0, 3) + " " + sent()[10]);
        app.run("click so_text");
        assertEquals("sms 5550101", sent()[2] + " " + sent()[3]);
    }

    @Test
    public void paysAndDeletesSalesOrder() throws Exception {
        Launch.host.put("salesorder", "9301", "502", "2024-03-01 09:00:00", "1", "0", "", "5\t2\t3.00\t", "");
        Launch.host.put("salesorder", "9302", "502", "2024-03-02 09:00:00", "1", "0", "", "", "");
        app.run("click cancel", "click invoice_functions", "click invoice_sales_orders", "item list_invoices " + index("9301"), "click so_pay");
        assertEquals("1", Launch.host.rows("salesorder").get(index("9301"))[4]);
        assertEquals(502, app.pos.db.ticket.customer_id);
        app.run("click done", "click invoice_functions", "click invoice_sales_orders", "item list_invoices " + index("9302"), "click so_delete", "click ok");
        assertEquals(-1, index("9302"));
        Launch.host.delete("salesorder", "9301");
    }
}
