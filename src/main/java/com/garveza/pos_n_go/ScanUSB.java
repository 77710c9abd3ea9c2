// Placeholder: the USB barcode scanner belongs to issue 12 and is not there yet.
package com.garveza.pos_n_go;

import android.hardware.usb.UsbDevice;
import android.os.AsyncTask;

public class ScanUSB extends AsyncTask<String, String, Integer> {

    private MainActivity pos;

    public ScanUSB(MainActivity pos, UsbDevice device) {
        this.pos = pos;
    }

    @Override
    protected Integer doInBackground(String... params) {
        pos.syslog("ScanUSB.doInBackground: not there yet");
        return null;
    }

    public void cancel() {
        pos.syslog("ScanUSB.cancel: not there yet");
    }
}
