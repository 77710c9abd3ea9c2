/*
 * Robolectric tests of the ApiAdapter picked by device model: adapterFor sets the model, then asks
 * ApiAdapterFactory for the adapter of the platform that DeviceManager reports. Calls go through
 * the adapter and are checked on DeviceManager's own customer display and bar code reader, so both
 * must be the same DeviceManager instance. A model the factory does not know gives null.
 */
package com.garveza.pos_n_go.apiadapter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.elo.device.DeviceManager;
import com.elo.device.peripherals.Cfd;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;

@RunWith(RobolectricTestRunner.class)
public class ApiAdapterTest {
    private ApiAdapter adapterFor(String model) {
        // The model is set before getPlatformInfo is called, so the platform handed to the factory
        // is read after the change.
        ShadowBuild.setModel(model);
        return ApiAdapterFactory.getInstance(RuntimeEnvironment.getApplication())
                .getApiAdapter(DeviceManager.getPlatformInfo().eloPlatform);
    }

    @Test
    public void customerDisplayShowsTheTwoLines() {
        ApiAdapter apiAdapter = adapterFor("Elo-PP3-15");
        apiAdapter.cfdSetLine(1, "old");
        apiAdapter.cfdSetBacklight(true);
        // Clearing after the backlight went on leaves it on, as the first assertion checks; the
        // first display line's old text is replaced by Change.
        apiAdapter.cfdClear();
        apiAdapter.cfdSetLine(1, "Change");
        apiAdapter.cfdSetLine(2, "1.50");
        Cfd cfd = DeviceManager.getInstance().getCfd();
        assertTrue(cfd.isBacklightOn());
        assertEquals("Change", cfd.getLine(1));
        assertEquals("1.50", cfd.getLine(2));
    }

    @Test
    public void readerToggleAndReadCode() {
        ApiAdapter apiAdapter = adapterFor("Elo-PP-15");
        List<String> codes = new ArrayList<>();
        // The callback gets the raw bytes of each code read and turns them into a string.
        apiAdapter.setBarCodeReaderCallback(bytes -> codes.add(new String(bytes)));
        apiAdapter.setBarCodeReaderEnabled(true);
        assertTrue(apiAdapter.isBarCodeReaderEnabled());
        // Feeds a read straight into the device's reader, as a scan would.
        DeviceManager.getInstance().getBarCodeReader().read("0123456789".getBytes());
        apiAdapter.setBarCodeReaderEnabled(false);
        assertFalse(apiAdapter.isBarCodeReaderEnabled());
        // Read while disabled, so 999 never reaches the callback and only the first code is
        // listed.
        DeviceManager.getInstance().getBarCodeReader().read("999".getBytes());
        assertEquals("[0123456789]", codes.toString());
    }

    @Test
    public void unknownModelHasNoAdapter() {
        assertNull(adapterFor("Generic tablet"));
    }
}
