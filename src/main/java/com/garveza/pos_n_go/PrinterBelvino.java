/*
 * Overrides print and drawer to call the device's printing service instead of sending ESC/POS
 * bytes, and makes bold add no command codes.
 */
package com.garveza.pos_n_go;

import android.os.RemoteException;

/**
 * The printer built into a Belvino device, through its receipt printing service
 * (pos.servicePrintBelvino), and the first cash drawer the accessory service found (pos.drawers).
 * It takes plain text. -1 while the service or a drawer is not there, -2 when the call fails.
 */
public class PrinterBelvino extends Printer {

    public PrinterBelvino(MainActivity pos) {
        super(pos);
    }

    @Override
    public int print(String address, String text, int flag) {
        if (text == null) return 0;
        if (pos.servicePrintBelvino == null) return -1;
        try {
            pos.servicePrintBelvino.printText(text);
        } catch (RemoteException e) {
            pos.syslog("Belvino print error " + e.getMessage());
            return -2;
        }
        // The drawer opens only after the text has printed; a drawer failure then becomes print's
        // result, even though the slip is already out.
        if (flag != 0) return drawer(address);
        return 0;
    }

    @Override
    public int drawer(String address) {
        if (pos.servicePrintBelvino == null || pos.drawers == null) {
            pos.syslog("Belvino no cash drawer");
            return -1;
        }
        try {
            // Always the first drawer in pos.drawers; address is not used.
            pos.servicePrintBelvino.openCashDrawer(pos.drawers.get(0));
        } catch (RemoteException e) {
            pos.syslog("Belvino drawer error " + e.getMessage());
            return -2;
        }
        return 0;
    }

    @Override
    public String bold(String line) {
        // No command bytes, since printText takes the line as plain text.
        return line;
    }
}
