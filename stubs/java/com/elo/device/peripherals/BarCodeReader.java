// Stand-in for the Elo device SDK: the built-in barcode reader. read() is the device reading a
// code; it reaches the registered callback while the reader is enabled.
package com.elo.device.peripherals;

public class BarCodeReader {
    public interface BarcodeReadCallback {
        void onBarcodeRead(byte[] bytes);
    }

    private boolean enabled;
    private BarcodeReadCallback callback;

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public void setBarcodeReadCallback(BarcodeReadCallback callback) {
        this.callback = callback;
    }

    public void read(byte[] bytes) {
        if (enabled && callback != null) {
            callback.onBarcodeRead(bytes);
        }
    }
}
