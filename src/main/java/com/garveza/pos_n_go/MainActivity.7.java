package com.garveza.pos_n_go;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.garveza.pos_n_go.apiadapter.ApiAdapter;
import java.util.ArrayList;
import java.util.List;

public class MainActivity
    extends Activity
{
    private class OnItemClickListenerScreenProducts implements AdapterView.OnItemClickListener
    {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id)
        {
            Db.ScreenProducts screenProducts = (Db.ScreenProducts) parent.getItemAtPosition(position);
            addProduct(screenProducts.id);
        }
    }

    public Dialog scaleDialog;
    public int popup_height;
    public int popup_width;
    public Scale taskScale = null;

    /**
     * Opens the scale prompt and starts reading in the background. The done button abandons the
     * reading and falls back to manual weight entry.
     */
    private void promptScale()
    {
        scaleDialog = new PosngoDialog(pos);
        scaleDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        scaleDialog.setContentView(R.layout.prompt_scale);

        Button cancel = scaleDialog.findViewById(R.id.done);
        cancel.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                dismissScale();
                promptWeight();
            }
        });

        scaleDialog.getWindow().setLayout(popup_width, popup_height);
        scaleDialog.show();

        // Set before any dismissScale call, which cancels it without a null check.
        taskScale = new Scale(pos, "read");
        taskScale.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private void dismissScale()
    {
        scaleDialog.dismiss();
        taskScale.cancel();
    }

    /**
     * Mode 0 means a weight was read. Any other mode closes the scale prompt and reopens manual
     * entry, and -1 also reports a network problem.
     */
    public void scaleWeight(int mode, String message, String weight)
    {
        dismissScale();
        if(mode != 0)
        {
            promptWeight();
            if(mode == -1) pos.networkStatus(true);
            alert(message);
            return;
        }
        ticketlineWeight(weight);

        /* refresh details view */
        showOrderDetails(true);
    }

    public void ticketlineWeight(String weight)
    {
        syslog("Weight: "+weight);
        // Keeps only digits, then strips leading zeros but leaves a lone "0", so "000" becomes "0"
        // and "0350" becomes "350".
        weight = weight.replaceAll("[^0-9]", "");                   /* remove everything but numbers */
        weight = weight.replaceFirst("^0+(?!$)", "");        /* remove leading zeros */

        // Six digits at most: a longer reading is ignored and leaves the ticket line unchanged.
        if(weight.length() > 6) return;                             /* max six digits */

        db.ticketlineAttribute.ticketline_id = db.ticketline.id;
        db.ticketlineAttribute.attribute = db.productAttribute.attribute;
        db.ticketlineAttribute.value = weight;
        db.insertTicketlineAttribute();

        /* scale mode: 1g, 10g, 100g or 1kg */
        int price = trans.amountToInt(db.ticketline.price);
        int value = Integer.parseInt(db.ticketlineAttribute.value);
        int newprice = 0;

        // Integer math truncates. For example, with price 1250 and a weight of 350 in 10g mode:
        // 1250*350/10 = 43750.
        switch(trans.scaleMode)
        {
            case SCALE_MODE_1G   : newprice = ((price*value)/1   );     break;
            case SCALE_MODE_10G  : newprice = ((price*value)/10  );     break;
            case SCALE_MODE_100G : newprice = ((price*value)/100 );     break;
            case SCALE_MODE_1KG  : newprice = ((price*value)/1000);     break;
            default              :                                      break;
        }

        db.ticketline.price = trans.intToAmount(newprice);
        db.updateTicketlinePriceWhereId();

        if(apiAdapter != null)
        {
            // Name and price are copied into finals before the thread starts, because
            // db.ticketline is a shared row that later queries overwrite.
            final String line1 = db.ticketline.name;
            final String line2 = db.ticketline.price;

            // Display calls run off the UI thread.
            new Thread(new Runnable()
            {
                public void run()
                {
                    apiAdapter.cfdSetBacklight(true);
                    apiAdapter.cfdClear();
                    apiAdapter.cfdSetLine(1, line1);
                    apiAdapter.cfdSetLine(2, line2);
                }
            }).start();
        }
    }

    public MainActivity pos;
    public Db db;
    public Barcode barcode;
    public Trans trans;
    public Inventory inventory;
    public ApiAdapter apiAdapter = null;
    public SharedPreferences preferences;

    private class OnItemClickListenerProductButtons implements AdapterView.OnItemClickListener
    {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id)
        {
            Db.Product product = (Db.Product) parent.getItemAtPosition(position);
            // "..." is the back entry. It returns to the category buttons rather than adding a
            // product.
            if(product.name.equals("..."))
            {
                showCategoryButtons();
                return;
            }
            addProduct(product.id);
        }
    }

    private class OnItemClickListenerCategoryButtons implements AdapterView.OnItemClickListener
    {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id)
        {
            view.setSelected(true);
            Db.Category category = (Db.Category) parent.getItemAtPosition(position);
            // "..." is the back entry added by the button lists. It returns to the top level.
            if(category.name.equals("..."))
            {
                showCategoryButtons();
                return;
            }

            db.category.id = category.id;
            // id_parent is set to the chosen id so the next query lists the children of this
            // category.
            db.category.id_parent = category.id;
            db.category.color = category.color;
            showItemButtons();
        }
    }

    private class OnItemClickListenerEdit implements AdapterView.OnItemClickListener
    {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id)
        {
            // Tapping a line reopens the screen that matches the ticket type: fast order or
            // regular order.
            if(db.ticket.customer_name.equals(pos.getString(R.string.invoice_fast_order)))
                showFastOrder();
            else
                showOrder();
        }
    }

    /**
     * Lists products by name only. -1 is passed as the resource because getView inflates its own
     * layout.
     */
    public class ArrayAdapterProduct extends ArrayAdapter<Db.Product>
    {
        private final Context context;
        private final List<Db.Product> list;

        public ArrayAdapterProduct(Context context, List<Db.Product> list)
        {
            super(context, -1, list);
            this.context = context;
            this.list = list;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            Db.Product prod = list.get(position);
            String name = prod.name;

            ViewHolderProduct holder;
            // Recycled rows reuse the holder stored in the tag instead of calling findViewById
            // again.
            if (convertView == null)
            {
                LayoutInflater inflater = (LayoutInflater) context
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = inflater.inflate(R.layout.list_selector, parent, false);
                holder = new ViewHolderProduct();
                holder.textName = convertView.findViewById(R.id.textName);

                convertView.setTag(holder);
            }
            else
            {
                holder = (ViewHolderProduct)convertView.getTag();
            }

            holder.textName.setText(name);

            return convertView;
        }
    }

    public void showOrderDetails(boolean highlightCurrentSeat)
    {
        List<Db.Ticketline> list = new ArrayList<>();
        TextView seatNumber = findViewById(R.id.seat_number);
        // Rows are filtered to the current seat only when seats are enabled ("T") and the caller
        // asks for highlighting. Otherwise every line of the ticket is listed, with seat reset to
        // 0.
        if(preferences.getString("CFG_GUI_SEA", "").equals("T") && highlightCurrentSeat)
        {
            if (seatNumber != null)
                seatNumber.setText(String.valueOf(trans.currentSeat) + "/" + String.valueOf(db.ticket.seats));
            pos.syslog("Current seat " + trans.currentSeat);
            db.ticketline.ticket_id = db.ticket.id;
            db.ticketline.seat = trans.currentSeat;
            if (db.selectTicketlineWhereTicketIdAndSeat() == 0)
            {
                // db.ticketline is a single cursor row that each select or next call overwrites,
                // so every row must be cloned before it is kept.
                list.add((Db.Ticketline)db.ticketline.clone());
                while(db.selectTicketlineNext() == 0)
                    list.add((Db.Ticketline) db.ticketline.clone());
            }
        }
        else
        {
            db.ticketline.ticket_id = db.ticket.id;
            db.ticketline.seat = 0;
            if (db.selectTicketlineWhereTicketId() == 0)
            {
                list.add((Db.Ticketline) db.ticketline.clone());
                while (db.selectTicketlineNext() == 0)
                    list.add((Db.Ticketline) db.ticketline.clone());
            }
        }

        ListView lv = findViewById(R.id.list_details);
        // Stop when the current layout has no details list. The totals below are then left
        // untouched too.
        if(lv == null) return;

        DetailAdapter adapter = new DetailAdapter(pos, list);
        lv.setAdapter(adapter);

        if(highlightCurrentSeat)
        {
            lv.setOnItemClickListener(new MainActivity.OnItemClickListenerDetail());
            // Scroll to the last line, which is normally the one just added.
            lv.setSelection(adapter.getCount() - 1);
        }
        else
            lv.setOnItemClickListener(new MainActivity.OnItemClickListenerEdit());

        /* need valid subtotal/tax/total */
        if (trans.productMode == Trans.ProductMode.PRODUCT_MODE_FAST_ORDER)
        {
            // Recalculated here so the labels below show current totals.
            trans.calculateTax();
            trans.calculateTotal();

            TextView textView;

            textView = findViewById(R.id.line1);
            textView.setText(trans.totalSubtotal);
            textView = findViewById(R.id.line1_label);
            textView.setText(pos.getString(R.string.subtotal));

            textView = findViewById(R.id.line2);
            textView.setText(trans.totalTax);
            textView = findViewById(R.id.line2_label);
            textView.setText(pos.getString(R.string.tax));

            textView = findViewById(R.id.line3);
            textView.setText(trans.totalTotal);
            textView = findViewById(R.id.line3_label);
            textView.setText(pos.getString(R.string.total));
        }
    }

    public void showCategoryButtons()
    {
        GridView gv = findViewById(R.id.grid);
        // The A920 gets two grid columns.
        if (Build.MODEL.equals("A920"))
            gv.setNumColumns(2);

        List<Db.Category> list = new ArrayList<>();
        // An id_parent of 0 selects the top-level categories.
        db.category.id_parent = 0;
        if(db.selectCategoryWhereIdParent() == 0)
        {
            list.add((Db.Category) db.category.clone());
            while (db.selectCategoryNext() == 0)
                list.add((Db.Category) db.category.clone());
        }

        gv.setAdapter(new ArrayAdapterCategoryButtons(pos, list));
        gv.setOnItemClickListener(new MainActivity.OnItemClickListenerCategoryButtons());
    }

    private void showItemButtons()
    {
        GridView gv = findViewById(R.id.grid);
        List<Db.Category> list = new ArrayList<>();
        // The first entry is a "..." back button, cloned from the selected category so it keeps
        // that category's id and color. Later selects overwrite db.category.name.
        db.category.name = "...";
        list.add((Db.Category) db.category.clone());
        if(db.selectCategoryWhereIdParent() == 0)
        {
            list.add((Db.Category) db.category.clone());
            while (db.selectCategoryNext() == 0)
                list.add((Db.Category) db.category.clone());
        }
        // A size of one means only the back entry is present and there are no subcategories, so go
        // straight to the products.
        if(list.size() == 1)
        {
            showProductButtons();
            return;
        }
        gv.setAdapter(new ArrayAdapterCategoryButtons(pos, list));
        gv.setOnItemClickListener(new MainActivity.OnItemClickListenerCategoryButtons());
    }

    private void showProductButtons()
    {
        GridView gv = findViewById(R.id.grid);
        List<Db.Product> list = new ArrayList<>();
        // The "..." back entry is cloned before category_id is set, so its values come from
        // whatever product was loaded last.
        db.product.name = "...";
        list.add((Db.Product) db.product.clone());
        db.product.category_id = db.category.id;
        if(db.selectProductWhereCategoryId() == 0)
        {
            list.add((Db.Product) db.product.clone());
            while (db.selectProductNext() == 0)
                list.add((Db.Product) db.product.clone());
        }
        gv.setAdapter(new ArrayAdapterProductButtons(pos, list));
        gv.setOnItemClickListener(new MainActivity.OnItemClickListenerProductButtons());
    }

    public void showFastOrder()
    {
        setContentView(R.layout.order_fast);
        trans.productMode = Trans.ProductMode.PRODUCT_MODE_FAST_ORDER;
        // Fast order always starts on seat 1.
        trans.currentSeat = 1;
        // With tax included, the subtotal and tax rows are hidden.
        if(trans.taxIncluded)
        {
            LinearLayout l1 = findViewById(R.id.l1);
            l1.setVisibility(View.GONE);
            LinearLayout l2 = findViewById(R.id.l2);
            l2.setVisibility(View.GONE);
        }
        Button done = findViewById(R.id.done);
        done.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                // With CFG_GUI_APO set to "T", done and pay first print the order, and the
                // separate order-print button is hidden further down.
                if(preferences.getString("CFG_GUI_APO", "").equals("T") )
                {
                    PrintOrder task = new PrintOrder(pos, 0, 1);
                    task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                }
                else
                    showInvoices();
            }
        });
        Button button = findViewById(R.id.switch_screen);
        button.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                showOrder();
            }
        });
        if(Build.MODEL.contains("Belvino")) button.setVisibility(View.GONE);
        if(Build.MODEL.equals("A920")) button.setVisibility(View.GONE);

        Button invoice_type = findViewById(R.id.invoice_type);
        // An empty options string shows the default order-type label.
        if(db.ticket.options.equals(""))
            invoice_type.setText(pos.getString(R.string.order_type));
        else
            invoice_type.setText(db.ticket.options);
        invoice_type.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                promptOrderType(false);
            }
        });
        // The order-type button is shown only when CFG_GUI_TYP is non-empty.
        if(preferences.getString("CFG_GUI_TYP", "").equals(""))
            invoice_type.setVisibility(View.GONE);

        if(Build.MODEL.contains("Belvino")) invoice_type.setVisibility(View.GONE);
        if(Build.MODEL.equals("A920")) button.setVisibility(View.GONE);

        Button invoice_pay = findViewById(R.id.invoice_pay);
        invoice_pay.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                if(preferences.getString("CFG_GUI_APO", "").equals("T") )
                {
                    PrintOrder task = new PrintOrder(pos, 0, 3);
                    task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                }
                else
                    showPayments();
            }
        });

        Button invoice_print = findViewById(R.id.invoice_print);
        invoice_print.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                PrintReceipt task = new PrintReceipt(pos, 0, 2);
                task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        });

        Button invoice_order = findViewById(R.id.invoice_order);
        invoice_order.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                PrintOrder task = new PrintOrder(pos, 0, 2);
                task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        });
        if(preferences.getString("CFG_GUI_APO", "").equals("T") ) invoice_order.setVisibility(View.GONE);

        GridView gv = findViewById(R.id.grid);
        if (Build.MODEL.equals("A920"))
            gv.setNumColumns(2);

        List<Db.ScreenProducts> list = new ArrayList<>();
        if(db.selectScreenProducts() == 0)
        {
            list.add((Db.ScreenProducts) db.screenProducts.clone());
            while (db.selectScreenProductsNext() == 0)
                list.add((Db.ScreenProducts) db.screenProducts.clone());
        }

        gv.setAdapter(new ArrayAdapterScreenProducts(pos, list));
        gv.setOnItemClickListener(new MainActivity.OnItemClickListenerScreenProducts());

        showOrderDetails(true);
    }

    public void promptCode()
    {
        final Dialog dialog = new PosngoDialog(pos);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.prompt_code);

        final EditText code = dialog.findViewById(R.id.editCode);
        // Not focusable, so the system keyboard stays closed. Input comes from the in-dialog
        // KeyboardView through this InputConnection.
        code.setTextIsSelectable(false);
        code.setFocusable(false);

        InputConnection ic = code.onCreateInputConnection(new EditorInfo());
        KeyboardView keyboard = dialog.findViewById(R.id.keyboard);
        keyboard.setInputConnection(ic);
        keyboard.setExtended(true);

        Button cancel = dialog.findViewById(R.id.cancel);
        cancel.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                dialog.dismiss();
            }
        });

        final Button ok = dialog.findViewById(R.id.ok);
        ok.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                pos.hideKeyboard(v);
                dialog.dismiss();

                // In inventory mode the raw code goes to the inventory without a product lookup.
                if(trans.scanMode == Trans.ScanMode.SCAN_MODE_INVENTORY)
                {
                    pos.inventory.codeDone(code.getText().toString());
                    return;
                }

                db.product.code = code.getText().toString();
                // An empty code does nothing.
                if(db.product.code.length() > 0)
                {
                    if(db.selectProductWhereCode() == 0)
                        addProduct(db.product.id);
                    else
                        confirmation(pos.getString(R.string.code_not_found));
                }
            }
        });

        code.setOnKeyListener(new View.OnKeyListener()
        {
            public boolean onKey(View v, int keyCode, KeyEvent event)
            {
                // ENTER is consumed on both down and up so no other handler gets it, but it acts
                // only on release, so one press clicks OK once.
                if(keyCode == KeyEvent.KEYCODE_ENTER)
                {
                    if(event.getAction() == KeyEvent.ACTION_UP) ok.performClick();
                    return true;
                }
                return false;
            }
        });

        dialog.getWindow().setLayout(popup_width, popup_height);
        // Only the cancel and OK buttons close this dialog.
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }

    public Dialog scanDialog;

    private void promptScan(String message, boolean scan)
    {
        // Kept in a field so that scanCode can close it when a code arrives.
        scanDialog = new PosngoDialog(pos, true);
        scanDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        scanDialog.setContentView(R.layout.prompt_scan);

        TextView scan_message = scanDialog.findViewById(R.id.scan);
        scan_message.setText(message);

        Button ok = scanDialog.findViewById(R.id.done);
        ok.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                // In serial mode, closing the scan prompt falls back to typing the serial by hand.
                dismissScan(scan);
                if(trans.scanMode == Trans.ScanMode.SCAN_MODE_SERIAL)
                    promptSerial();
            }
        });

        scanDialog.getWindow().setLayout(popup_width, popup_height);
        scanDialog.show();

        // The scanner is started only after the dialog is shown. dismissScan stops it only when
        // the same flag is passed.
        if(scan) startScan();
    }

    private void dismissScan(boolean scan)
    {
        scanDialog.dismiss();
        if(scan) stopScan();
    }

    public void scanCode(String code)
    {
        syslog("Scan code: "+code);
        // Only letters and digits are kept before matching.
        code = code.replaceAll("[^a-zA-Z0-9]", "");                 /* remove special characters */

        if(trans.scanMode == Trans.ScanMode.SCAN_MODE_CARD)
        {
            dismissScan(true);
            scanCard(code);
        }
        else if(trans.scanMode == Trans.ScanMode.SCAN_MODE_SERIAL)
        {
            // Serial mode closes the prompt without stopping the scanner. The code is stored as an
            // attribute of the current ticket line.
            dismissScan(false);

            db.ticketlineAttribute.ticketline_id = db.ticketline.id;
            db.ticketlineAttribute.attribute = db.productAttribute.attribute;
            db.ticketlineAttribute.value = code;
            db.insertTicketlineAttribute();

            /* refresh details view */
            showOrderDetails(true);
        }
        else if(trans.scanMode == Trans.ScanMode.SCAN_MODE_INVENTORY)
        {
            pos.inventory.codeDone(code);
        }
        else
        {
            // A barcode with an embedded value is handled entirely by Barcode.
            if (barcode.embeddedCode(code))
                return;

            // A product lookup happens only while the order screen, which has a code field, is
            // showing. Otherwise the scan is dropped.
            if(findViewById(R.id.code) != null)
            {
                db.product.code = code;
                if(db.product.code.length() > 0)
                {
                    if(db.selectProductWhereCode() == 0)
                        addProduct(db.product.id);
                    else
                        confirmation(pos.getString(R.string.code_not_found));
                }
            }
        }
    }

    public void promptDescription()
    {
        final Dialog dialog = new PosngoDialog(pos);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.prompt_description);

        final EditText description = dialog.findViewById(R.id.editDescription);

        Button cancel = dialog.findViewById(R.id.cancel);
        cancel.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                dialog.dismiss();
            }
        });

        final Button ok = dialog.findViewById(R.id.ok);
        ok.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                dialog.dismiss();
                promptProduct(description.getText().toString());
            }
        });

        description.setOnKeyListener(new View.OnKeyListener()
        {
            public boolean onKey(View v, int keyCode, KeyEvent event)
            {
                if(keyCode == KeyEvent.KEYCODE_ENTER)
                {
                    if(event.getAction() == KeyEvent.ACTION_UP) ok.performClick();
                    return true;
                }
                return false;
            }
        });

        dialog.getWindow().setLayout(popup_width, popup_height);
        dialog.show();
    }

    private void promptProduct(String name)
    {
        final Dialog dialog = new PosngoDialog(pos);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.prompt_product_list);

        Button cancel = dialog.findViewById(R.id.cancel);
        cancel.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                dialog.dismiss();
            }
        });

        ListView lv = dialog.findViewById(R.id.list_products);
        List<Db.Product> list = new ArrayList<>();

        db.product.name = name;
        // Name search. When nothing matches, the description prompt reopens with a message instead
        // of showing an empty list.
        if(db.selectProductWhereLikeName() == 0)
        {
            list.add((Db.Product) db.product.clone());
            while (db.selectProductNext() == 0)
                list.add((Db.Product) db.product.clone());

            lv.setAdapter(new ArrayAdapterProduct(pos, list));

            lv.setOnItemClickListener(new AdapterView.OnItemClickListener()
            {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id)
                {
                    dialog.dismiss();

                    Db.Product product = (Db.Product) parent.getItemAtPosition(position);
                    // In inventory mode the chosen product's code goes to the inventory instead of
                    // onto the ticket.
                    if(trans.scanMode == Trans.ScanMode.SCAN_MODE_INVENTORY)
                    {
                        pos.inventory.codeDone(product.code);
                        return;
                    }
                    addProduct(product.id);
                }
            });

            dialog.getWindow().setLayout(popup_width, popup_height);
            dialog.show();
        }
        else
        {
            promptDescription();
            message(pos.getString(R.string.description_not_found));
        }
    }

    /**
     * The minus button shows when units are negative or above the printed count, so already
     * printed units cannot be reduced. The check mark hides while 0 <= units < printed+10. For
     * example, with printed = 2, minus shows from 3 units and the check mark from 12 units, or for
     * any negative count.
     */
    private void validateQty(Button minus, Button checkMark)
    {
        /* 1) printed quantity */
        if(db.ticketline.units < 0 || db.ticketline.units > db.ticketline.printed)
            minus.setVisibility(View.VISIBLE);
        else
            minus.setVisibility(View.INVISIBLE);

        /* 2) amount protection */
        if(db.ticketline.units >= 0 && db.ticketline.units < db.ticketline.printed+10)
            checkMark.setVisibility(View.INVISIBLE);
        else
            checkMark.setVisibility(View.VISIBLE);
    }
}
