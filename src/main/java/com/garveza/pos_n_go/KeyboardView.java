/*
 * Builds a 4 by 3 keypad of Buttons in code, with rows of equal height and keys of equal width,
 * and routes every press through onClick to the stored InputConnection. The bottom row holds C, 0,
 * backspace and enter, and setExtended shows exactly one of C and enter. With no connection set
 * every key is ignored.
 */
package com.garveza.pos_n_go;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.widget.Button;
import android.widget.LinearLayout;

/**
 * On-screen keypad. It types into the field whose InputConnection it was given; the fields are not
 * focusable, so this is their only input. Digits are committed at the cursor, the backspace key
 * deletes the selection or the character before the cursor, and the enter key sends the field
 * IME_ACTION_DONE, which the login and password listeners wait for. The extended keypad, used by
 * the prompts that have their own OK button, shows a clear key in place of enter.
 */
public class KeyboardView extends LinearLayout implements View.OnClickListener {

    private InputConnection inputConnection;
    private Button clear;
    private Button backspace;
    private Button enter;

    public KeyboardView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);

        LinearLayout row = null;
        // A new row starts at 1, 4 and 7 (i % 3 == 1), giving the rows 1 2 3, 4 5 6 and 7 8 9.
        for (int i = 1; i <= 9; i++) {
            if (i % 3 == 1) {
                row = addRow();
            }
            addKey(row, String.valueOf(i));
        }
        row = addRow();
        clear = addKey(row, "C");
        addKey(row, "0");
        backspace = addKey(row, "\u232B");
        enter = addKey(row, "\u21B5");
        // Starts as the standard keypad, with enter shown and C hidden.
        setExtended(false);
    }

    private LinearLayout addRow() {
        LinearLayout row = new LinearLayout(getContext());
        row.setOrientation(HORIZONTAL);
        // Height 0 with weight 1 makes every row take an equal share of the height; addKey does
        // the same for the width of keys within a row.
        addView(row, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, 0, 1));
        return row;
    }

    private Button addKey(LinearLayout row, String text) {
        Button key = new Button(getContext());
        key.setText(text);
        key.setOnClickListener(this);
        row.addView(key, new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT, 1));
        return key;
    }

    public void setInputConnection(InputConnection inputConnection) {
        this.inputConnection = inputConnection;
    }

    /**
     * Keys do nothing afterwards, which leaves the field read-only.
     */
    public void clearInputConnection() {
        this.inputConnection = null;
    }

    public void setExtended(boolean extended) {
        clear.setVisibility(extended ? View.VISIBLE : View.GONE);
        enter.setVisibility(extended ? View.GONE : View.VISIBLE);
    }

    @Override
    public void onClick(View view) {
        // Without a connection every key, enter included, does nothing.
        if (inputConnection == null) {
            return;
        }
        if (view == enter) {
            inputConnection.performEditorAction(EditorInfo.IME_ACTION_DONE);
        } else if (view == backspace) {
            // With no selection one character before the cursor is deleted; otherwise committing
            // an empty string replaces the selected text.
            CharSequence selected = inputConnection.getSelectedText(0);
            if (TextUtils.isEmpty(selected)) {
                inputConnection.deleteSurroundingText(1, 0);
            } else {
                inputConnection.commitText("", 1);
            }
        } else if (view == clear) {
            // Selecting all and then committing an empty string empties the field in two calls.
            inputConnection.performContextMenuAction(android.R.id.selectAll);
            inputConnection.commitText("", 1);
        } else {
            // Any other key is a digit key, and its label is committed with the cursor placed
            // after it.
            inputConnection.commitText(((Button) view).getText(), 1);
        }
    }
}
