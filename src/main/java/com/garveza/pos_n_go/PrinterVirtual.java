/*
 * Shows the job text in pos.confirmation instead of printing, and returns 0 for the drawer without
 * doing anything.
 */
package com.garveza.pos_n_go;

/**
 * The VIRTUAL printer: no paper, the text is shown in a message on the screen. It has no drawer.
 */
public class PrinterVirtual extends Printer {

    public PrinterVirtual(MainActivity pos) {
        super(pos);
    }

    @Override
    public int print(String address, final String text, int flag) {
        if (text == null) return 0;
        // print is called from the background print task, so the message is posted to the UI
        // thread; 0 is returned before it shows.
        pos.runOnUiThread(new Runnable() {
            public void run() {
                pos.confirmation(text);
            }
        });
        return 0;
    }

    @Override
    public int drawer(String address) {
        return 0;
    }

    @Override
    public String bold(String line) {
        return line;
    }
}
