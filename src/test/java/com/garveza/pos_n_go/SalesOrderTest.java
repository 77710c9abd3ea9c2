/*
 * Checks sales orders kept on the host. login opens the sales order list. create builds an order
 * for a customer found by search and returns the newest host row. index maps an order id to its
 * position in that list, which the tests tap. Host rows are string arrays from Launch.host.rows,
 * read by field position, so a change of column order breaks these assertions.
 */
package com.garveza.pos_n_go;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Sales orders kept on the stand-in host through HostSalesOrder (code 482918, T1005). */
@RunWith(RobolectricTestRunner.class)
public class SalesOrderTest {
    Launch app = new Launch();

    @Before
    public void login() throws Exception {
        app.start();
        app.register("482918");
        // On this terminal the password is typed into a field rather than keyed.
        app.run("item list_operators 0", "type password 1234", "click ↵", "click invoice_functions", "click invoice_sales_orders");
    }

    /** The host row of a sales order and its place in the list. */
    int index(String id) {
        List<String[]> orders = Launch.host.rows("salesorder");
        // Returns -1 when no row has that id, which the delete check relies on.
        for (int i = 0; i < orders.size(); i++) if (orders.get(i)[0].equals(id)) return i;
        return -1;
    }

    String[] sent() {
        List<String[]> sent = Launch.host.rows("sent");
        // The newest sent message is the last row.
        return sent.get(sent.size() - 1);
    }

    /** Creates a sales order of fries for that customer through the screens; gives its host row. */
    String[] create(String customer) throws Exception {
        app.run("click invoice_new", "click so_customer", "click search", "type editDescription " + customer, "click ok",
                "item list_customers 0", "click ok", "click invoice_items", "item list_categories 1", "item list_items 1",
                "click done", "click done");
        List<String[]> orders = Launch.host.rows("salesorder");
        return orders.get(orders.size() - 1);
    }

    @Test
    public void createsUpdatesAndSendsSalesOrder() throws Exception {
        String[] order = create("dana");
        // Field 1 is the customer id and field 6 holds the lines as tab-separated text, one fries
        // at 3.00.
        assertEquals("501 5\t1\t3.00\t", order[1] + " " + order[6]);
        app.run("item list_invoices " + index(order[0]), "click so_note", "type editNote Deliver Friday", "click ok", "click done");
        // The note lands in field 5 of the same order row.
        assertEquals("Deliver Friday", Launch.host.rows("salesorder").get(index(order[0]))[5]);
        app.run("item list_invoices " + index(order[0]), "click so_send");
        assertTrue(app.screen().contains("Receipt sent."));
        // Field 2 is the channel, 3 the address and 10 the amount of the sent receipt.
        assertEquals("email dana@example.com 3.00", sent()[2] + " " + sent()[3] + " " + sent()[10]);
        app.run("click so_text");
        assertEquals("sms 5550101", sent()[2] + " " + sent()[3]);
    }

    @Test
    public void paysAndDeletesSalesOrder() throws Exception {
        String id = create("novak")[0];
        // An order the back office took, without lines
        app.step("host salesorder\t9302\t502\t2024-03-02 09:00:00\t1\t0\t\t\t");
        String s = app.run("item list_invoices " + index(id), "click so_pay");
        // Paying sets field 4 of the order to 1 and loads its customer, 502, into the current
        // ticket.
        assertEquals("1", Launch.host.rows("salesorder").get(index(id))[4]);
        assertEquals(502, app.pos.db.ticket.customer_id);
        assertTrue(s, s.contains("Fries"));
        app.run("click done", "click invoice_functions", "click invoice_sales_orders", "item list_invoices " + index("9302"), "click so_delete", "click ok");
        // After deletion the injected order no longer has a row.
        assertEquals(-1, index("9302"));
    }
}
