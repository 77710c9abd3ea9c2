/*
 * Drives the app through the Launch harness against the host server from the stubs package,
 * checking registration, full download, end-of-day sync, delta sync on restart and on an MQTT
 * message, the network status colours, and the connection and field-count errors. Each test calls
 * app.start() first, which restarts the host, card terminal and printer servers seeded from their
 * data files, so no test sees another's host changes. "host ..." steps rewrite host rows in the
 * middle of a test, and product() reads the app's local database to see whether the change
 * arrived.
 */
package com.garveza.pos_n_go;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.TextView;

import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.HostServer;

/** Registration, download, end-of-day sync and delta sync against the stand-in host, and its errors. */
@RunWith(RobolectricTestRunner.class)
public class HostTest {
    /**
     * JUnit builds a new test instance for each method, so each test gets a fresh Launch whose
     * started flag is false.
     */
    Launch app = new Launch();

    /** The step by which the back office renames product 2 (Tea) on the host. */
    static String tea(String name) {
        // Builds a step line: Launch.step splits what follows "host " on tabs, so "product" is the
        // table and the other units are the row; only the name differs between calls.
        return "host product\t2\t1002\t" + name + "\t0.20\t2.00\t2\t1\t2";
    }

    /**
     * Sets the id on the database's shared product holder and reads the name back from that same
     * object after the select, overwriting whatever it held before.
     */
    String product(int id) {
        app.pos.db.product.id = id;
        app.pos.db.selectProductWhereId();
        return app.pos.db.product.name;
    }

    @Test
    public void registersWithTheCodeAndRefusesAWrongOne() throws Exception {
        app.start();
        // A wrong code must leave LOGIN unset, which the next line checks.
        String refused = app.run("click ok", "click admin", "type editRegistration 111111", "click ok");
        assertTrue(refused, refused.contains("Invalid registration code"));
        assertEquals(null, app.pos.preferences.getString("LOGIN", null));
        // The same clicks as Launch.register, with the code that the host's seeded data accepts.
        app.run("click ok", "click admin", "type editRegistration 482913", "click ok", "click ok");
        assertEquals("T1001", app.pos.preferences.getString("LOGIN", null));
        assertEquals("Demo Store", app.pos.preferences.getString("HEADER1", ""));
        assertEquals("Cheese by kg", product(6));
        // The keypad keys are found by their text, because find skips the id lookup for all-digit
        // names.
        assertTrue(app.run("item list_operators 0", "click 1", "click 2", "click 3", "click 4", "click ↵").contains("Anna Manager"));
    }

    @Test
    public void endOfDaySyncUploadsTheSalesAndDownloadsTheCatalog() throws Exception {
        app.start();
        app.register();
        app.run("item list_operators 0", "click 1", "click 2", "click 3", "click 4", "click ↵", "click invoice_new",
                "item list_categories 1", "item list_items 1", "click invoice_pay", "wait 1000", "item list_tenders 1", "click ok", "click ok", "click done");
        // Counted before the sync, so the check below is relative to the tickets the seeded host
        // already holds.
        int tickets = Launch.host.rows("ticket").size();
        app.run(tea("Green tea"), "host terminal\tT1001\tYour subscription ends in 5 days\tCounter 1\tDemo Store\t12 Main Street"
                + "\tSpringfield\t555-0100\tThank you!\tPlease come again\t\t\t1001");
        String screen = app.run("click invoice_functions", "click sync", "click ok");
        assertTrue(screen, screen.contains("Your subscription ends in 5 days"));
        assertEquals(tickets + 1, Launch.host.rows("ticket").size());
        assertNotEquals(0, app.pos.db.selectTicket());
        assertEquals("Green tea", product(2));
    }

    @Test
    public void downloadReloadsTheCatalog() throws Exception {
        app.start();
        app.register();
        String screen = app.run(tea("Green tea"), "click admin", "click download", "click ok");
        assertTrue(screen, screen.contains(app.pos.getString(R.string.download_ok)));
        assertEquals("Green tea", product(2));
    }

    @Test
    public void deltaSyncOnStartAndOnMqttSync() throws Exception {
        app.start();
        app.register();
        // restart runs start() again, which closes this activity and opens a new one on the same
        // database; the rename must arrive on that start.
        app.run(tea("Green tea"), "restart");
        assertEquals("Green tea", product(2));
        // publish waits for the app's subscription, sends SYNC on the terminal's topic and waits
        // until the app logs the message.
        app.run(tea("White tea"), "publish SYNC");
        assertEquals("White tea", product(2));
        // The closed app's MQTT client lets its service go: only the new one's binding stays
        app.step("restart");
        assertEquals(1, shadowOf(RuntimeEnvironment.getApplication()).getBoundServiceConnections().size());
    }

    @Test
    public void networkStatusShowsTheServerReachableOrNot() throws Exception {
        app.start();
        app.register();
        // The wait gives the reachability check time to colour the label.
        app.run("click admin", "click admin_network", "wait 300");
        assertEquals(app.pos.getColor(R.color.posngo_button_text), ((TextView) app.top().findViewById(R.id.network_server)).getCurrentTextColor());
        Launch.host.stop();
        app.run("click ok", "click admin", "click admin_network", "wait 300");
        assertEquals(app.pos.getColor(R.color.posngo_caution), ((TextView) app.top().findViewById(R.id.network_server)).getCurrentTextColor());
    }

    @Test
    public void serverDownOrTooFewFieldsGiveTheErrors() throws Exception {
        app.start();
        Launch.host.stop();
        String screen = app.run("click ok", "click admin", "type editRegistration 482913", "click ok");
        assertTrue(screen, screen.contains(app.pos.getString(R.string.host_error_connect)));
        assertTrue(app.run("click ok").contains(app.pos.getString(R.string.sync_warning)));
        // The host is restarted through Launch.again, which retries while the stopped server's
        // port is still bound.
        Launch.host = Launch.again(() -> HostServer.start(HostServer.PORT, Paths.get("stubs/host-data.txt")));
        // An operator row with a single unit gives the download too few fields, which must surface
        // as the invalid-data error.
        screen = app.run("host operator\t3", "click ok", "click admin", "type editRegistration 482913", "click ok");
        assertTrue(screen, screen.contains(app.pos.getString(R.string.host_error_invalid)));
    }
}
