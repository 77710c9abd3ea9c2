/*
 * Hands the text to the peripheral library's printer singleton and ignores the address. print and
 * drawer always return 0, so no failure reaches the caller.
 */
package com.garveza.pos_n_go;

/**
 * The printer built into the Elo devices with the Elo API (pos.apiAdapter set), and their cash
 * drawer. It takes plain text.
 */
public class PrinterElo extends Printer {

    public PrinterElo(MainActivity pos) {
        super(pos);
    }

    @Override
    public int print(String address, String text, int flag) {
        if (text == null) return 0;
        com.elo.device.peripherals.Printer printer = com.elo.device.peripherals.Printer.getInstance();
        printer.print(text);
        if (flag != 0) printer.openCashDrawer();
        return 0;
    }

    @Override
    public int drawer(String address) {
        com.elo.device.peripherals.Printer.getInstance().openCashDrawer();
        return 0;
    }

    @Override
    public String bold(String line) {
        // Plain text, so bold adds no command bytes.
        return line;
    }
}
