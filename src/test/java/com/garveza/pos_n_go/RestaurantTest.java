/*
 * Exercises table service on the restaurant terminal: sections and their stands on the grid,
 * moving an order to another stand, seats with moving and sharing a line, and splitting by seat.
 * Each test starts signed in through the @Before method and builds the order with SellTest.code.
 * It checks the screen text and reads the stored ticket through ticket(). ticket() loads by id
 * into the shared db.ticket object.
 */
package com.garveza.pos_n_go;

import static com.garveza.pos_n_go.SellTest.code;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Restaurant mode from the app's start: code 482914 registers T1002, with sections Main 1-4 and Patio 11-13 (CFG_GUI_TBL)
 *  and seats (CFG_GUI_SEA). */
@RunWith(RobolectricTestRunner.class)
public class RestaurantTest {
    Launch app = new Launch();

    @Before
    public void login() throws Exception {
        app.start();
        app.register("482914");
        app.run("item list_operators 0", "click 1", "click 2", "click 3", "click 4", "click ↵");
    }

    Db.Ticket ticket(int id) {
        // selectTicketWhereId fills db.ticket in place, so the returned object is the app's own
        // and the next select overwrites it.
        app.pos.db.ticket.id = id;
        app.pos.db.selectTicketWhereId();
        return app.pos.db.ticket;
    }

    @Test
    public void sectionsStandsAndMove() throws Exception {
        // Selector item 1 is the Patio section, whose grid lists three stands, 11 to 13.
        String s = app.run("click section", "item list_selector 1");
        assertTrue(s.contains("section Button \"Patio\"") && s.contains("grid GridView [3 items]") && s.contains("line1 TextView \"13\""));
        app.run("item grid 1");
        code(app, "2002");
        // Grid item 1 of Patio is stand 12, now shown with the operator who took it.
        assertTrue(app.run("click done").contains("line1 TextView \"12 Anna Manager\""));
        // The move picks section 0 and its third stand, which the stored ticket then shows as
        // section 0, stand 3.
        app.run("item grid 1", "click order_functions", "click order_move", "item list_selector 0", "item list_selector 2", "click done");
        assertEquals(0, ticket(1).section);
        assertEquals(3, ticket(1).stand);
        assertTrue(app.run("click section", "item list_selector 0").contains("line1 TextView \"3 Anna Manager\""));
    }

    @Test
    public void seatsMoveAndShare() throws Exception {
        app.run("item grid 0");
        code(app, "1003");
        app.step("click seat_add");
        code(app, "2002");
        // After seat_add the fries sit on seat 2; moving them to selector item 2 puts them on seat
        // 3, so the order counts three seats.
        String s = app.run("item list_details 0", "click item_functions", "click Move to seat", "item list_selector 2", "click seat_next");
        assertTrue(s.contains("seat_number TextView \"3/3\"") && s.contains("\"Fries\""));
        assertEquals(3, ticket(1).seats);
        s = app.run("item list_details 0", "click item_functions", "click Share with seats", "click Seat 1", "click ok");
        // Sharing the 3.00 fries with seat 1 adds a second line, with -1.50 as half the price.
        assertTrue(s.contains("list_details ListView [2 items]") && s.contains("textPrice TextView \"-1.50\""));
    }

    @Test
    public void splitBySeat() throws Exception {
        app.run("item grid 0");
        code(app, "1003");
        app.step("click seat_add");
        code(app, "2002");
        String s = app.run("click order_functions", "click order_split", "click Seat 2", "click ok");
        assertTrue(s.contains("line5 TextView \"Orders: 2\""));
        assertTrue(ticket(2).customer_name.endsWith("Seat 2"));
        app.pos.db.ticketline.ticket_id = 2;
        // The split-off ticket 2 holds exactly one line, the fries: the first select returns 0 and
        // the next -1.
        assertEquals(0, app.pos.db.selectTicketlineWhereTicketId());
        assertEquals("Fries", app.pos.db.ticketline.name);
        assertEquals(-1, app.pos.db.selectTicketlineNext());
    }
}
