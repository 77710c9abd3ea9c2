package com.garveza.pos_n_go;

/**
 * Epson network printer: ESC/POS, cut by feeding to the cutter, and a status check before each
 * job (DLE EOT 2, the offline cause), so an open cover or a paper end is reported.
 */
public class PrinterEpson extends Printer {

    public PrinterEpson(MainActivity pos) {
        super(pos);
    }

    @Override
    protected String cut() {
        // feed to the cutting position, then partial cut
        return GS + "V" + (char) 66 + (char) 0;
    }

    @Override
    protected String statusRequest() {
        return "\u0010\u0004\u0002";
    }

    @Override
    protected int status(int reply) {
        if ((reply & 0x04) != 0) return -10;
        if ((reply & 0x20) != 0) return -20;
        return 0;
    }
}
