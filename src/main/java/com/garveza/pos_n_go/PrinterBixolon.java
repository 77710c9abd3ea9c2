/*
 * Adds nothing: the cut, the status check and every command come from PrinterEpson.
 */
package com.garveza.pos_n_go;

/**
 * Bixolon network printer. It takes the same ESC/POS commands and status request as Epson's.
 */
public class PrinterBixolon extends PrinterEpson {

    public PrinterBixolon(MainActivity pos) {
        super(pos);
    }
}
