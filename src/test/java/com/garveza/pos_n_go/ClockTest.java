package com.garveza.pos_n_go;

import static com.garveza.pos_n_go.AccountTest.expect;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.PrinterServer;

@RunWith(RobolectricTestRunner.class)
public class ClockTest {
    @Test
    public void clockInListAndOutWithShiftReport() throws Exception {
        Launch app = new Launch();
        app.start();
        app.register();
        for (String[] punch : Launch.host.rows("clock")) Launch.host.delete("clock", punch[0]);
        app.run("item list_operators 0", "click 1", "click 2", "click 3", "click 4", "click ↵");
        PrinterServer printer = PrinterServer.start(0, Files.createTempDirectory("clock"));
        app.pos.preferences.edit().putString("CFG_PRT_RCT", "127.0.0.1:" + printer.port()).commit();
        expect(app, "Clocked in.", "click invoice_functions", "click clock", "click clock_in", "click ok");
        expect(app, "Already clocked in since", "click ok", "click invoice_functions", "click clock", "click clock_in", "click ok");
        expect(app, "Anna Manager", "click ok", "click logout", "click admin", "click admin_clock_list");
        app.run("back", "item list_operators 0", "click 1", "click 2", "click 3", "click 4", "click ↵",
                "click invoice_functions", "click clock", "click clock_out", "click ok");
        List<String[]> punches = Launch.host.rows("clock");
        assertEquals(1, punches.size());
        String report = printer.jobs().get(0);
        assertTrue(report, report.contains("Operator clock report") && report.contains(punches.get(0)[3]) && report.contains(punches.get(0)[6]));
        expect(app, "Not clocked in", "click invoice_functions", "click clock", "click clock_out", "click ok");
        app.pos.preferences.edit().putString("HOST", "127.0.0.1:1").commit();
        expect(app, "Could not connect to the host.", "click ok", "click invoice_functions", "click clock", "click clock_in", "click ok");
    }
}
