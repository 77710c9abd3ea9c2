/*
 * Runs as an AsyncTask so the blocking USB reads stay off the UI thread. doInBackground finds the
 * device by its configured id, then either requests permission or reads reports until one is
 * final. onPostExecute passes the outcome, with the weight field filled in the background, to
 * pos.scaleWeight.
 */
package com.garveza.pos_n_go;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.AsyncTask;

//*****************************************************************************
// Scale Class
//*****************************************************************************
/**
 * The USB scale named by CFG_HDW_SCL as its vendor and product id in hex, "VVVV:PPPP". It reports
 * as a HID point of sale scale: report id, status, unit, exponent and the weight in two bytes,
 * low byte first. Mode "init" asks for the USB permission; mode "read" waits for a steady weight
 * and hands it in grams to pos.scaleWeight, with 0 for a weight, -1 when the scale can not be
 * opened and 1 when it reports a fault. Runs until cancel.
 */
public class Scale extends AsyncTask<String, String, Integer> {
    private MainActivity pos;
    private String mode;
    private String weight = "";

    public Scale(MainActivity pos, String mode) {
        this.pos = pos;
        this.mode = mode;
    }

    @Override
    protected Integer doInBackground(String... params) {
        UsbManager usbManager = (UsbManager) pos.getSystemService(Context.USB_SERVICE);
        String scale = pos.preferences.getString("CFG_HDW_SCL", "");
        UsbDevice device = null;

        for (UsbDevice usbDevice : usbManager.getDeviceList().values()) {
            // Ids are formatted as four uppercase hex digits each and compared ignoring case:
            // vendor 0x1A2B and product 0xC4 give "1A2B:00C4". When several devices match, the
            // last one wins.
            if (String.format("%04X:%04X", usbDevice.getVendorId(), usbDevice.getProductId()).equalsIgnoreCase(scale))
                device = usbDevice;
        }
        if (device == null) {
            pos.syslog("Scale error: USB device " + scale + " not found");
            return -1;
        }

        // init returns 0 whether or not a request went out; the user's answer comes later, as the
        // SCALE_PERMISSION broadcast.
        if (mode.equals("init")) {
            if (!usbManager.hasPermission(device)) {
                Intent intent = new Intent("com.garveza.pos_n_go.SCALE_PERMISSION").setPackage(pos.getPackageName());
                usbManager.requestPermission(device, PendingIntent.getBroadcast(pos, 0, intent, PendingIntent.FLAG_IMMUTABLE));
            }
            return 0;
        }

        UsbDeviceConnection connection = usbManager.openDevice(device);
        if (connection == null) {
            pos.syslog("Scale error: Failed to open device");
            return -1;
        }
        UsbInterface usbInterface = device.getInterface(0);
        UsbEndpoint endpoint = usbInterface.getEndpoint(0);
        connection.claimInterface(usbInterface, true);

        byte[] report = new byte[6];
        int result = 0;

        // Status 2 (zero) and 3 (moving) wait for the item to settle, 4 is a steady weight and any
        // other status is a fault. The timeout lets cancel end the loop while no report comes.
        while (!isCancelled()) {
            // A read of fewer than 6 bytes, including the -1 of a 500 ms timeout, is skipped, and
            // the loop checks isCancelled again.
            if (connection.bulkTransfer(endpoint, report, report.length, 500) < 6) continue;
            if (report[1] == 2 || report[1] == 3) continue;
            if (report[1] != 4) {
                pos.syslog("Scale error: Status " + report[1]);
                result = 1;
                break;
            }

            // The weight bytes, low byte first, times ten to the signed exponent: 0x2C, 0x01 give
            // 300, and exponent -2 makes it 3.00. Unit 12 then gives 3 x 453.59237 = 1360.78,
            // rounded to 1361 g.
            double value = ((report[4] & 0xFF) + (report[5] & 0xFF) * 256) * Math.pow(10, report[3]);
            switch (report[2]) {
                case 2 : weight = String.valueOf(Math.round(value));              break;  /* g */
                case 3 : weight = String.valueOf(Math.round(value * 1000));       break;  /* kg */
                case 11: weight = String.valueOf(Math.round(value * 28.349523));  break;  /* oz */
                case 12: weight = String.valueOf(Math.round(value * 453.59237));  break;  /* lb */
                // An unknown unit counts as a fault: result 1, with weight still "".
                default: result = 1;                                              break;
            }
            // One steady reading ends the task, so each read run yields at most one weight.
            break;
        }

        connection.releaseInterface(usbInterface);
        connection.close();
        return result;
    }

    @Override
    protected void onPostExecute(Integer result) {
        if (mode.equals("init")) return;

        // -1 gets the connection message, while both 0 and 1 get the general error text, so the
        // receiver must tell them apart by result.
        if (result == -1)
            pos.scaleWeight(result, pos.getString(R.string.scale_error_connect), weight);
        else
            pos.scaleWeight(result, pos.getString(R.string.scale_error), weight);
    }

    public void cancel() {
        // true interrupts the thread, and the 500 ms transfer timeout bounds how long the loop
        // takes to see isCancelled. A cancelled AsyncTask calls onCancelled instead of
        // onPostExecute, so scaleWeight is not called.
        cancel(true);
    }
}
