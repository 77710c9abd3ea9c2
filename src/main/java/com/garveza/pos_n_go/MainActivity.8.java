package com.garveza.pos_n_go;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.TextView;

public class MainActivity extends Activity {

    public MainActivity pos;

    public Db db;
    public Trans trans;
    public Inventory inventory;
    public Restaurant restaurant;

    public int popup_width;
    public int popup_height;

    public SharedPreferences preferences;

    private void showItemDetails() {

        final Dialog dialog = new PosngoDialog(pos);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.item_details);

        EditText price = dialog.findViewById(R.id.price);
        price.setText(db.ticketline.price);
        CurrencyTextWatcher currencyTextWatcher = new CurrencyTextWatcher();
        // Seeded with the current price so the watcher's first change is measured against the
        // stored value.
        currencyTextWatcher.lastAmount = db.ticketline.price;
        price.addTextChangedListener(currencyTextWatcher);
        // The field cannot take focus, so the system keyboard never opens. The only input is the
        // on-screen KeyboardView, through the connection made below.
        price.setTextIsSelectable(false);
        price.setFocusable(false);
        InputConnection inputConnection = price.onCreateInputConnection(new EditorInfo());
        KeyboardView keyboardView = dialog.findViewById(R.id.keyboard);
        keyboardView.setInputConnection(inputConnection);
        keyboardView.setExtended(true);
        // A zero price can always be typed. A nonzero price stays editable only if CFG_GUI_CHI is
        // not "F" and the operator has the item sell price right. Either check can cut the
        // keyboard off.
        if (db.ticketline.price.equals("0.00")) {
            if (preferences.getString("CFG_GUI_PRI", "").equals("F")) {}
        } else {
            if (preferences.getString("CFG_GUI_CHI", "").equals("F")) {
                keyboardView.clearInputConnection();
            }
            if (!trans.isOperatorAccess(Trans.OperatorAccess.OPERATOR_ACCESS_ITEM_SELL_PRICE)) {
                keyboardView.clearInputConnection();
            }
        }

