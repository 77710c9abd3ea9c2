/*
 * A Dialog tied to the activity: the constructor puts every instance on pos.dialogs, shown or not,
 * and a scan prompt hands its key events to the activity while pos.keyCodeScan is set.
 */
package com.garveza.pos_n_go;

import android.app.Dialog;
import android.view.KeyEvent;

/**
 * The app's dialog. Each one adds itself to pos.dialogs, so dismissDialogs (the idle logout and
 * the return to the main screen) closes whatever is still showing. That method also empties the
 * list.
 */
public class PosngoDialog extends Dialog {

    private MainActivity pos;
    private boolean scanKeys;

    public PosngoDialog(MainActivity pos) {
        this(pos, false);
    }

    /**
     * With scanKeys true (the scan prompt) key events go to the activity while it scans, so a
     * keyboard scanner's digits and Enter reach its scan buffer instead of this dialog's buttons.
     */
    public PosngoDialog(MainActivity pos, boolean scanKeys) {
        super(pos);
        this.pos = pos;
        this.scanKeys = scanKeys;
        pos.dialogs.add(this);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Back still closes the dialog.
        if (scanKeys && pos.keyCodeScan && event.getKeyCode() != KeyEvent.KEYCODE_BACK) {
            // The activity's own dispatch decides the return value, and this dialog's views never
            // get these events.
            return pos.dispatchKeyEvent(event);
        }
        return super.dispatchKeyEvent(event);
    }
}
