package com.garveza.pos_n_go;
import android.app.Activity;
import android.app.Dialog;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.os.RemoteException;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import co.belvino.api.model.OrderItem;
import co.belvino.os.services.v1.IBelvinoSecondScreenService;

import com.garveza.pos_n_go.apiadapter.ApiAdapter;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class MainActivity extends Activity {
    public Customer customer;
    public Db db;
    public String login;
    public boolean operator_logged_in;
    public int popup_height;
    public int popup_width;
    public MainActivity pos;
    public SharedPreferences preferences;
    public Restaurant restaurant;
    public Schedule schedule;
    public String serial;
    public ShopOrder shopOrder;
    public Trans trans;
    public Waitlist waitlist;
    public PayHelcim taskPayHelcim = null;
    public PayPivotal taskPayPivotal = null;
    public PaySpin taskPaySpin = null;
    public PaySoundPayments taskPaySoundPayments = null;
    public PayPAX taskPayPAX = null;
    public PayIngenico taskPayIngenico = null;
    public IBelvinoSecondScreenService serviceScreenBelvino = null;
    public boolean belvinoScreenShowing = false;
    public ApiAdapter apiAdapter = null;

    private class OnItemClickListenerInvoice implements AdapterView.OnItemClickListener {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

            view.setSelected(true);

            Db.Ticket _ticket = (Db.Ticket) parent.getItemAtPosition(position);

            // load the selected ticket
            db.ticket.id = _ticket.id;
            db.selectTicketWhereId();

            pos.syslog("Selected ticket " + db.ticket.id);

            showInvoiceDetails();
        }
    }

    public class OnClickListenerAdmin implements View.OnClickListener {

        @Override
        public void onClick(View v) {

            // With no login on record the device is not registered yet, so registration is offered
            // instead of admin functions.
            if (login == null)
                promptRegistration();
            else
                promptAdminFunctions();
        }
    }

    public void confirmSettle() {
        final Dialog dialog = new PosngoDialog(pos);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.prompt_question);

        TextView text = dialog.findViewById(R.id.confirm);
        text.setText(pos.getString(R.string.confirm_settle));

        final Button cancel = dialog.findViewById(R.id.cancel);
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();

                // Cancel skips settlement but still runs a host sync, passing paymode false so the
                // batch time is updated.
                new HostSync(pos, serial, login, null, false).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        });

        Button ok = dialog.findViewById(R.id.ok);
        ok.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dialog.dismiss();

                // perform settlement with the configured payment module
                String paymode = preferences.getString("CFG_PAY_MOD", "");

                if (paymode.equals("HLC")) {
                    taskPayHelcim = new PayHelcim(pos, "settle");
                    taskPayHelcim.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                }
                else if (paymode.equals("PVT")) {
                    taskPayPivotal = new PayPivotal(pos, "settle");
                    taskPayPivotal.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                }
                else if (paymode.equals("SPN")) {
                    taskPaySpin = new PaySpin(pos, "settle");
                    taskPaySpin.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                }
                else if (paymode.equals("SND")) {
                    taskPaySoundPayments = new PaySoundPayments(pos, "settle");
                    taskPaySoundPayments.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                }
                else if (paymode.equals("PAX")) {
                    taskPayPAX = new PayPAX(pos, "settle");
                    taskPayPAX.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                }
                else if (paymode.equals("ING")) {
                    taskPayIngenico = new PayIngenico(pos, "settle");
                    taskPayIngenico.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                }
                else {
                    new HostSync(pos, serial, login, null, false).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                }
            }
        });

        dialog.getWindow().setLayout(popup_width, popup_height);
        // The dialog is neither cancelable nor closed by an outside touch, so it can only end
        // through Cancel or OK, and both start a background task.
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }

    /**
     * A non-zero settlement code shows the module's message and stops there. The host sync runs
     * only after a successful settlement.
     */
    public void settleComplete(int code, final String message) {
        if (code != 0) {
            alert(message);
            return;
        }

        new HostSync(pos, serial, login, null, false).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    public void syncDone(int code, final String message, final String warning, boolean paymode) {
        pos.syslog("Host sync result: " + String.valueOf(code) + " " + message + ", " + warning);
        // Any non-zero code ends here without touching BATCH or resetting the transaction. -1 also
        // sets the network status, and every negative code adds the generic sync warning before
        // the host message.
        if (code != 0) {
            if (code == -1)
                pos.networkStatus(true);

            if (code < 0)
                alert(pos.getString(R.string.sync_warning));

            alert(message);

            return;
        }

        // update batch time
        if (paymode != true) {

            long time = new Date().getTime();

            SharedPreferences.Editor editor = pos.preferences.edit();
            editor.putLong("BATCH", time);
            editor.commit();
        }

        final Dialog dialog = new PosngoDialog(pos);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.prompt_message_scanner);

        TextView text = (TextView) dialog.findViewById(R.id.message);
        text.setText(message);

        TextView scanner_off = (TextView) dialog.findViewById(R.id.scanner_off);
        // The scanner toggle is offered only after a plain sync, only when an ApiAdapter exists,
        // and never on the two Elo models named here. The same rule hides the button further down.
        if (paymode == true || apiAdapter == null ||
                Build.MODEL.equals("Elo-PP-15") || Build.MODEL.equals("Elo-PP3-15"))
            scanner_off.setVisibility(View.GONE);

        Button scanner = (Button) dialog.findViewById(R.id.scanner);
        scanner.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The reader state is read and flipped on a worker thread so the ApiAdapter calls
                // do not block the UI thread.
                Thread thread = new Thread(new Runnable() {
                    public void run() {
                        if (apiAdapter.isBarCodeReaderEnabled()) {
                            syslog("Elo scanner disabled");
                            apiAdapter.setBarCodeReaderEnabled(false);
                        } else {
                            syslog("Elo scanner enabled");
                            apiAdapter.setBarCodeReaderEnabled(true);
                        }
                    }
                });

                // start in background
                thread.start();
            }
        });
        if (paymode == true || apiAdapter == null ||
                Build.MODEL.equals("Elo-PP-15") || Build.MODEL.equals("Elo-PP3-15"))
            scanner.setVisibility(View.GONE);

        Button ok = dialog.findViewById(R.id.ok);
        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();

                // The transaction is reset only after a successful sync, when the operator
                // confirms.
                trans.init();

                showMain();
            }
        });

        dialog.getWindow().setLayout(popup_width, popup_height);
        dialog.show();

        // The warning is shown only after the result dialog, so it appears on top of it; the text
        // "OK" means there is nothing to warn about.
        if (warning.equals("OK") != true) {
            alert(warning);
        }
    }

    public void showInvoices() {

        // tables configured: show tables unless in invoice screen mode
        if (!preferences.getString("CFG_GUI_TBL", "").equals("")) {

            if (preferences.getString("SCREEN_MODE", "").equals("I"))
                showOrders();
            else
                restaurant.showRestaurant();
        }
        else {
            showOrders();
        }
    }

    public void showOrders() {

        // stop scanning
        stopScan();

        // The mode is set before the layout is replaced so later handlers see invoice mode.
        trans.productMode = Trans.ProductMode.PRODUCT_MODE_INVOICE;

        // set GUI for invoices
        setContentView(R.layout.invoices);

        if (preferences.getBoolean("DEMO", false)) {
            TextView demo = (TextView) findViewById(R.id.demo);
            demo.setVisibility(View.VISIBLE);
        }
        TextView header = (TextView) findViewById(R.id.invoice_header);
        header.setText(db.operator.name);

        Button logout = (Button) findViewById(R.id.logout);
        logout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                operator_logged_in = false;
                showMain();
            }
        });
        // On a Belvino with CFG_GUI_LOG set to "F", logout is replaced by Home, which finishes the
        // activity instead of returning to operator login.
        if (Build.MODEL.contains("Belvino"))
            if (preferences.getString("CFG_GUI_LOG", "").equals("F")) {
                logout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        pos.finish();
                    }
                });
                logout.setText("Home");
            }

        Button admin = (Button) findViewById(R.id.admin);
        admin.setOnClickListener(new OnClickListenerAdmin());
        if (login == null)
            admin.setText(pos.getString(R.string.registration));
        else
            admin.setText(pos.getString(R.string.admin));
        // The admin button stays visible only on a Belvino with CFG_GUI_LOG set to "F", the same
        // case that turns logout into Home.
        if (Build.MODEL.contains("Belvino") == false ||
                (Build.MODEL.contains("Belvino") == true && preferences.getString("CFG_GUI_LOG", "").equals("F") == false))
            admin.setVisibility(View.GONE);

        Button schedule = (Button) findViewById(R.id.invoice_schedule);
        schedule.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MainActivity.this.schedule.showSchedule();
            }
        });
        if (!preferences.getString("CFG_GUI_SCH", "").equals("T"))
            schedule.setVisibility(View.GONE);

        Button waitlist = (Button) findViewById(R.id.invoice_waitlist);
        waitlist.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MainActivity.this.waitlist.showWaitlist();
            }
        });
        if (!preferences.getString("CFG_GUI_WTL", "").equals("T"))
            waitlist.setVisibility(View.GONE);

        Button fast_order = (Button) findViewById(R.id.invoice_fast_order);
        fast_order.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (trans.isDisabled()) {
                    confirmation(pos.getString(R.string.daily_batch_sync));
                    return;
                }

                // set invoice header and reference
                trans.newTicket(0, pos.getString(R.string.invoice_fast_order), "", "", "", "");
                pos.syslog("Customer new invoice " + db.ticket.customer_id + " " + db.ticket.customer_name);

                showFastOrder();

                promptOrderType(true);
            }
        });
        if (!preferences.getString("CFG_GUI_FAS", "").equals("T"))
            fast_order.setVisibility(View.GONE);

        Button new_ = (Button) findViewById(R.id.invoice_new);
        new_.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (trans.isOperatorAccess(Trans.OperatorAccess.OPERATOR_ACCESS_ORDER_NEW) == false) {
                    confirmation(pos.getString(R.string.operator_access_denied));
                    return;
                }

                // check preference for registered customer (or reference capture)
                String config = preferences.getString("CFG_GUI_CUS", "");

                // require registered customer for ordering
                if (config.equals("C") && !preferences.getString("CFG_GUI_CUP", "").equals("F")) {
                    trans.customerMode = Trans.CustomerMode.CUSTOMER_MODE_INVOICE_CREATE;
                    customer.promptCustomer();
                }
                else if (config.equals("R") && !preferences.getString("CFG_GUI_CUP", "").equals("F")) {

                    // capture customer reference
                    promptReferenceInvoice(true);
                }
                else {
                    // Only the direct path checks the batch-sync lock here; the reference path
                    // checks it in promptReferenceInvoice.
                    if (trans.isDisabled()) {
                        confirmation(pos.getString(R.string.daily_batch_sync));
                        return;
                    }

                    // set invoice header and reference
                    trans.newTicket(0, "", "", "", "", "");
                    pos.syslog("Customer new invoice " + db.ticket.customer_id + " " + db.ticket.customer_name);

                    showOrder();

                    promptOrderType(true);
                }
            }
        });

        Button inv_functions = (Button) findViewById(R.id.invoice_functions);
        inv_functions.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                promptInvoiceFunctions();
            }
        });

        // select menu products
        Button items = (Button) findViewById(R.id.invoice_items);
        items.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // return to fast order screen for fast orders
                if (db.ticket.customer_name.equals(pos.getString(R.string.invoice_fast_order)))
                    showFastOrder();
                else
                    showOrder();
            }
        });
        // Items, Pay, Print and Void stay hidden until a ticket is picked; showInvoiceDetails
        // makes them visible.
        items.setVisibility(View.INVISIBLE);

        Button pay = (Button) findViewById(R.id.invoice_pay);
        pay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showPayments();
            }
        });
        pay.setVisibility(View.INVISIBLE);

        Button print = (Button) findViewById(R.id.invoice_print);
        print.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Tax and total are recalculated first so the receipt matches the ticket's current
                // lines.
                trans.calculateTax();
                trans.calculateTotal();

                // print receipt in background
                new PrintReceipt(pos, 0, 1).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        });
        print.setVisibility(View.INVISIBLE);

        final Button invVoid = (Button) findViewById(R.id.invoice_void);
        invVoid.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (trans.isOperatorAccess(Trans.OperatorAccess.OPERATOR_ACCESS_ORDER_VOID) == false) {
                    confirmation(pos.getString(R.string.operator_access_denied));
                    return;
                }

                confirmVoid();
            }
        });
        invVoid.setVisibility(View.INVISIBLE);

        Button online = (Button) findViewById(R.id.invoice_online);
        online.setText(trans.shopCount + " " + pos.getString(R.string.shop_orders));
        online.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                shopOrder.showShopOrders();
            }
        });
        if (!preferences.getString("CFG_GUI_ONL", "").equals("T"))
            online.setVisibility(View.GONE);

        ListView list = (ListView) findViewById(R.id.list_invoices);
        List<Db.Ticket> _tickets = new ArrayList<Db.Ticket>();

        // Only open tickets (status 0) of the logged-in operator are listed.
        db.ticket.operator_id = db.operator.id;
        db.ticket.status = 0;
        if (db.selectTicketWhereOperatorIdAndStatus() == 0) {
            _tickets.add((Db.Ticket) db.ticket.clone());
            // Each row is cloned because db.ticket is the one buffer that selectTicketNext
            // refills; adding it directly would fill the list with the same object, all showing
            // the last ticket read.
            while (db.selectTicketNext() == 0)
                _tickets.add((Db.Ticket) db.ticket.clone());
        }
        ArrayAdapterInvoices adapter = new ArrayAdapterInvoices(pos, _tickets);
        list.setAdapter(adapter);
        list.setOnItemClickListener(new OnItemClickListenerInvoice());
        list.setOnItemLongClickListener(new OnItemLongClickListenerInvoice());

        // hide layout l1 on A920
        if (Build.MODEL.equals("A920")) {
            LinearLayout l1 = (LinearLayout) findViewById(R.id.l1);
            l1.setVisibility(View.GONE);
        }

        // Belvino second screen
        if (Build.MODEL.contains("Belvino")) {
            if (serviceScreenBelvino != null) {
                // The welcome screen is restored only if an order was shown on the Belvino screen,
                // and the flag is cleared so this happens once.
                if (belvinoScreenShowing) {
                    belvinoScreenShowing = false;
                    try {
                        serviceScreenBelvino.displayWelcome("", null, null);
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        if (apiAdapter != null) {
            // The customer display is dimmed and cleared on a worker thread to keep the ApiAdapter
            // calls off the UI thread.
            Thread thread = new Thread(new Runnable() {
                public void run() {
                    apiAdapter.cfdSetBacklight(false);
                    apiAdapter.cfdClear();
                }
            });

            // start in background
            thread.start();
        }
    }

    public void showInvoiceDetails() {

        // set GUI to display items
        Button items = (Button) findViewById(R.id.invoice_items);
        items.setVisibility(View.VISIBLE);

        Button pay = (Button) findViewById(R.id.invoice_pay);
        pay.setVisibility(View.VISIBLE);

        Button print = (Button) findViewById(R.id.invoice_print);
        print.setVisibility(View.VISIBLE);

        final Button invVoid = (Button) findViewById(R.id.invoice_void);
        // Void is shown unless CFG_GUI_VOD is exactly "F"; an unset value shows it.
        if (!preferences.getString("CFG_GUI_VOD", "").equals("F"))
            invVoid.setVisibility(View.VISIBLE);

        // display running balance
        trans.calculateSubtotal();
        TextView line = (TextView) findViewById(R.id.line1);
        line.setText(trans.totalUnits);

        TextView label = (TextView) findViewById(R.id.line1_label);
        label.setText(pos.getString(R.string.quantity));

        line = (TextView) findViewById(R.id.line2);
        line.setText(trans.totalSubtotal);

        label = (TextView) findViewById(R.id.line2_label);
        // With tax included the running figure is already the total, so the label changes to
        // match.
        if (trans.taxIncluded)
            label.setText(pos.getString(R.string.total));
        else
            label.setText(pos.getString(R.string.subtotal));

        showOrderDetails(false);

        // Belvino second screen
        if (Build.MODEL.contains("Belvino") && serviceScreenBelvino != null) {
            belvinoScreenShowing = true;
            List<OrderItem> items1 = new ArrayList<>();
            pos.db.ticketline.ticket_id = pos.db.ticket.id;
            // The first line comes from the WhereTicketId select and later lines from Next; a
            // return of 0 means a row was read.
            if (pos.db.selectTicketlineWhereTicketId() == 0) {

                // capture first ticket line
                OrderItem item = new OrderItem();
                item.setName(pos.db.ticketline.name);
                // Prices go to the Belvino screen as whole-number amounts from amountToInt, and
                // quantities as floats.
                item.setUnitPrice((long) trans.amountToInt(pos.db.ticketline.price));
                item.setQuantity((float)pos.db.ticketline.units);
                items1.add(item);

                while ((pos.db.selectTicketlineNext()) == 0) {

                    // capture each remaining ticket line
                    item = new OrderItem();
                    item.setName(pos.db.ticketline.name);
                    item.setUnitPrice((long) trans.amountToInt(pos.db.ticketline.price));
                    item.setQuantity((float)pos.db.ticketline.units);
                    items1.add(item);
                }
            }
            try {
                // The currency code defaults to USD when CFG_PAY_CUR is not set.
                serviceScreenBelvino.showItem(items1, trans.amountToInt(trans.totalSubtotal), preferences.getString("CFG_PAY_CUR", "USD"));
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    public void promptReference() {
        final Dialog dialog = new PosngoDialog(pos);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.prompt_reference);

        final EditText customer = (EditText) dialog.findViewById(R.id.editCustomer);
        customer.setText(db.ticket.customer_name);

        Button cancel = dialog.findViewById(R.id.cancel);
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        Button ok = dialog.findViewById(R.id.ok);
        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                dialog.dismiss();  // close dialog box

                // update customer name
                db.ticket.customer_name = customer.getText().toString();
                db.updateTicketWhereId();

                pos.syslog("Order reference " + db.ticket.customer_name);

                // change button label
                Button order_reference = (Button) findViewById(R.id.invoice_reference);
                // The reference button exists only in some layouts, so findViewById can return
                // null here.
                if (order_reference != null) {

                    if (db.ticket.customer_name.equals(""))
                        order_reference.setText(pos.getString(R.string.invoice_reference));
                    else
                        order_reference.setText(db.ticket.customer_name.split("\n")[0]);
                }
            }
        });

        dialog.getWindow().setLayout(pos.popup_width, pos.popup_height);
        dialog.show();
    }

    public void promptReferenceInvoice(final boolean invoice) {
        final Dialog dialog = new PosngoDialog(pos);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.prompt_reference);

        final EditText customer = (EditText) dialog.findViewById(R.id.editCustomer);
        // Only an edit pre-fills the current name; a new invoice starts with an empty reference.
        if (invoice != true)    // update invoice
            customer.setText(db.ticket.customer_name);

        Button cancel = dialog.findViewById(R.id.cancel);
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        Button ok = dialog.findViewById(R.id.ok);
        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                dialog.dismiss();  // close dialog box

                if (invoice == true) {

                    // No new ticket may be opened while the daily batch sync is due. The
                    // existing-invoice path below skips this check.
                    if (trans.isDisabled()) {
                        confirmation(pos.getString(R.string.daily_batch_sync));
                        return;
                    }

                    // set invoice header and reference
                    trans.newTicket(0, customer.getText().toString(), "", "", "", "");
                    pos.syslog("Customer new invoice " + db.ticket.customer_id + " " + db.ticket.customer_name);

                    showOrder();

                    promptOrderType(true);
                }
                else {

                    // update customer name
                    if (!customer.getText().toString().equals(db.ticket.customer_name)) {

                        // A free-text name no longer matches any registered customer, so the
                        // customer id is reset to 0. Nothing is written when the text is
                        // unchanged.
                        db.ticket.customer_id = 0;
                        db.ticket.customer_name = customer.getText().toString();
                        db.updateTicketWhereId();

                        pos.syslog("Customer update invoice " + db.ticket.customer_id + " " + db.ticket.customer_name);
                    }

                    showInvoices();
                }
            }
        });

        dialog.getWindow().setLayout(pos.popup_width, pos.popup_height);
        dialog.show();
    }

}
