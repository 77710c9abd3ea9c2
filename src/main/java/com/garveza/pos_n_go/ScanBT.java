// Placeholder: the Bluetooth barcode scanner belongs to issue 12 and is not there yet.
package com.garveza.pos_n_go;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

public class ScanBT implements Runnable {

    private MainActivity pos;

    public ScanBT(MainActivity pos, BluetoothSocket socket) {
        this.pos = pos;
    }

    public ScanBT(MainActivity pos, BluetoothDevice device) {
        this.pos = pos;
    }

    @Override
    public void run() {
        pos.syslog("ScanBT.run: not there yet");
    }

    public void cancel() {
        pos.syslog("ScanBT.cancel: not there yet");
    }
}
