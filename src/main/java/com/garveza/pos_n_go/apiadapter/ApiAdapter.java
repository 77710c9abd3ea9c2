/*
 * Wraps an Elo DeviceManager so the app reaches the customer display and the barcode reader
 * through plain methods. Each call asks the manager for the peripheral again and forwards to it.
 * The package-private constructor limits creation to classes in this package, such as
 * ApiAdapterFactory. The single ActivityMonitor only logs the lifecycle events it is given.
 */
package com.garveza.pos_n_go.apiadapter;

import android.util.Log;

import com.elo.device.DeviceManager;
import com.elo.device.peripherals.BarCodeReader;

/**
 * The app's access to the Elo device: its customer display (cfd*) and its built-in barcode reader.
 */
public class ApiAdapter {
    private static final String TAG = "ApiAdapter";

    private final DeviceManager deviceManager;
    /**
     * One monitor per adapter, handed out by getActivityMonitor.
     */
    private final ActivityMonitor activityMonitor = new ActivityMonitor();

    ApiAdapter(DeviceManager deviceManager) {
        this.deviceManager = deviceManager;
    }

    public static class ActivityMonitor {
        // event is the MainActivity lifecycle step, "onStart" or "onStop"
        public void onActivityEvent(String event) {
            Log.d(TAG, "Activity event: " + event);
        }
    }

    public ActivityMonitor getActivityMonitor() {
        return activityMonitor;
    }

    public void cfdSetBacklight(boolean on) {
        deviceManager.getCfd().setBacklight(on);
    }

    public void cfdClear() {
        deviceManager.getCfd().clear();
    }

    // line is 1 or 2
    public void cfdSetLine(int line, String text) {
        deviceManager.getCfd().setLine(line, text);
    }

    public boolean isBarCodeReaderEnabled() {
        return deviceManager.getBarCodeReader().isEnabled();
    }

    public void setBarCodeReaderEnabled(boolean enabled) {
        deviceManager.getBarCodeReader().setEnabled(enabled);
    }

    /**
     * The callback is handed straight to the reader; this method does not change whether the
     * reader is enabled.
     */
    public void setBarCodeReaderCallback(BarCodeReader.BarcodeReadCallback callback) {
        deviceManager.getBarCodeReader().setBarcodeReadCallback(callback);
    }
}
