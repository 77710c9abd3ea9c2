/*
 * Sends the text to the PaxPrinter singleton. address and flag are ignored, and print and drawer
 * both always return 0.
 */
package com.garveza.pos_n_go;

import stubs.PaxPrinter;

/**
 * The printer built into the PAX A920. It takes plain text. The A920 has no cash drawer, so
 * drawer does nothing.
 */
public class PrinterPAX extends Printer {

    public PrinterPAX(MainActivity pos) {
        super(pos);
    }

    @Override
    public int print(String address, String text, int flag) {
        if (text == null) return 0;
        PaxPrinter.getInstance().print(text);
        return 0;
    }

    @Override
    public int drawer(String address) {
        return 0;
    }

    @Override
    public String bold(String line) {
        // Plain text, so bold adds no command bytes.
        return line;
    }
}
