/*
 * Reads a keyboard-style USB barcode scanner in the background of an AsyncTask. doInBackground
 * opens the device, claims its first interface and polls its first endpoint until the task is
 * cancelled or the device is no longer attached. The key usage codes of each report are turned
 * into letters and digits and gathered into a code, which is posted to MainActivity.scanHandler on
 * Enter. Report size and key offset are read once from MainActivity fields at the start. When the
 * loop ends, the interface is released and the connection closed.
 */
package com.garveza.pos_n_go;

import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Message;

import java.util.Arrays;

//*****************************************************************************
// ScanUSB Class
//*****************************************************************************
/**
 * Reads the USB barcode scanner found by initScan. The scanner reports as a keyboard: each report
 * of deviceScanUSBReport bytes holds the modifier byte first and the usage codes of the pressed
 * keys from deviceScanUSBOffset on. Letters and digits make the code, Enter ends it and the code
 * goes to MainActivity.scanHandler. Runs until cancel.
 */
public class ScanUSB extends AsyncTask<String, String, Integer> {
    private MainActivity pos;
    private UsbDevice device;

    public ScanUSB(MainActivity pos, UsbDevice device) {
        this.pos = pos;
        this.device = device;
    }

    @Override
    protected Integer doInBackground(String... params) {
        UsbManager usbManager = (UsbManager) pos.getSystemService(Context.USB_SERVICE);
        UsbDeviceConnection connection = usbManager.openDevice(device);

        // No permission or the scanner is gone
        if (connection == null) {
            pos.syslog("Barcode scanner USB error: Failed to open device");
            return -1;
        }

        // force takes the interface from the system keyboard driver
        UsbInterface usbInterface = device.getInterface(0);
        UsbEndpoint endpoint = usbInterface.getEndpoint(0);
        connection.claimInterface(usbInterface, true);

        int offset = pos.deviceScanUSBOffset;
        // The one buffer is reused for every transfer, so bytes past length can be left over from
        // an earlier, longer report; the loops below read only up to length.
        byte[] report = new byte[pos.deviceScanUSBReport];
        // Starting empty means no key of the first report counts as held.
        byte[] last = new byte[0];
        String code = "";

        // The timeout lets cancel end the loop while no report comes
        while (!isCancelled()) {
            // Gives the byte count, or a negative value on timeout or error; the 500 ms limit
            // bounds each wait.
            int length = connection.bulkTransfer(endpoint, report, report.length, 500);
            // A negative length can be a plain timeout, so the device list decides: the loop stops
            // only when the device name is no longer attached.
            if (length < 0 && !usbManager.getDeviceList().containsKey(device.getDeviceName())) break;   /* unplugged */
            // Reports with nothing past the offset are skipped, and so are failed transfers while
            // the device is still attached.
            if (length <= offset) continue;

            boolean shift = (report[0] & 0x22) != 0;                   /* left or right shift */
            for (int i = offset; i < length; i++) {
                int key = report[i] & 0xFF;

                // A key still held from the last report is not typed again
                boolean held = false;
                // Checks the key against every key slot of the previous report. For example, a
                // report holding 0x1E after one that also held 0x1E adds nothing, so a held '1' is
                // typed once.
                for (int j = offset; j < last.length; j++) held |= (last[j] & 0xFF) == key;
                if (key == 0 || held) continue;

                // Enter posts whatever was gathered, which is an empty string when Enter comes
                // first.
                if (key == 0x28) {                                         /* enter */
                    post(code);
                    code = "";
                } else if (key >= 0x04 && key <= 0x1D) {                   /* a to z */
                    // With shift set, key 0x05 gives 'A' + 1 = 'B'; without shift it gives 'b'.
                    code = code + (char) ((shift ? 'A' : 'a') + key - 0x04);
                } else if (key >= 0x1E && key <= 0x26) {                   /* 1 to 9 */
                    // For example, 0x20 gives '1' + 2 = '3'. Keys outside these ranges, such as
                    // punctuation, fall through and are dropped.
                    code = code + (char) ('1' + key - 0x1E);
                } else if (key == 0x27) {                                  /* 0 */
                    code = code + '0';
                }
            }
            // Only the bytes actually received become the reference for the held-key check on the
            // next report.
            last = Arrays.copyOf(report, length);
        }

        // Reached after a cancel or an unplug; a failed open returned earlier without claiming
        // anything.
        connection.releaseInterface(usbInterface);
        connection.close();
        // 0 marks a normal end, against -1 for a failed open.
        return 0;
    }

    private void post(String code) {
        Message message = MainActivity.scanHandler.obtainMessage();
        Bundle bundle = new Bundle();
        bundle.putString("code", code);
        message.setData(bundle);
        MainActivity.scanHandler.sendMessage(message);
    }

    /**
     * cancel(true) also interrupts the worker thread, but the loop itself stops at its isCancelled
     * check, at most one 500 ms transfer later.
     */
    public void cancel() {
        cancel(true);
    }
}
