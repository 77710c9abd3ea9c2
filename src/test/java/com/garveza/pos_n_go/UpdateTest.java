/*
 * Robolectric tests of the admin menu's app update: each test first starts and registers the app,
 * then taps admin, admin_update and, where offered, ok. With stubs.UpdateServer serving a small
 * temp file, the update saves it as app.apk in the app's files folder and starts a VIEW intent for
 * the package installer. A pending ticket refuses the update before any download, and with no
 * server the failure is only logged while the app keeps running.
 */
package com.garveza.pos_n_go;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import stubs.UpdateServer;

/** The admin menu's app update (HostUpdateApp) against stubs.UpdateServer on updates.example:443. */
@RunWith(RobolectricTestRunner.class)
public class UpdateTest {
    /**
     * JUnit makes a new UpdateTest per test, so each test gets a fresh Launch, started and
     * registered by registered().
     */
    Launch l = new Launch();

    @Before
    public void registered() throws Exception {
        l.start();
        l.register();
    }

    File saved() {
        // Where the download lands; the two failure tests check it was never created.
        return new File(l.pos.getFilesDir(), "app.apk");
    }

    @Test
    public void updateDownloadsAndOpensInstaller() throws Exception {
        Path apk = Files.write(Files.createTempFile("app", ".apk"), new byte[] {'P', 'K', 3, 4, 42});
        // Started before the taps so the download can reach it; stop() is in finally so the port
        // is freed even when run throws.
        UpdateServer server = UpdateServer.start(UpdateServer.PORT, apk);
        String screen;
        try {
            screen = l.run("click admin", "click admin_update", "click ok");
        } finally {
            server.stop();
        }
        // Exactly one request reached the server, and the saved file holds the served bytes
        // unchanged.
        assertEquals(1, server.served());
        assertArrayEquals(Files.readAllBytes(apk), Files.readAllBytes(saved().toPath()));
        // The installer gets the file through the app's provider as a content URI with the
        // package-archive type.
        assertTrue(screen, screen.contains("started: android.intent.action.VIEW content://com.garveza.pos_n_go.provider/files/app.apk"
                + " application/vnd.android.package-archive"));
    }

    @Test
    public void updateRefusedWithPendingTickets() throws Exception {
        // Logs in, adds an item to a new invoice and leaves it with done, so a ticket stays
        // pending, then logs out.
        l.run("item list_operators 0", "click 1", "click 2", "click 3", "click 4", "click ↵",
                "click invoice_new", "item list_categories 1", "item list_items 1", "click done", "click logout");
        String screen = l.run("click admin", "click admin_update");
        // The refusal comes at admin_update itself, before any ok, with the update_tickets_pending
        // text.
        assertTrue(screen, screen.contains("message TextView \"" + l.pos.getString(R.string.update_tickets_pending)));
        assertFalse(saved().exists());
    }

    @Test
    public void updateWithServerDownIsLoggedAndAppGoesOn() throws Exception {
        // No server runs in this test, so the connection is refused and the logged message starts
        // with ConnectException.
        l.run("click admin", "click admin_update", "click ok");
        assertTrue(ShadowLog.getLogsForTag("POS-n-go").stream()
                .anyMatch(e -> e.msg.startsWith("Failed to update application: java.net.ConnectException")));
        assertFalse(saved().exists());
        // The failure closes neither the activity nor the admin menu.
        assertFalse(l.pos.isFinishing());
        assertTrue(l.run("click admin").contains("admin_update Button"));
    }
}
