package com.garveza.pos_n_go;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HostTest {
    Launch app = new Launch();

    static void tea(String name) {
        Launch.host.put("product", "2", "1002", name, "0.20", "2.00", "2", "1", "2");
    }

    static void message(String text) {
        String[] terminal = Launch.host.rows("terminal").get(0);
        terminal[1] = text;
        Launch.host.put("terminal", terminal);
    }

    String product(int id) {
        app.pos.db.product.id = id;
        app.pos.db.selectProductWhereId();
        return app.pos.db.product.name;
    }

    @Test
    public void registersWithTheCodeAndRefusesAWrongOne() throws Exception {
        app.start();
        String refused = app.run("click ok", "click admin", "type editRegistration 111111", "click ok");
        assertTrue(refused, refused.contains("Invalid registration code"));
        assertEquals(null, app.pos.preferences.getString("LOGIN", null));
        app.run("click ok", "click admin", "type editRegistration 482913", "click ok", "click ok");
        assertEquals("T1001", app.pos.preferences.getString("LOGIN", null));
        assertEquals("Demo Store", app.pos.preferences.getString("HEADER1", ""));
        assertEquals("Cheese by kg", product(6));
        assertTrue(app.run("item list_operators 0", "click 1", "click 2", "click 3", "click 4", "click ↵").contains("Anna Manager"));
    }

    @Test
    public void endOfDaySyncUploadsTheSalesAndDownloadsTheCatalog() throws Exception {
        app.start();
        app.register();
        app.run("item list_operators 0", "click 1", "click 2", "click 3", "click 4", "click ↵", "click invoice_new",
                "item list_categories 1", "item list_items 1", "click invoice_pay", "wait 1000", "item list_tenders 1", "click ok", "click ok", "click done");
        int tickets = Launch.host.rows("ticket").size();
        tea("Green tea");
        message("Your subscription ends in 5 days");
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
        app.pos.db.truncateProduct();
        String screen = app.run("click admin", "click download", "click ok");
        assertTrue(screen, screen.contains(app.pos.getString(R.string.download_ok)));
        assertEquals("Tea", product(2));
    }

    @Test
    public void deltaSyncOnStartAndOnMqttSync() throws Exception {
        app.start();
        app.register();
        tea("Green tea");
        app.start();
        assertEquals("Green tea", product(2));
        tea("White tea");
        MqttClient client = new MqttClient("tcp://na1.broker.example:60001", MqttClient.generateClientId(), null);
        client.connect();
        for (int i = 0; i < 50 && !product(2).equals("White tea"); i++) {
            if (i % 10 == 0) client.publish("T1001", "SYNC".getBytes(), 0, false);
            app.run("wait 100");
        }
        client.disconnect();
        assertEquals("White tea", product(2));
    }

    @Test
    public void networkStatusShowsTheServerReachableOrNot() throws Exception {
        app.start();
        app.register();
        app.run("click admin", "click admin_network", "wait 300");
        assertEquals(app.pos.getColor(R.color.posngo_button_text), ((TextView) app.top().findViewById(R.id.network_server)).getCurrentTextColor());
        app.pos.preferences.edit().putString("HOST", "127.0.0.1:1").commit();
        app.run("click ok", "click admin", "click admin_network", "wait 300");
        assertEquals(app.pos.getColor(R.color.posngo_caution), ((TextView) app.top().findViewById(R.id.network_server)).getCurrentTextColor());
    }

    @Test
    public void serverDownOrTooFewFieldsGiveTheErrors() throws Exception {
        app.start();
        app.pos.preferences.edit().putString("HOST", "127.0.0.1:1").commit();
        String screen = app.run("click ok", "click admin", "type editRegistration 482913", "click ok");
        assertTrue(screen, screen.contains(app.pos.getString(R.string.host_error_connect)));
        app.pos.preferences.edit().remove("HOST").commit();
        Launch.host.put("operator", "3");
        screen = app.run("click ok", "click admin", "type editRegistration 482913", "click ok");
        assertTrue(screen, screen.contains(app.pos.getString(R.string.host_error_invalid)));
    }
}
