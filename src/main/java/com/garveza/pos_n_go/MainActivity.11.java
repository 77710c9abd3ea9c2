package com.garveza.pos_n_go;

import android.app.Activity;
import android.app.Dialog;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.os.RemoteException;
import android.util.TypedValue;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import co.belvino.os.services.v1.IBelvinoSecondScreenService;

import com.garveza.pos_n_go.apiadapter.ApiAdapter;
import java.util.Arrays;

/**
 * Main screen activity that holds the shared Db, Trans and feature helpers and builds the popup
 * dialogs. Every dialog is sized to popup_width by popup_height.
 */
public class MainActivity extends Activity {
    public Db db;
    public Trans trans;
    public Inventory inventory;
    public SalesOrder salesOrder;
    public Customer customer;
    public GroupPay groupPay;
    public ShopOrder shopOrder;
    public Restaurant restaurant;
    public MainActivity pos;
    public SharedPreferences preferences;
    public int popup_width;
    public int popup_height;
    public String serial;
    public String login;
    public IBelvinoSecondScreenService serviceScreenBelvino = null;
    public boolean belvinoScreenShowing = false;

    public ApiAdapter apiAdapter = null;

    /**
     * Offers to add the product with this code to the current ticket. It does nothing if a line
     * with the same code is already on the ticket, or if a non-empty code matches no product.
     */
    public void promptPayProduct(String code) {
        int found=0;

        // The Db select calls read their key from the shared record, so ticket_id must be set
        // before the query. A result of 0 means a row was loaded into db.ticketline.
        pos.db.ticketline.ticket_id=pos.db.ticket.id;
        if (pos.db.selectTicketlineWhereTicketId() == 0) {
            if (pos.db.ticketline.code.equals(code)) found=1;
            // The first row comes from the initial select and the rest from selectTicketlineNext,
            // so both rows need the same code test.
            while (pos.db.selectTicketlineNext() == 0) {
                if (pos.db.ticketline.code.equals(code)) found=1;
            }
        }

        // Stops a second line from being added for a code the ticket already holds.
        if(found==1) return;

        db.product.code = code;
        String description="";
        // With an empty code the product lookup is skipped and the dialog shows an empty
        // description.
        if(db.product.code.length()>0){
            // A non-zero result means no product matched the code, so no dialog is shown.
            if (db.selectProductWhereCode() != 0) return;
            description=db.product.name;
        }

        final Dialog dialog = new PosngoDialog(pos);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.prompt_pay_product);
        TextView nameTextView=dialog.findViewById(R.id.product);
        nameTextView.setText(description);
        Button cancelButton = ((Button) dialog.findViewById(R.id.cancel));
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                return;
            }
        });
        Button okButton = ((Button) dialog.findViewById(R.id.ok));
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();

                // Fast-order tickets are recognised by their customer name being the localized
                // fast-order label. That decides which order screen is shown before the product is
                // added.
                if(db.ticket.customer_name.equals(pos.getString(R.string.invoice_fast_order))) {
                    showFastOrder();
                } else {
                    showOrder();
                }

                addProduct(db.product.id);
                return;
            }
        });
        dialog.getWindow().setLayout(popup_width, popup_height);
        dialog.show();
    }

    /**
     * Lets the operator hold or release the ticket's unprinted parent lines. Each checkbox's view
     * id is the ticketline id, so the OK handler can reload the line it stands for.
     */
    private void promptHolds() {
        final Dialog dialog = new PosngoDialog(pos);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.prompt_holds);
        TextView name = ((TextView) dialog.findViewById(R.id.name));
        name.setText(pos.getString(R.string.select_item_holds));
        final LinearLayout checkboxes = ((LinearLayout) dialog.findViewById(R.id.checkboxes));

        db.ticketline.ticket_id = db.ticket.id;
        // The first matching line is handled here and the rest in the loop. A ticket with no
        // matching lines gives an empty list.
        if(db.selectTicketlineWhereTicketIdAndNotPrintedAndParent() == 0) {
            CheckBox holdCheckbox = new CheckBox(pos);
            holdCheckbox.setTextColor(getResources().getColor(R.color.posngo_button_border));
            holdCheckbox.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.posngo_font_text));
            holdCheckbox.setText(db.ticketline.name);
            holdCheckbox.setPadding(0,5,0,5);
            holdCheckbox.setId(db.ticketline.id);
            // Bit 0 of the ticketline state is the hold flag shown by the checkbox.
            if ((db.ticketline.state & 1) == 1) {
                holdCheckbox.setChecked(true);
            } else {
                holdCheckbox.setChecked(false);
            }
            checkboxes.addView(holdCheckbox);
            while (db.selectTicketlineNext() == 0) {
                CheckBox checkbox = new CheckBox(pos);
                checkbox.setTextColor(getResources().getColor(R.color.posngo_button_border));
                checkbox.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.posngo_font_text));
                checkbox.setText(db.ticketline.name);
                checkbox.setPadding(0,5,0,5);
                checkbox.setId(db.ticketline.id);
                if ((db.ticketline.state & 1) == 1) {
                    checkbox.setChecked(true);
                } else {
                    checkbox.setChecked(false);
                }
                checkboxes.addView(checkbox);
            }
        }

        Button cancelButton = ((Button) dialog.findViewById(R.id.cancel));
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        Button okButton = ((Button) dialog.findViewById(R.id.ok));
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int onHold=0;
                for(int i=0; i<checkboxes.getChildCount(); i++){
                    CheckBox holdCheckbox = (CheckBox) checkboxes.getChildAt(i);
                    // db.ticketline is one shared record that the list query left on its last row,
                    // so each line is reloaded by id before its state is changed.
                    db.ticketline.id = holdCheckbox.getId();
                    db.selectTicketlineWhereId();
                    if(holdCheckbox.isChecked()) {
                        onHold=1;
                        trans.setTicketlineStateIterative(1);
                    } else {
                        trans.clearTicketlineStateIterative(1);
                    }
                    showOrderDetails(true);
                }
                // The ticket's bit 0 is set if at least one line is held and cleared when none
                // are. Both branches write the new state back to the database.
                if(onHold!=0) {
                    db.ticket.state = db.ticket.state | 1;
                    db.updateTicketStateWhereTicketId(db.ticket.id, db.ticket.state);
                } else {
                    db.ticket.state = db.ticket.state & ~1;
                    db.updateTicketStateWhereTicketId(db.ticket.id, db.ticket.state);
                }
                dialog.dismiss();
            }
        });
        dialog.getWindow().setLayout(popup_width, popup_height);
        dialog.show();
    }

    /**
     * The screen code is passed to PrintOrder unchanged. When CFG_GUI_APO is "T", the order
     * printer (mode 0) is used straight away and no dialog is shown.
     */
    public void promptPrintOrder(final int screen) {

        if(preferences.getString("CFG_GUI_APO", "").equals("T")) {

            PrintOrder printOrder = new PrintOrder(pos, 0, screen);
            printOrder.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

        } else {

            final Dialog dialog = new PosngoDialog(pos);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(R.layout.prompt_print_order);
            Button done = ((Button) dialog.findViewById(R.id.done));
            done.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                    printOrderDone(screen);
                }
            });
            Button order_printer = ((Button) dialog.findViewById(R.id.order_printer));
            order_printer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();

                    PrintOrder printOrder = new PrintOrder(pos, 0, screen);
                    printOrder.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                }
            });
            Button receipt_printer = ((Button) dialog.findViewById(R.id.receipt_printer));
            receipt_printer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();

                    PrintOrder printOrder = new PrintOrder(pos, 1, screen);
                    printOrder.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                }
            });
            dialog.getWindow().setLayout(popup_width, popup_height);
            // The dialog can't be cancelled or closed by touching outside, so the operator must
            // pick one of its buttons.
            dialog.setCancelable(false);
            dialog.setCanceledOnTouchOutside(false);
            dialog.show();
        }
    }

    /**
     * Action codes: 0 stays on the current screen, 1 goes to invoices, 2 to fast order, 3 to
     * payments. Any other value does nothing.
     */
    public void printOrderDone(int action) {
        switch(action) {
            case 0:
                break;
            case 1:
                showInvoices();
                break;
            case 2:
                showFastOrder();
                break;
            case 3:
                showPayments();
                break;
        }
    }

    public void printShopOrderDone(int action) {
        if(action == 1) shopOrder.printShopOrderDone();
    }

    /**
     * After payment, this may open the drawer and show the change due, then offers the receipt
     * options.
     */
    private void promptPrintReceipt() {
        // CFG_TND_OPN is a comma-separated list of payment names that open the drawer. An empty
        // setting is skipped by the check below, so splitting "" to [""] never matches a payment.
        String[] openPayments=pos.preferences.getString("CFG_TND_OPN", "").split(",");
        boolean cashDrawer=false;
        if(!pos.preferences.getString("CFG_TND_OPN", "").equals("")) {
            db.payment.ticket_id=db.ticket.id;
            if(db.selectPaymentWhereTicketId() == 0){
                // One matching payment on the ticket is enough. The drawer is opened once
                // (PrintReceipt mode 2), however many payments match.
                if(Arrays.asList(openPayments).contains(db.payment.name)) cashDrawer=true;
                while(db.selectPaymentNext()==0){
                    if(Arrays.asList(openPayments).contains(db.payment.name)) cashDrawer=true;
                }
            }
            if(cashDrawer) {
                PrintReceipt printCashDrawer=new PrintReceipt(pos, 2, 0);
                printCashDrawer.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        }

        // Display Change Amount
        if(apiAdapter!=null) {
            final String line1 = pos.getString(R.string.change);
            final String line2 = trans.totalChange;
            // The customer display calls run on a separate thread so they stay off the UI thread.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    apiAdapter.cfdSetBacklight(true);
                    apiAdapter.cfdClear();
                    apiAdapter.cfdSetLine(1, line1);
                    apiAdapter.cfdSetLine(2, line2);
                }
            }).start();
        }

        final Dialog dialog = new PosngoDialog(pos);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        dialog.setContentView(R.layout.prompt_print);
        TextView name = ((TextView) dialog.findViewById(R.id.change));
        name.setText(pos.getString(R.string.change_amount) + " " + trans.totalChange);
        // On Belvino devices the change amount is not shown in this dialog.
        if (android.os.Build.MODEL.contains("Belvino")) name.setVisibility(View.GONE);
        Button done = ((Button) dialog.findViewById(R.id.done));
        done.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();

                showInvoices();
                return;
            }
        });
        Button print = ((Button) dialog.findViewById(R.id.invoice_print));
        print.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                PrintReceipt printReceipt=new PrintReceipt(pos, 0, 1);
                printReceipt.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        });
        Button cash_drawer = ((Button) dialog.findViewById(R.id.cash_drawer));
        cash_drawer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                PrintReceipt printCashDrawer=new PrintReceipt(pos, 2, 1);
                printCashDrawer.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        });
        // When the drawer opens automatically from CFG_TND_OPN, the manual drawer buttons are
        // hidden. They are also hidden on Belvino devices.
        if(!pos.preferences.getString("CFG_TND_OPN", "").equals("")) cash_drawer.setVisibility(View.GONE);
        if (android.os.Build.MODEL.contains("Belvino")) cash_drawer.setVisibility(View.GONE);

        Button print_drawer = ((Button) dialog.findViewById(R.id.print_drawer));
        print_drawer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                PrintReceipt printDrawer=new PrintReceipt(pos, 1, 1);
                printDrawer.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        });
        if(!pos.preferences.getString("CFG_TND_OPN", "").equals("")) print_drawer.setVisibility(View.GONE);
        if (android.os.Build.MODEL.contains("Belvino")) print_drawer.setVisibility(View.GONE);

        Button text_receipt = ((Button) dialog.findViewById(R.id.text_receipt));
        text_receipt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                promptTextReceipt();
            }
        });
        // CFG_PRT_SMS "F" always hides the button. "C" hides it only when no customer is attached
        // (customer_id 0). Any other value shows it. CFG_PRT_EML below follows the same rule.
        if(preferences.getString("CFG_PRT_SMS", "").equals("F") || (preferences.getString("CFG_PRT_SMS", "").equals("C") && db.ticket.customer_id==0)) text_receipt.setVisibility(View.GONE);

        Button email_receipt = ((Button) dialog.findViewById(R.id.email_receipt));
        email_receipt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                promptEmailReceipt();
            }
        });
        if(preferences.getString("CFG_PRT_EML", "").equals("F") || (preferences.getString("CFG_PRT_EML", "").equals("C") && db.ticket.customer_id==0)) email_receipt.setVisibility(View.GONE);

        dialog.getWindow().setLayout(popup_width, popup_height);
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }

    /**
     * Same action codes as printOrderDone, plus 4, which opens the seat split prompt.
     */
    public void printReceiptDone(int action) {
        switch(action) {
            case 0:
                break;
            case 1:
                showInvoices();
                break;
            case 2:
                showFastOrder();
                break;
            case 3:
                showPayments();
                break;
            case 4:
                restaurant.promptSeatSplit(false, true);
                break;
        }
    }

    private void promptEmailReceipt() {
        final Dialog dialog = new PosngoDialog(pos);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.prompt_email_receipt);

        final EditText email = (EditText) dialog.findViewById(R.id.editDestination);
        // The address is prefilled only when a customer is attached and has a non-empty email.
        if(db.ticket.customer_id!=0 && db.ticket.customer_email!=null && !db.ticket.customer_email.equals("")) {
            email.setText(db.ticket.customer_email);
        }

        Button cancelButton = ((Button) dialog.findViewById(R.id.cancel));
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        Button okButton = ((Button) dialog.findViewById(R.id.ok));
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String destination = email.getText().toString();
                pos.hideKeyboard(v);
                dialog.dismiss();
                // An empty address closes the dialog without sending anything.
                if(destination.length()>0) {
                    HostReceipt hostReceipt = new HostReceipt(pos, pos.serial, pos.login, "email", destination, 2);
                    hostReceipt.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                }
            }
        });
        dialog.getWindow().setLayout(popup_width, popup_height);
        dialog.show();
    }

    private void promptTextReceipt() {
        final Dialog dialog = new PosngoDialog(pos);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.prompt_customer_phone);

        final EditText phone = (EditText) dialog.findViewById(R.id.phone);
        if(db.ticket.customer_id!=0 && db.ticket.customer_reference!=null && !db.ticket.customer_reference.equals("")) {
            phone.setText(db.ticket.customer_reference);
        }
        // The field takes no focus, so the system keyboard stays hidden. Input comes from the
        // dialog's KeyboardView, which writes through the field's InputConnection.
        phone.setTextIsSelectable(false);
        phone.setFocusable(false);

        InputConnection inputConnection= phone.onCreateInputConnection(new EditorInfo());
        final KeyboardView view = (KeyboardView) dialog.findViewById(R.id.keyboard);
        view.setInputConnection(inputConnection);
        view.setExtended(true);

        Button cancelButton = ((Button) dialog.findViewById(R.id.cancel));
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        Button okButton = ((Button) dialog.findViewById(R.id.ok));
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String destination = phone.getText().toString();
                // CFG_GUI_CID is the required number length, and 0 (also the default) turns the
                // check off. For example, with "10", the entry "5551234" (7 characters) is
                // rejected. A non-numeric setting makes parseInt throw.
                int customerLength=Integer.parseInt(pos.preferences.getString("CFG_GUI_CID", "0"));
                if(customerLength!=0 && destination.length()>0 && destination.length()!=customerLength) {
                    pos.confirmation(pos.getString(R.string.customer_id_length_error));
                    // Returns before dismiss, so the dialog stays open for a correction.
                    return;
                }
                dialog.dismiss();
                if(destination.length()>0) {
                    HostReceipt hostReceipt = new HostReceipt(pos, pos.serial, pos.login, "sms", destination, 2);
                    hostReceipt.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                }
            }
        });
        dialog.getWindow().setLayout(popup_width, popup_height);
        dialog.show();
    }

    public void sendReceiptDone(int status, String error, int payment) {
        // For payment 1 the receipts prompt is reopened before the result message is shown.
        if (payment == 1) promptReceipts();
        if(status==0) {
            message(pos.getString(R.string.receipt_send_ok));
        } else {
            confirmation(error);
        }
    }

    /**
     * Back-office menu. Each action closes the menu first, then checks operator access where
     * needed.
     */
    public void promptInvoiceFunctions() {
        final Dialog dialog = new PosngoDialog(pos);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.prompt_invoice_functions);
        Button done = ((Button) dialog.findViewById(R.id.done));
        done.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        Button salesOrders = ((Button) dialog.findViewById(R.id.invoice_sales_orders));
        salesOrders.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                salesOrder.showSalesOrders();
            }
        });
        // Sales orders are shown only when CFG_GUI_SOR is "T", and the customer view only when
        // CFG_GUI_CUS is "C".
        if(!preferences.getString("CFG_GUI_SOR", "").equals("T")) salesOrders.setVisibility(View.GONE);
        Button customerView = ((Button) dialog.findViewById(R.id.invoice_customer));
        customerView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                trans.customerMode=Trans.CustomerMode.CUSTOMER_MODE_ADMIN;
                customer.promptCustomer();
            }
        });
        if(!preferences.getString("CFG_GUI_CUS", "").equals("C")) customerView.setVisibility(View.GONE);
        Button merge = ((Button) dialog.findViewById(R.id.invoice_merge));
        merge.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                if(!trans.isOperatorAccess(Trans.OperatorAccess.OPERATOR_ACCESS_ORDER_EDIT)) {
                    confirmation(pos.getString(R.string.operator_access_denied));
                    return;
                }

                promptInvoice(0, 3, pos.getString(R.string.select_invoice_from));
            }
        });
        Button group = ((Button) dialog.findViewById(R.id.invoice_group));
        group.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                if(!trans.isOperatorAccess(Trans.OperatorAccess.OPERATOR_ACCESS_ORDER_EDIT)) {
                    confirmation(pos.getString(R.string.operator_access_denied));
                    return;
                }
                groupPay.promptInvoices();
            }
        });
        if (android.os.Build.MODEL.contains("Belvino")) group.setVisibility(View.GONE);
        Button void_button = ((Button) dialog.findViewById(R.id.invoice_void));
        void_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                if(!trans.isOperatorAccess(Trans.OperatorAccess.OPERATOR_ACCESS_ORDER_VOID)) {
                    confirmation(pos.getString(R.string.operator_access_denied));
                    return;
                }
                promptInvoice(0, 9, null);
            }
        });
        // Void and the drawer buttons are hidden only by an explicit "F", so an unset value shows
        // them.
        if(preferences.getString("CFG_GUI_VOD", "").equals("F")) void_button.setVisibility(View.GONE);
        Button cash_drawer = ((Button) dialog.findViewById(R.id.cash_drawer));
        cash_drawer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                if(!trans.isOperatorAccess(Trans.OperatorAccess.OPERATOR_ACCESS_OPEN_DRAWER)) {
                    confirmation(pos.getString(R.string.operator_access_denied));
                    return;
                }
                PrintReceipt printReceipt=new PrintReceipt(pos, 2, 1);
                printReceipt.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        });
        if(preferences.getString("CFG_GUI_DRW", "").equals("F")) cash_drawer.setVisibility(View.GONE);
        Button receipts = ((Button) dialog.findViewById(R.id.invoice_receipts));
        receipts.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                promptReceipts();
            }
        });
        Button reports = ((Button) dialog.findViewById(R.id.reports));
        reports.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                promptReports();
            }
        });
        Button sync = ((Button) dialog.findViewById(R.id.sync));
        sync.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                // Demo mode blocks sync before the access check. Sync also refuses while any
                // ticket is still open.
                if(preferences.getBoolean("DEMO", false)) {
                    confirmation(pos.getString(R.string.demo_sync));
                    return;
                }
                if(!trans.isOperatorAccess(Trans.OperatorAccess.OPERATOR_ACCESS_END_OF_DAY)) {
                    confirmation(pos.getString(R.string.operator_access_denied));
                    return;
                }
                if(trans.isOpenTickets()) {
                    confirmation(pos.getString(R.string.sync_open_ticket));
                } else {
                    confirmSync();
                }
            }
        });
        Button clock = ((Button) dialog.findViewById(R.id.clock));
        clock.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                promptClock();
            }
        });
        Button inventoryMode = ((Button) dialog.findViewById(R.id.inventory));
        inventoryMode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                if(!trans.isOperatorAccess(Trans.OperatorAccess.OPERATOR_ACCESS_INVENTORY)) {
                    confirmation(pos.getString(R.string.operator_access_denied));
                    return;
                }
                // On Belvino devices the second screen is reset to its welcome view before inventory
                // mode starts. A RemoteException is only logged, and the switch to inventory goes
                // ahead.
                if(android.os.Build.MODEL.contains("Belvino")) {
                    if(serviceScreenBelvino != null && belvinoScreenShowing) {
                        belvinoScreenShowing=false;
                        try {
                            serviceScreenBelvino.displayWelcome("", null, null);
                        } catch (RemoteException e) {
                            e.printStackTrace();
                        }
                    }
                }
                inventory.showInventory();
                // The scan mode is set before startScan, so scans are taken as inventory input.
                trans.scanMode = Trans.ScanMode.SCAN_MODE_INVENTORY;
                startScan();
            }
        });
        dialog.getWindow().setLayout(popup_width, popup_height);
        dialog.show();
    }
}
