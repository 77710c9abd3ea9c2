/*
 * Reads barcodes from a Bluetooth scanner on a background thread. run gets or opens a socket and
 * gathers characters into a code until a carriage return or line feed arrives. Each non-empty code
 * is posted to MainActivity.scanHandler as a "code" string in a message. The object owns the
 * socket only when it was built from a device; a socket passed in is left open. cancel only clears
 * the volatile flag, so the loop ends at its next check, within about 100 ms when idle.
 */
package com.garveza.pos_n_go;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.os.Bundle;
import android.os.Message;

import java.io.IOException;
import java.io.InputStream;
import java.util.UUID;

//*****************************************************************************
// ScanBT Class
//*****************************************************************************
/**
 * Reads the Bluetooth barcode scanner, which sends each code as a line of text over the serial
 * port profile. With CFG_HDW_BTS "T" it reads the socket that initScan keeps open (null when that
 * connect failed); otherwise it opens its own socket to the device and closes it when done. Each
 * code goes to MainActivity.scanHandler. Runs until cancel.
 */
public class ScanBT implements Runnable {
    private MainActivity pos;
    private BluetoothSocket socket;
    private BluetoothDevice device;
    /**
     * Volatile so that a cancel call from another thread is seen by the loop in run.
     */
    private volatile boolean running = true;

    public ScanBT(MainActivity pos, BluetoothSocket socket) {
        this.pos = pos;
        this.socket = socket;
    }

    /**
     * With a device, run opens and later closes its own insecure RFCOMM socket. device stays null
     * in the other constructor, which is how run and its finally tell the two cases apart.
     */
    public ScanBT(MainActivity pos, BluetoothDevice device) {
        this.pos = pos;
        this.device = device;
    }

    @Override
    public void run() {
        try {
            if (device != null) {
                socket = device.createInsecureRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"));
                // connect blocks until the link is up or throws IOException, which the catch below
                // logs.
                socket.connect();
            }
            // A null socket ends the thread with a log line instead of a NullPointerException
            // further down.
            if (socket == null) {
                pos.syslog("Barcode scanner BT error: No socket");
                return;
            }

            InputStream input = socket.getInputStream();
            String code = "";

            // The stream is only read when it has data, so cancel ends the loop without closing a
            // kept socket, and a later ScanBT on the same socket gets every code whole.
            while (running) {
                if (input.available() == 0) {
                    Thread.sleep(100);
                    continue;
                }
                // Bytes map one to one onto chars, and read does not wait here because available()
                // reported data. For example, "123\r\n" posts "123" once: the \n after \r meets an
                // empty code and is dropped.
                char c = (char) input.read();
                if (c == '\r' || c == '\n') {
                    if (code.length() > 0) post(code);
                    code = "";
                } else {
                    code = code + c;
                }
            }
        } catch (IOException | InterruptedException e) {
            pos.syslog("Barcode scanner BT error: " + e);
        } finally {
            // Closes only a socket this object opened itself, so a socket passed in stays open for
            // the next reader.
            if (device != null && socket != null) {
                try {
                    socket.close();
                } catch (IOException e) { }
            }
        }
    }

    /**
     * Each code travels in a fresh Bundle under the key "code". obtainMessage takes a Message from
     * the handler's pool, and the handler delivers it on its own looper's thread, not on this
     * reading thread.
     */
    private void post(String code) {
        Message message = MainActivity.scanHandler.obtainMessage();
        Bundle bundle = new Bundle();
        bundle.putString("code", code);
        message.setData(bundle);
        MainActivity.scanHandler.sendMessage(message);
    }

    /**
     * Closes no socket and does not wake a blocked connect; it only makes the loop stop at its
     * next check.
     */
    public void cancel() {
        running = false;
    }
}
