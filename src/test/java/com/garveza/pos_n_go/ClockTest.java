/*
 * Walks one operator through a clock in, a repeated clock in, the admin clock list, and a clock
 * out with its printed shift report. It then tries a clock out when not clocked in and a clock in
 * with the host down, checking the message the app shows at each step.
 */
package com.garveza.pos_n_go;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Clock in and out against the stand-in host, the clock list and the shift report on the receipt printer. */
@RunWith(RobolectricTestRunner.class)
public class ClockTest {
    Launch app = new Launch();

    @Test
    public void clockInListAndOutWithShiftReport() throws Exception {
        app.start();
        app.register();
        app.run("item list_operators 0", "click 1", "click 2", "click 3", "click 4", "click ↵");
        AccountTest.expect(app, "Clocked in.", "click invoice_functions", "click clock", "click clock_in", "click ok");
        AccountTest.expect(app, "Already clocked in since", "click ok", "click invoice_functions", "click clock", "click clock_in", "click ok");
        AccountTest.expect(app, "Anna Manager", "click ok", "click logout", "click admin", "click admin_clock_list");
        app.run("back", "item list_operators 0", "click 1", "click 2", "click 3", "click 4", "click ↵",
                "click invoice_functions", "click clock", "click clock_out", "click ok");
        List<String[]> punches = Launch.host.rows("clock");
        // The clock in and the clock out land on one host row, not two.
        assertEquals(1, punches.size());
        String report = Launch.printer.jobs().get(Launch.printer.jobs().size() - 1);
        // The last print job is the report, and it must carry that row's columns 3 and 6.
        assertTrue(report, report.contains("Operator clock report") && report.contains(punches.get(0)[3]) && report.contains(punches.get(0)[6]));
        AccountTest.expect(app, "Not clocked in", "click ok", "click invoice_functions", "click clock", "click clock_out", "click ok");
        // The host is stopped only at the end, so every earlier step still reaches it.
        Launch.host.stop();
        AccountTest.expect(app, "Could not connect to the host.", "click ok", "click invoice_functions", "click clock", "click clock_in", "click ok");
    }
}
