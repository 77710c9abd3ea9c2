package com.garveza.pos_n_go;

/**
 * Star network printer in Star line mode.
 */
public class PrinterStar extends Printer {

    public PrinterStar(MainActivity pos) {
        super(pos);
    }

    @Override
    protected String boldOn() {
        // emphasized, double width
        return ESC + "E" + ESC + "W" + (char) 1;
    }

    @Override
    protected String boldOff() {
        return ESC + "W" + (char) 0 + ESC + "F";
    }

    @Override
    protected String cut() {
        // feed to the cutting position, then partial cut
        return "\n" + ESC + "d" + (char) 3;
    }

    @Override
    protected String pulse() {
        // BEL drives drawer port 1
        return "\u0007";
    }
}
