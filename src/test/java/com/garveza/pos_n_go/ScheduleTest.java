/*
 * Exercises the appointment grid and the waitlist against host rows. login signs in on the sales
 * order terminal. tap turns a grid cell into fractional view coordinates, and appointment finds
 * today's host row by operator and start time. Some tests book, move and delete by tapping cells
 * and check the host rows. Others inject rows with host commands and check the lists on screen.
 */
package com.garveza.pos_n_go;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.ListView;

import java.time.LocalDate;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The appointment grid through HostAppointment, and the waitlist through HostWaitlist (code 482918, T1005). */
@RunWith(RobolectricTestRunner.class)
public class ScheduleTest {
    Launch app = new Launch();
    /**
     * appointment matches rows whose field 3 equals this date.
     */
    String today = LocalDate.now().toString();

    @Before
    public void login() throws Exception {
        app.start();
        app.register("482918");
        app.run("item list_operators 0", "type password 1234", "click ↵");
    }

    /** Taps a cell of the default grid: 4 operator columns, 12 quarter-hour rows from 09:00. */
    void tap(int column, int row) throws Exception {
        // The view is split into 5 columns and 13 rows whose first of each are headers, and .5
        // aims at the cell's centre; so column 1 is operator 1, and row 5, at 5.5/13 of the
        // height, is 10:00 because row 1 is 09:00.
        app.step("tap schedule " + (column + .5f) / 5 + " " + (row + .5f) / 13);
    }

    String[] appointment(String operator, String start) {
        // Field 1 is the operator, 3 the date and 6 the start time; null when nothing matches.
        for (String[] a : Launch.host.rows("appointment")) if (a[1].equals(operator) && a[3].equals(today) && a[6].equals(start)) return a;
        return null;
    }

    @Test
    public void booksMovesAndCancelsOnTheGrid() throws Exception {
        app.run("click invoice_schedule");
        tap(1, 5);
        app.run("click done");
        String id = appointment("1", "10:00")[0];
        tap(1, 5);
        app.run("click appointment_operator", "item list_selector 1", "click done");
        // The move keeps the appointment's id and changes only its operator.
        assertEquals(id, appointment("2", "10:00")[0]);
        tap(2, 5);
        app.run("click appointment_delete", "click ok");
        assertEquals(null, appointment("2", "10:00"));
    }

    @Test
    public void listsCustomerAppointmentsAndSearchesAvailability() throws Exception {
        app.step("host appointment\t9201\t2\t502\t2031-05-06\t1\t0\t14:00\t14:30\t\t");
        // This row takes 09:00 to 09:30 today, which is why the availability list starts at 9:30.
        app.step("host appointment\t9202\t1\t-1\t" + today + "\t3\t0\t09:00\t09:30\t\t");
        app.run("click invoice_schedule", "click appointment_functions", "click appointment_customer", "click search",
                "type editDescription eli", "click ok", "item list_customers 0", "click ok");
        assertTrue(app.screen().contains("2:00 PM") && app.screen().contains("Ben Cashier"));
        String s = app.run("click cancel", "click appointment_functions", "click appointment_available",
                "click appointment_operator", "item list_selector 1", "click ok");
        assertTrue(s.contains("[30 items]") && s.contains("9:30 AM"));
        assertFalse(s.contains("9:00 AM") || s.contains("9:15 AM"));
    }

    @Test
    public void addsPartyToWaitlistAndSeatsIt() throws Exception {
        String s = app.run("click invoice_waitlist", "click waitlist_add", "type name Gina Park", "type reference 5550404",
                "type count 4", "click ok");
        assertTrue(s.contains("Gina Park (4)  5550404  0 min"));
        // The newest host row and the last list entry are both taken to be the party just added.
        int last = Launch.host.rows("waitlist").size() - 1, party = app.pos.<ListView>findViewById(R.id.list_waitlist).getCount() - 1;
        // Seating drops the party from the list on screen while its host row stays, with field 1
        // set to 1.
        assertFalse(app.run("item list_waitlist " + party, "item list_selector 1").contains("Gina Park"));
        assertEquals("1 Gina Park", Launch.host.rows("waitlist").get(last)[1] + " " + Launch.host.rows("waitlist").get(last)[4]);
    }
}
