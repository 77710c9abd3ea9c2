// Placeholder: the Belvino built-in printer and drawer belong to issue 13 and are not there yet.
package com.garveza.pos_n_go;

public class PrinterBelvino extends Printer {

    private MainActivity pos;

    public PrinterBelvino(MainActivity pos) {
        super(pos);
        this.pos = pos;
    }

    @Override
    public int print(String address, String text, int flag) {
        pos.syslog("PrinterBelvino.print: not there yet");
        return -1;
    }

    @Override
    public int drawer(String address) {
        pos.syslog("PrinterBelvino.drawer: not there yet");
        return -1;
    }
}