        TextView qty = dialog.findViewById(R.id.qty);
        qty.setText(String.valueOf(db.ticketline.units));
        final Button qty_dec = dialog.findViewById(R.id.qty_dec);
        final Button qty_dec10 = dialog.findViewById(R.id.qty_dec10);
        final Button qty_inc = dialog.findViewById(R.id.qty_inc);
        final Button qty_inc10 = dialog.findViewById(R.id.qty_inc10);
        qty_dec.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pos.syslog("Quantity decremented");
                // Zero is skipped: from 1 the count goes straight to -1, so these buttons never
                // turn a nonzero count into 0. Negative counts are allowed.
                if (db.ticketline.units == 1) {
                    db.ticketline.units = -1;
                } else {
                    db.ticketline.units--;
                }
                TextView qty = dialog.findViewById(R.id.qty);
                qty.setText(String.valueOf(db.ticketline.units));
                validateQty(qty_dec, qty_dec10);
            }
        });
        qty_dec10.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pos.syslog("Quantity decremented 10");
                // Same zero skip in steps of ten: 10 goes to -10, while 5 goes to -5, since only
                // an exact 10 would land on 0.
                if (db.ticketline.units == 10) {
                    db.ticketline.units = -10;
                } else {
                    db.ticketline.units -= 10;
                }
                TextView qty = dialog.findViewById(R.id.qty);
                qty.setText(String.valueOf(db.ticketline.units));
                validateQty(qty_dec, qty_dec10);
            }
        });
        qty_inc.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pos.syslog("Quantity incremented");
                // Mirror of the decrement rule: -1 goes to 1, never 0.
                if (db.ticketline.units == -1) {
                    db.ticketline.units = 1;
                } else {
                    db.ticketline.units++;
                }
                TextView qty = dialog.findViewById(R.id.qty);
                qty.setText(String.valueOf(db.ticketline.units));
                validateQty(qty_dec, qty_dec10);
            }
        });
        qty_inc10.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pos.syslog("Quantity incremented 10");
                // -10 goes to 10, never 0. For example, -3 plus ten gives 7.
                if (db.ticketline.units == -10) {
                    db.ticketline.units = 10;
                } else {
                    db.ticketline.units += 10;
                }
                TextView qty = dialog.findViewById(R.id.qty);
                qty.setText(String.valueOf(db.ticketline.units));
                validateQty(qty_dec, qty_dec10);
            }
        });
        validateQty(qty_dec, qty_dec10);
        // The attribute lookup takes its key from this field, so it must be set before the select.
        db.productAttribute.product_id = db.ticketline.product_id;
        final int attribute = db.selectProductAttributeWhereProductId();
        // A return of 0 is treated as an attribute row being loaded (see the same test in
        // showModGroup). Products with an attribute row cannot have their quantity changed here.
        if (attribute == 0) {
            qty_dec.setVisibility(View.INVISIBLE);
            qty_dec10.setVisibility(View.INVISIBLE);
            qty_inc.setVisibility(View.INVISIBLE);
            qty_inc10.setVisibility(View.INVISIBLE);
        }

        final Button item_functions = dialog.findViewById(R.id.item_functions);
        item_functions.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With a ticket id of 0, only the note entry is offered. Discount, tax type and
                // seat entries need a nonzero ticket id.
                if (db.ticket.id == 0) {
                    Context wrapper = new ContextThemeWrapper(pos, R.style.popup_menu);
                    PopupMenu popupMenu = new PopupMenu(wrapper, item_functions);
                    popupMenu.getMenu().add(Menu.NONE, 1, 1, R.string.note);
                    popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                        @Override
                        public boolean onMenuItemClick(MenuItem menuItem) {
                            int id = menuItem.getItemId();
                            if (id == 1) {
                                pos.syslog("Note for ticketline " + db.ticketline.id);
                                promptNote();
                            }
                            return true;
                        }
                    });
                    popupMenu.show();
                } else {
                    Context wrapper = new ContextThemeWrapper(pos, R.style.popup_menu);
                    PopupMenu popupMenu = new PopupMenu(wrapper, item_functions);
                    popupMenu.getMenu().add(Menu.NONE, 1, 1, R.string.note);
                    popupMenu.getMenu().add(Menu.NONE, 2, 2, R.string.discount);
                    if (preferences.getString("CFG_GUI_CTT", "").equals("T")) {
                        popupMenu.getMenu().add(Menu.NONE, 3, 3, R.string.product_tax_type);
                    }
                    if (preferences.getString("CFG_GUI_SEA", "").equals("T")) {
                        popupMenu.getMenu().add(Menu.NONE, 4, 4, R.string.seat_move);
                        popupMenu.getMenu().add(Menu.NONE, 5, 5, R.string.seat_share);
                    }
                    popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                        @Override
                        public boolean onMenuItemClick(MenuItem menuItem) {
                            int id = menuItem.getItemId();
                            // The note choice leaves the details dialog open under the note
                            // prompt. Every other choice dismisses it.
                            if (id == 1) {
                                pos.syslog("Note for ticketline " + db.ticketline.id);
                                promptNote();
                            }
                            if (id == 2) {
                                pos.syslog("Discount for ticketline " + db.ticketline.id);
                                promptItemDiscount();
                                dialog.dismiss();
                            }
                            if (id == 3) {
                                pos.syslog("Tax for ticketline " + db.ticketline.id);
                                promptItemTaxType();
                                dialog.dismiss();
                            }
                            if (id == 4) {
                                pos.syslog("Seat for ticketline " + db.ticketline.id);
                                restaurant.promptSeatMove();
                                dialog.dismiss();
                            }
                            if (id == 5) {
                                pos.syslog("Seat for ticketline " + db.ticketline.id);
                                restaurant.promptSeatShare();
                                dialog.dismiss();
                            }
                            return true;
                        }
                    });
                    popupMenu.show();
                }
            }
        });

        final Button remove = dialog.findViewById(R.id.remove);
        remove.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                // Attribute 32: instant inventory product
                if (attribute == 0 && db.productAttribute.attribute == 32) {
                    trans.instantInventoryMode = Trans.InstantInventoryMode.INSTANT_INVENTORY_MODE_REMOVE;
                    inventory.instantInventory(db.ticketline.product_id, 1);
                } else {
                    trans.removeTicketlinesAndModsIterative();
                    showOrderDetails(true);
                }
            }
        });
        // Once a line has been printed it can no longer be removed from this dialog.
        if (db.ticketline.printed > 0) {
            remove.setVisibility(View.GONE);
        }

        Button cancel = dialog.findViewById(R.id.cancel);
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        final Button ok = dialog.findViewById(R.id.ok);
        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String lowPrice = "";
                EditText price = dialog.findViewById(R.id.price);
                String p = price.getText().toString();
                db.ticketline.price = pos.trans.validateAmount(p);
                // The product record is loaded by its id field, and this select overwrites
                // db.product with that product's row.
                db.product.id = db.ticketline.product_id;
                db.selectProductWhereId();
                // The warning applies only when the product has a positive buy price. A buy price
                // of 0 never warns. Prices are compared as integers from amountToInt, not as
                // strings.
                if (pos.trans.amountToInt(db.product.buy) > 0 &&
                    pos.trans.amountToInt(db.ticketline.price) < pos.trans.amountToInt(db.product.buy)) {
                    lowPrice = db.product.buy;
                }
                db.updateTicketlineWhereId();
                trans.updateTicketlineUnitsIterative();
                pos.syslog("Updated ticketline " + db.ticketline.id);
                showOrderDetails(true);
                dialog.dismiss();
                // The alert comes after the details dialog is dismissed and the order is redrawn,
                // so it is not hidden behind them.
                if (lowPrice.length() > 0) {
                    alert(pos.getString(R.string.below_product_buy) + " " + lowPrice);
                }
            }
        });

        price.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Enter is consumed on both key down and key up so the next handler never sees it.
                // OK fires only on key up, which keeps it to one click per press.
                if (keyCode == KeyEvent.KEYCODE_ENTER) {
                    if (event.getAction() == KeyEvent.ACTION_UP) {
                        ok.performClick();
                    }
                    return true;
                }
                return false;
            }
        });

        dialog.getWindow().setLayout(popup_width, popup_height);
        // Back and outside touches are ignored. The dialog closes only through cancel, OK or
        // remove.
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }

    /**
     * Edits db.ticketline.note in memory only. It is written when the caller saves the ticketline,
     * such as the item details OK.
     */
    public void promptNote() {

        final Dialog dialog = new PosngoDialog(pos);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.prompt_note);

        Button cancel = dialog.findViewById(R.id.cancel);
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });

        final EditText note = dialog.findViewById(R.id.editNote);
        note.setText(db.ticketline.note);
        note.requestFocus();

        Button ok = dialog.findViewById(R.id.ok);
        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                db.ticketline.note = note.getText().toString();
                hideKeyboard(view);
                dialog.dismiss();
            }
        });

        dialog.getWindow().setLayout(popup_width, popup_height);
        dialog.show();
    }

    /**
     * Attribute values 1, 2, 4, 8, 16 and 32 are handled. Any other value does nothing.
     */
    private void showAttribute() {
        syslog("Attribute: " + db.productAttribute.attribute);
        switch (db.productAttribute.attribute) {
            case 1:
                // Serial number
                if (preferences.getString("CFG_HDW_BCS", "").equals("T")) {
                    trans.scanMode = Trans.ScanMode.SCAN_MODE_SERIAL;
                    promptScan(pos.getString(R.string.scan_serial), false);
                } else {
                    promptSerial();
                }
                break;
            case 2:
            case 4:
            case 8:
            case 16:
                // Weighed product
                scaleMode();
                // Any nonempty CFG_HDW_SCL sends the weight to promptScale. An empty one asks for
                // the weight by hand.
                if (!preferences.getString("CFG_HDW_SCL", "").equals("")) {
                    promptScale();
                } else {
                    promptWeight();
                }
                break;
            case 32:
                // Instant inventory
                trans.instantInventoryMode = Trans.InstantInventoryMode.INSTANT_INVENTORY_MODE_ADD;
                inventory.instantInventory(pos.db.ticketline.product_id, -1);
                break;
        }
    }

    /**
     * Maps the weighed attribute to its unit: 2 is 1 g, 4 is 10 g, 8 is 100 g and 16 is 1 kg.
     * Other values leave trans.scaleMode unchanged.
     */
    public void scaleMode() {
        switch (db.productAttribute.attribute) {
            case 2:
                trans.scaleMode = Trans.ScaleMode.SCALE_MODE_1G;
                break;
            case 4:
                trans.scaleMode = Trans.ScaleMode.SCALE_MODE_10G;
                break;
            case 8:
                trans.scaleMode = Trans.ScaleMode.SCALE_MODE_100G;
                break;
            case 16:
                trans.scaleMode = Trans.ScaleMode.SCALE_MODE_1KG;
                break;
        }
    }

    public void promptSerial() {

        final Dialog dialog = new PosngoDialog(pos);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.prompt_serial);

        Button cancel = dialog.findViewById(R.id.cancel);
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });

        final EditText serial = dialog.findViewById(R.id.editSerial);
        serial.requestFocus();

        Button ok = dialog.findViewById(R.id.ok);
        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                db.ticketlineAttribute.ticketline_id = db.ticketline.id;
                db.ticketlineAttribute.attribute = db.productAttribute.attribute;
                db.ticketlineAttribute.value = serial.getText().toString();
                db.insertTicketlineAttribute();
                showOrderDetails(true);
            }
        });

        dialog.getWindow().setLayout(popup_width, popup_height);
        dialog.show();
    }

    public void promptWeight() {

        final Dialog dialog = new PosngoDialog(pos);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.prompt_weight);

        final EditText weight = dialog.findViewById(R.id.editWeight);
        weight.setTextIsSelectable(false);
        weight.setFocusable(false);
        InputConnection inputConnection = weight.onCreateInputConnection(new EditorInfo());
        KeyboardView keyboardView = dialog.findViewById(R.id.keyboard);
        keyboardView.setInputConnection(inputConnection);
        keyboardView.setExtended(true);

        Button cancel = dialog.findViewById(R.id.cancel);
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                // A weighed line cannot stay without a weight. Cancel removes it.
                trans.removeTicketlinesAndModsIterative();
                showOrderDetails(true);
            }
        });

        Button ok = dialog.findViewById(R.id.ok);
        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                // An empty weight removes the line, the same as cancel.
                if (weight.getText().length() > 0) {
                    ticketlineWeight(weight.getText().toString());
                } else {
                    trans.removeTicketlinesAndModsIterative();
                }
                showOrderDetails(true);
            }
        });

        dialog.getWindow().setLayout(popup_width, popup_height);
        dialog.show();
    }

    /**
     * ADD mode, started from showAttribute, drops the line when qty is nonzero. REMOVE mode,
     * started from the remove button, drops it only when qty is 0.
     */
    public void instantInventoryDone(int qty, String product_id) {
        if (trans.instantInventoryMode == Trans.InstantInventoryMode.INSTANT_INVENTORY_MODE_ADD) {
            if (qty != 0) {
                trans.removeTicketlinesAndModsIterative();
                showOrderDetails(true);
            }
        }

        if (trans.instantInventoryMode == Trans.InstantInventoryMode.INSTANT_INVENTORY_MODE_REMOVE) {
            if (qty == 0) {
                trans.removeTicketlinesAndModsIterative();
                showOrderDetails(true);
            }
        }
    }

    /**
     * Shows the modifier group at trans.modGroupListIndex, which must be inside modGroupList. Each
     * group either finishes itself or waits for OK, then moves to the next index. Recursion ends
     * after the last group.
     */
    private void showModGroup() {
        // An order of -1 marks an automatic group. All of its modifiers are added without asking.
        if (trans.modGroupList.get(trans.modGroupListIndex).order == -1) {
            pos.syslog("Automatic modifier group");
            db.mod.mod_group_id = trans.modGroupList.get(trans.modGroupListIndex).id;
            // A return of 0 means a modifier row is loaded into db.mod. selectModNext keeps
            // loading rows until it returns nonzero.
            if (db.selectModWhereModGroupId() == 0) {
                addModifierToTicket();
                while (db.selectModNext() == 0) {
                    addModifierToTicket();
                }
            }

            showOrderDetails(true);

            // The index is advanced before recursing, so each group is shown once.
            if (trans.modGroupListIndex + 1 < trans.modGroupList.size()) {
                trans.modGroupListIndex++;
                showModGroup();
            }
        } else {

            final Dialog dialog = new PosngoDialog(pos);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(R.layout.modifiers);

            TextView name = dialog.findViewById(R.id.name);
            name.setText(trans.modGroupList.get(trans.modGroupListIndex).name);

            TextView max = dialog.findViewById(R.id.max);
            // A max of 0 means no limit, so the limit line is hidden.
            if (trans.modGroupList.get(trans.modGroupListIndex).max != 0) {
                max.setText(pos.getString(R.string.max_modifiers) + trans.modGroupList.get(trans.modGroupListIndex).max);
            } else {
                max.setVisibility(View.GONE);
            }

            final LinearLayout layout = dialog.findViewById(R.id.checkboxes);
            db.mod.mod_group_id = trans.modGroupList.get(trans.modGroupListIndex).id;
            if (db.selectModWhereModGroupId() == 0) {
                CheckBox checkBox = new CheckBox(pos);
                checkBox.setTextColor(getResources().getColor(R.color.posngo_button_border));
                checkBox.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.posngo_font_text));
                checkBox.setText(db.mod.name);
                checkBox.setPadding(0, 5, 0, 5);
                // The checkbox id holds the modifier id. OK uses it to reload the modifier.
                checkBox.setId(db.mod.id);
                layout.addView(checkBox);
                while (db.selectModNext() == 0) {
                    CheckBox next = new CheckBox(pos);
                    next.setTextColor(getResources().getColor(R.color.posngo_button_border));
                    next.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.posngo_font_text));
                    next.setText(db.mod.name);
                    next.setPadding(0, 5, 0, 5);
                    next.setId(db.mod.id);
                    layout.addView(next);
                }
            }

            Button cancel = dialog.findViewById(R.id.cancel);
            cancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dialog.dismiss();
                    // Points db.ticketline back to the parent line so the removal starts there,
                    // not at whatever line it currently holds.
                    pos.db.ticketline.id = trans.modGroupTicketlineParent;
                    trans.removeTicketlinesAndModsIterative();
                    showOrderDetails(true);
                }
            });

            Button startOver = dialog.findViewById(R.id.start_over);
            startOver.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dialog.dismiss();
                    pos.db.ticketline.id = trans.modGroupTicketlineParent;
                    trans.removeTicketlinesAndModsIterative();
                    showOrderDetails(true);
                    // Start over removes the line and its modifiers, then adds the product again,
                    // which runs its modifier groups from the start.
                    addProduct(trans.modGroupProductParent);
                }
            });

            Button ok = dialog.findViewById(R.id.ok);
            ok.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dialog.dismiss();
                    if (trans.modGroupList.get(trans.modGroupListIndex).max != 0) {
                        int checked = 0;
                        for (int i = 0; i < layout.getChildCount(); i++) {
                            // The cast assumes the layout holds only the checkboxes added above.
                            CheckBox checkBox = (CheckBox) layout.getChildAt(i);
                            if (checkBox.isChecked()) {
                                checked++;
                            }
                        }
                        // Too many choices drops the whole parent line, not just the extra picks.
                        // For example, with max 2 and three boxes checked, the line is removed and
                        // the error is shown.
                        if (checked > trans.modGroupList.get(trans.modGroupListIndex).max) {
                            pos.db.ticketline.id = trans.modGroupTicketlineParent;
                            trans.removeTicketlinesAndModsIterative();
                            showOrderDetails(true);
                            confirmation(pos.getString(R.string.max_modifier_error));
                            return;
                        }
                    }
                    for (int i = 0; i < layout.getChildCount(); i++) {
                        CheckBox checkBox = (CheckBox) layout.getChildAt(i);
                        if (checkBox.isChecked()) {
                            db.mod.id = checkBox.getId();
                            // db.mod still holds the last row from the listing loop, so each
                            // checked modifier is reloaded by id before it is added.
                            db.selectModWhereId();
                            addModifierToTicket();
                        }
                    }

                    showOrderDetails(true);

                    // The next group opens only after this OK. Cancel and start over do not
                    // continue the chain.
                    if (trans.modGroupListIndex + 1 < trans.modGroupList.size()) {
                        trans.modGroupListIndex++;
                        showModGroup();
                    }
                }
            });

            dialog.getWindow().setLayout(popup_width, popup_height);
            dialog.show();
        }
    }
}
