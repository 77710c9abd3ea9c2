/*
 * Keeps PrinterStar's job bytes and replaces send: instead of using a socket, it finds a USB
 * printer interface, claims it and writes the job in bulk transfers.
 */
package com.garveza.pos_n_go;

import android.content.Context;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

/**
 * The Star raster printer built into the Elo PayPoint ("USB:"), reached through the USB host API:
 * the first printer-class interface with a bulk out endpoint gets the job.
 */
public class PrinterStarRasterUSB extends PrinterStarRaster {

    public PrinterStarRasterUSB(MainActivity pos) {
        super(pos);
    }

    @Override
    protected int send(String address, byte[] job) {
        // address is not used; the search covers every attached device, in the order getDeviceList
        // returns them.
        UsbManager manager = (UsbManager) pos.getSystemService(Context.USB_SERVICE);
        for (UsbDevice device : manager.getDeviceList().values()) {
            for (int i = 0; i < device.getInterfaceCount(); i++) {
                UsbInterface usbInterface = device.getInterface(i);
                if (usbInterface.getInterfaceClass() != UsbConstants.USB_CLASS_PRINTER) continue;
                for (int e = 0; e < usbInterface.getEndpointCount(); e++) {
                    UsbEndpoint endpoint = usbInterface.getEndpoint(e);
                    if (endpoint.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK && endpoint.getDirection() == UsbConstants.USB_DIR_OUT) {
                        // The first bulk out endpoint found decides the outcome: its result is
                        // returned, and no other interface or device is tried.
                        return send(manager.openDevice(device), usbInterface, endpoint, job);
                    }
                }
            }
        }
        pos.syslog("USB printer not found");
        return -1;
    }

    private int send(UsbDeviceConnection connection, UsbInterface usbInterface, UsbEndpoint endpoint, byte[] job) {
        // no connection without the user's permission for the device
        if (connection == null) return -1;
        try {
            // force true lets the claim take the interface from a kernel driver; a failed claim
            // returns -1.
            if (!connection.claimInterface(usbInterface, true)) return -1;
            // at most 16384 bytes per transfer
            for (int offset = 0; offset < job.length; offset += 16384) {
                if (connection.bulkTransfer(endpoint, job, offset, Math.min(16384, job.length - offset), 5000) < 0) return -2;
            }
            return 0;
        } finally {
            // Release and close run on every return, including after a failed claim.
            connection.releaseInterface(usbInterface);
            connection.close();
        }
    }
}
