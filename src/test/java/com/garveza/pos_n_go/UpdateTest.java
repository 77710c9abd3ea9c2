package com.garveza.pos_n_go;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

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
    Launch l = new Launch();

    @Before
    public void registered() throws Exception {
        l.start();
        l.register();
    }

    void update() throws Exception {
        l.pos.findViewById(R.id.admin).performClick();
        l.settle();
        l.step("click admin_update");
    }

    File saved() {
        return new File(l.pos.getFilesDir(), "app.apk");
    }

    @Test
    public void updateDownloadsAndOpensInstaller() throws Exception {
        Path apk = Files.write(Files.createTempFile("app", ".apk"), new byte[] {'P', 'K', 3, 4, 42});
        UpdateServer server = UpdateServer.start(UpdateServer.PORT, apk);
        try {
            update();
            l.step("click ok");
        } finally {
            server.stop();
        }
        assertEquals(1, server.served());
        assertArrayEquals(Files.readAllBytes(apk), Files.readAllBytes(saved().toPath()));
        Intent intent = shadowOf(l.pos).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("application/vnd.android.package-archive", intent.getType());
        assertEquals("content://com.garveza.pos_n_go.provider/files/app.apk", intent.getData().toString());
        assertTrue((intent.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    }

    @Test
    public void updateRefusedWithPendingTickets() throws Exception {
        l.pos.db.insertTicket(0);
        update();
        assertEquals(l.pos.getString(R.string.update_tickets_pending),
                ((TextView) l.dialog().findViewById(R.id.message)).getText().toString());
        assertFalse(saved().exists());
    }

    @Test
    public void updateWithServerDownIsLoggedAndAppGoesOn() throws Exception {
        update();
        l.step("click ok");
        assertTrue(ShadowLog.getLogsForTag("POS-n-go").stream()
                .anyMatch(e -> e.msg.startsWith("Failed to update application: java.net.ConnectException")));
        assertFalse(saved().exists());
        assertFalse(l.pos.isFinishing());
        l.pos.findViewById(R.id.admin).performClick();
        l.settle();
        assertNotNull(l.dialog().findViewById(R.id.admin_update));
    }
}
