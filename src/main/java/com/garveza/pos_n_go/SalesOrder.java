/*
 * Runs the sales order screens of the point-of-sale app: a list fetched from the host, a detail
 * screen for one order, and small dialogs for type, status, note, payments and delete
 * confirmation. A new or chosen order is copied into this object's fields, which the screen's
 * buttons and dialogs read and change, and each edit ends by rebuilding the detail screen from
 * those fields. Order lines and payments are kept as text records joined by GS, with fields joined
 * by TAB. They are unpacked into the local ticket tables under ticket id 0 so that the detail list
 * and order screen can show and change them, and saveTicketlines packs them back. Host requests
 * for listing, creating, updating, deleting and sending run as HostSalesOrder tasks on the thread
 * pool. orderListDone, sendSalesOrderDone and customerDone are the public entry points for their
 * results.
 */
package com.garveza.pos_n_go;

import android.app.Dialog;
import android.content.Context;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class SalesOrder {
    // Variables
    private MainActivity pos;                   // Main object
    private SalesOrder self;                    // Self object
    // Control
    private List<HostSalesOrder.SalesOrder> sales_order_list = null;    // List of sales orders
    /**
     * The Pay button clears this so that a list reply arriving after the order screen is shown is
     * stored but not drawn. showSalesOrders sets it again.
     */
    private boolean display_list = true;        // User wants to display list
    // Constants
    public final char GS = 0x1D;                // Group separator
    public final char TAB = 0x09;               // Tab
    // Database copies
    private int so_id;                          // Sales order id
    private int customer_id;                    // Customer id
    private String customer_name;               // Customer name
    private String customer_reference;          // Customer reference
    private String customer_email;              // Customer email
    private String timestamp;                   // Sales order date
    /**
     * Only value 1 has a name in getTypeName, and it is the only choice promptType offers.
     */
    private int type;                           // Sales order type
    /**
     * Values are 0 created, 1 invoiced, 2 quoted, 3 scheduled and 4 completed, as mapped by
     * getStatusName. Value 1 hides Add items, Pay and Delete and stops taps on the detail lines.
     */
    private int status;                         // Sales order status
    private String note;                        // Note
    /**
     * Packed order lines: records joined by GS, each record holding product id, units, price and
     * note joined by TAB.
     */
    private String ticketlines;                 // Ticketlines
    /**
     * Packed payments in the same GS and TAB layout, with name, amount, tip and reference per
     * record.
     */
    private String payments;                    // Payments

    // Constructor
    public SalesOrder(MainActivity pos) {
        this.self = this;
        this.pos = pos;
    }

    // End constructor

    // Get sales orders from host
    public void showSalesOrders() {
        // Set before drawing so that the list reply, when it arrives, is drawn over this screen.
        display_list = true;
        // Draws the screen at once with the list held from the last reply, if any, while the host
        // request runs.
        displaySalesOrders();
        new HostSalesOrder(pos,
                pos.serial, pos.login,
                "soget")
                .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    // Display list of sales orders
    public void displaySalesOrders() {
        // Replaces the whole activity content, so every listener below has to be bound again each
        // time this runs.
        pos.setContentView(R.layout.sales_orders);
        Button button_cancel = pos.findViewById(R.id.cancel);
        button_cancel.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                pos.showInvoices();
            }
        });

        Button button_newsalesorder = pos.findViewById(R.id.invoice_new);
        button_newsalesorder.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                salesOrderNew();
            }
        });

        // With no list yet, the list view stays empty and gets no click handler.
        if (sales_order_list != null) {
            ListView sorderlist = pos.findViewById(R.id.list_invoices);
            sorderlist.setAdapter(new ArrayAdapterOrders(pos, sales_order_list));

            sorderlist.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                    // Adapter items are the SalesOrder objects of the list, so the tapped one is
                    // handed straight to salesOrderEdit.
                    HostSalesOrder.SalesOrder sorder = (HostSalesOrder.SalesOrder) adapterView.getItemAtPosition(position);
                    salesOrderEdit(sorder);
                }
            });
        }
    }

    // Receive list of sales orders from host
    public void orderListDone(int error, String message, List<HostSalesOrder.SalesOrder> sales_order_list) {
        // A nonzero error keeps the old list and only shows the host's message.
        if (error == 0) {
            this.sales_order_list = sales_order_list;
            if (this.display_list)
                displaySalesOrders();
        } else
            pos.confirmation(message);
    }

    // Create a new sales order
    public void salesOrderNew() {
        pos.syslog("New sales order");
        // Stamps the new order with the current local time in yyyy-MM-dd HH:mm:ss form, which
        // showSalesOrder cuts to its first 16 characters for display.
        Calendar cal = Calendar.getInstance();
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String now = sdf.format(cal.getTime());
        // Set sales order fields
        so_id = 0;
        // -1 means no customer has been chosen yet; customerDone replaces it.
        customer_id = -1;
        customer_name = "";
        customer_reference = "";
        customer_email = "";
        timestamp = now;
        // A new order starts as type 1, the only named type, with status 0, created.
        type = 1;
        status = 0;
        note = "";
        // Empty strings unpack to no lines and no payments. Splitting "" yields one empty record
        // with one field, which the length-4 checks skip.
        ticketlines = "";
        payments = "";
        showSalesOrder();
    }

    // Edit a sales order
    public void salesOrderEdit(HostSalesOrder.SalesOrder sorder) {
        // Set sales order fields
        pos.syslog("Edit sales order");
        // Copies every field from the host record, so later edits change this object and not the
        // list entry. Nothing is sent until Done.
        so_id = sorder.so_id;
        customer_id = sorder.customer_id;
        customer_name = sorder.customer_name;
        customer_reference = sorder.customer_reference;
        customer_email = sorder.customer_email;
        timestamp = sorder.timestamp;
        type = sorder.type;
        status = sorder.status;
        note = sorder.note;
        ticketlines = sorder.ticketlines;
        payments = sorder.payments;
        // Draws the order first. That run reloads lines and payments under ticket id 0, which is
        // the ticket isTicketPayments(0) is asked about.
        showSalesOrder();

        // The payments dialog opens over the order screen only when that check returns true.
        if (pos.trans.isTicketPayments(0))
            showPayments();
    }
    // End edit a sales order

    // Show sales order
    private void showSalesOrder() {
        // Rebuilds the detail screen from the fields. Every edit dialog calls back here, so all
        // view state below is derived fresh on each call.
        pos.setContentView(R.layout.sales_order);

        // Done button
        Button so_done = pos.findViewById(R.id.done);
        so_done.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                HostSalesOrder hso;
                // A new order is created and one with an id is updated. Only id, customer id,
                // timestamp, type, status, note and ticketlines are set on the request, so
                // customer name, reference, email and payments are not part of it.
                if (so_id == 0) {
                    hso = new HostSalesOrder(pos,
                            pos.serial, pos.login,
                            "socreate");
                } else {
                    hso = new HostSalesOrder(pos,
                            pos.serial, pos.login,
                            "soupdate");
                }
                hso.salesOrder.so_id = so_id;
                hso.salesOrder.customer_id = customer_id;
                hso.salesOrder.timestamp = timestamp;
                hso.salesOrder.type = type;
                hso.salesOrder.status = status;
                hso.salesOrder.note = note;
                hso.salesOrder.ticketlines = ticketlines;
                hso.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        });
        // Only new orders get the Create label; otherwise the layout's own text stays.
        if (so_id == 0) {
            so_done.setText(pos.getString(R.string.create));
        }

        // Add items button
        Button so_items = pos.findViewById(R.id.invoice_items);
        so_items.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Switches the order screen into sales order mode and points it at ticket 0, where
                // loadTicketlines placed this order's lines. The ticket's customer name and
                // options are cleared first.
                pos.trans.orderMode = Trans.OrderMode.ORDER_MODE_SALES_ORDER;
                pos.db.ticket.id = 0;
                pos.db.ticket.customer_name = "";
                pos.db.ticket.options = "";
                pos.showOrder();
            }
        });
        // Invoiced orders hide this button, so their lines can no longer be changed from here.
        if (status == 1) {
            so_items.setVisibility(View.INVISIBLE);
        }

        Button so_pay = pos.findViewById(R.id.so_pay);
        so_pay.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Is daily batch active?
                if (pos.trans.isDisabled()) {
                    pos.confirmation(pos.getString(R.string.daily_batch_sync));
                    return;
                }
                // Create the ticket
                display_list = false;
                // Builds a ticket from this order's customer, the current operator and the packed
                // lines. loadPayments then files the stored payments under whatever
                // pos.db.ticket.id holds after that call.
                pos.trans.newTicketOrder(customer_id, customer_name, customer_reference, customer_email, pos.db.operator.id, ticketlines);
                loadPayments();
                // Payments
                pos.showOrder();
                // At the same time the host copy is sent with status 1, invoiced. The local status
                // field is not changed here.
                HostSalesOrder hso = new HostSalesOrder(pos,
                        pos.serial, pos.login,
                        "soupdate");
                hso.salesOrder.so_id = so_id;
                hso.salesOrder.customer_id = customer_id;
                hso.salesOrder.timestamp = timestamp;
                hso.salesOrder.type = type;
                hso.salesOrder.status = 1;
                hso.salesOrder.note = note;
                hso.salesOrder.ticketlines = ticketlines;
                hso.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        });
        // Pay needs a stored order and is hidden for invoiced ones as well.
        if (so_id == 0) {
            so_pay.setVisibility(View.INVISIBLE);
        }
        if (status == 1) {
            so_pay.setVisibility(View.INVISIBLE);
        }

        // Email button
        Button so_email = pos.findViewById(R.id.so_send);
        so_email.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Recalculates tax and total on the current transaction before the host is asked
                // to email the order. Only id, customer id and timestamp go with the request, and
                // the customer email is the destination.
                pos.trans.calculateTax();
                pos.trans.calculateTotal();
                HostSalesOrder hso = new HostSalesOrder(pos,
                        pos.serial, pos.login,
                        "salesorder");
                hso.mode = "email";
                hso.destination = customer_email;
                hso.salesOrder.so_id = so_id;
                hso.salesOrder.customer_id = customer_id;
                hso.salesOrder.timestamp = timestamp;
                hso.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        });
        if (so_id == 0) {
            so_email.setVisibility(View.INVISIBLE);
        }

        // SMS button
        Button so_text = pos.findViewById(R.id.so_text);
        so_text.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                pos.trans.calculateTax();
                pos.trans.calculateTotal();
                HostSalesOrder hso = new HostSalesOrder(pos,
                        pos.serial, pos.login,
                        "salesorder");
                // Same request as email but in sms mode, with the customer reference used as the
                // destination.
                hso.mode = "sms";
                hso.destination = customer_reference;
                hso.salesOrder.so_id = so_id;
                hso.salesOrder.customer_id = customer_id;
                hso.salesOrder.timestamp = timestamp;
                hso.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        });
        if (so_id == 0) {
            so_text.setVisibility(View.INVISIBLE);
        }

        // Delete button
        Button so_delete = pos.findViewById(R.id.so_delete);
        so_delete.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // For an unsaved order this button reads Cancel and just returns to the list. A
                // stored order asks for confirmation first.
                if (so_id == 0)
                    showSalesOrders();
                else
                    confirmDelete();
            }
        });
        if (so_id == 0) {
            so_delete.setText(pos.getString(R.string.cancel));
        }
        if (status == 1) {
            so_delete.setVisibility(View.INVISIBLE);
        }

        TextView timestamp_view = pos.findViewById(R.id.so_timestamp);
        // Shows yyyy-MM-dd HH:mm. The timestamp must hold at least 16 characters or substring
        // throws.
        timestamp_view.setText(timestamp.substring(0, 16));

        TextView type_view = pos.findViewById(R.id.so_type);
        type_view.setText(getTypeName(type));
        type_view.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                promptType();
            }
        });

        TextView customer_view = pos.findViewById(R.id.so_customer);
        // Shows name, reference and email on three lines; all three are empty for a new order.
        customer_view.setText(customer_name + "\n" + customer_reference + "\n" + customer_email);
        customer_view.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // A new order prompts for a customer, and a stored one fetches its customer by id.
                // Both branches set the sales order customer mode before the call.
                if (so_id == 0) {
                    pos.trans.customerMode = Trans.CustomerMode.CUSTOMER_MODE_SALES_ORDER;
                    pos.customer.promptCustomer();
                } else {
                    pos.trans.customerMode = Trans.CustomerMode.CUSTOMER_MODE_SALES_ORDER;
                    pos.customer.customerGet(customer_id);
                }
            }
        });

        TextView status_view = pos.findViewById(R.id.so_status);
        status_view.setText(getStatusName(status));
        status_view.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                promptStatus();
            }
        });

        TextView note_view = pos.findViewById(R.id.so_note);
        note_view.setText(note);
        note_view.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                promptNote();
            }
        });

        // Lines are loaded before payments because loadTicketlines sets pos.db.ticket.id to 0, and
        // loadPayments files payments under that id.
        loadTicketlines();
        loadPayments();

        // Runs last so the detail list shows the lines just inserted.
        showOrderDetails(); // Show order details (tap to order)
    }
    // End show sales order

    // Show payments
    public void showPayments() {
        // Lists the payments stored under ticket 0 in a dialog. The list is read-only and OK only
        // closes it.
        final Dialog dialog = new PosngoDialog(pos);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.prompt_payments);

        // Get payments
        ListView listview = dialog.findViewById(R.id.list_payments);
        List<Db.Payment> payment_list = new ArrayList<>();
        pos.db.payment.ticket_id = 0;
        // A result of 0 marks a row found. Each row is cloned so the list holds separate objects
        // instead of many references to the one pos.db.payment record.
        if (pos.db.selectPaymentWhereTicketId() == 0) {
            payment_list.add((Db.Payment) pos.db.payment.clone());
            while (pos.db.selectPaymentNext() == 0)
                payment_list.add((Db.Payment) pos.db.payment.clone());
        }

        // Set the adapter
        listview.setAdapter(new PaymentAdapter(pos, payment_list));

        // Ok
        Button ok = dialog.findViewById(R.id.ok);
        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        dialog.getWindow().setLayout(pos.popup_width, pos.popup_height);
        dialog.show();
    }
    // End show payments

    // Receive sending sales order answer
    public void sendSalesOrderDone(int error, String message) {
        // Success shows a short confirmation string. Failure shows the host's message.
        if (error == 0)
            pos.message(pos.getString(R.string.receipt_send_ok));
        else
            pos.confirmation(message);
    }

    // Receive a customer
    public void customerDone(HostCustomer.Customer customer) {
        // A null customer keeps the current fields. The screen is still redrawn, so the user
        // returns to the order either way.
        if (customer != null) {
            customer_id = customer.customer_id;
            customer_name = customer.name;
            customer_reference = customer.reference;
            customer_email = customer.email;
        }
        showSalesOrder();
    }

    // Delete sales order
    public void confirmDelete() {
        final Dialog dialog = new PosngoDialog(pos);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.prompt_question);

        TextView confirm = dialog.findViewById(R.id.confirm);
        confirm.setText(pos.getString(R.string.confirm_delete_sales_order));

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
                dialog.dismiss();
                // The dialog closes first, and only the id is sent with the delete request.
                HostSalesOrder hso = new HostSalesOrder(pos,
                        pos.serial, pos.login,
                        "sodelete");
                hso.salesOrder.so_id = so_id;
                hso.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        });

        dialog.getWindow().setLayout(pos.popup_width, pos.popup_height);
        dialog.show();
    }

    // Show the last order, tap to order
    public void showOrderDetails() {
        // Get order items
        List<Db.Ticketline> detail = new ArrayList<>();
        // Selects the lines of ticket 0 with seat set to 0 in the query fields, the same filter
        // saveTicketlines uses.
        pos.db.ticketline.ticket_id = 0;
        pos.db.ticketline.seat = 0;
        if (pos.db.selectTicketlineWhereTicketId() == 0) {
            detail.add((Db.Ticketline) pos.db.ticketline.clone());
            while (pos.db.selectTicketlineNext() == 0)
                detail.add((Db.Ticketline) pos.db.ticketline.clone());
        }


        // Update the view
        ListView listview = pos.findViewById(R.id.list_details);

        listview.setAdapter(new DetailAdapter(pos, detail));

        // Invoiced orders still show their lines, but tapping them does not open the order screen.
        if (status != 1)
            listview.setOnItemClickListener(new OnItemClickListenerDetail());
    }
    // End show order details

    // Clear ticketlines
    public void clearTicketlines()
    {
        // Empties every table tied to ticket 0 (tax lines, line mods, line attributes, then
        // lines), so a reload does not add to lines left from an earlier order.
        pos.db.deleteTaxlineWhereTicketId(0);
        pos.db.deleteTicketlineModWhereTicketId(0);
        pos.db.deleteTicketlineAttributeWhereTicketId(0);
        pos.db.deleteTicketlineWhereTicketId(0);
    }

    // Load ticketlines
    public void loadTicketlines()
    {
        clearTicketlines();
        // Lines are written to ticket 0, the ticket the detail list and order screen read.
        pos.db.ticket.id = 0;
        // The -1 limit keeps trailing empty strings, so a record with an empty note still gives
        // four fields. For example, "12<TAB>2<TAB>3.50<TAB>" splits into 12, 2, 3.50 and an empty
        // note. Any record that does not give exactly four fields is skipped.
        String[] line = ticketlines.split(String.valueOf(GS), -1);
        String[] values;
        for (String item: line) {
            values = item.split(String.valueOf(TAB), -1);
            if (values.length == 4) {
                // Looks up the product to fill in tax type, code and name. parseInt throws
                // NumberFormatException on a non-numeric id or unit count, and nothing here
                // catches it.
                pos.db.product.id = Integer.parseInt(values[0]);
                pos.db.selectProductWhereId();
                pos.db.ticketline.ticket_id = pos.db.ticket.id;
                pos.db.ticketline.product_id = pos.db.product.id;
                pos.db.ticketline.tax_type_id = pos.db.product.tax_type_id;
                pos.db.ticketline.units = Integer.parseInt(values[1]);
                pos.db.ticketline.price = values[2];
                pos.db.ticketline.code = pos.db.product.code;
                pos.db.ticketline.name = pos.db.product.name;
                pos.db.ticketline.note = values[3];
                pos.db.ticketline.ticketline_id_parent = 0;
                // Every loaded line gets the same fixed values: parent 0, seat 1, printed 0 and
                // state 0.
                pos.db.ticketline.seat = 1;
                pos.db.ticketline.printed = 0;
                pos.db.ticketline.state = 0;
                pos.db.insertTicketline();
            }
        }
    }

    // Save ticketlines
    public void saveTicketlines()
    {
        // Rebuilds the packed string from ticket 0. With no lines found it stays empty.
        ticketlines = "";
        pos.db.ticketline.ticket_id = 0;
        pos.db.ticketline.seat = 0;
        if (pos.db.selectTicketlineWhereTicketId() == 0) {
            ticketlines += pos.db.ticketline.product_id;
            ticketlines += TAB;
            ticketlines += pos.db.ticketline.units;
            ticketlines += TAB;
            ticketlines += pos.db.ticketline.price;
            ticketlines += TAB;
            ticketlines += pos.db.ticketline.note;
            while (pos.db.selectTicketlineNext() == 0) {
                // GS goes before each record after the first, so there is no trailing separator.
                // Two lines give "5<TAB>1<TAB>2.00<TAB>a", then GS, then "9<TAB>3<TAB>1.50<TAB>".
                ticketlines += GS;
                ticketlines += pos.db.ticketline.product_id;
                ticketlines += TAB;
                ticketlines += pos.db.ticketline.units;
                ticketlines += TAB;
                ticketlines += pos.db.ticketline.price;
                ticketlines += TAB;
                ticketlines += pos.db.ticketline.note;
            }
        }
        // Redraws the order, which clears ticket 0 and reloads it from the string just built.
        showSalesOrder();
    }

    // Load payments
    public void loadPayments()
    {
        // Clears the current ticket's payments before inserting, so repeated loads do not
        // duplicate them.
        pos.db.deletePaymentWhereTicketId(pos.db.ticket.id);
        String[] line = payments.split(String.valueOf(GS), -1);
        String[] values;
        for (String item: line) {
            values = item.split(String.valueOf(TAB), -1);
            // Uses the same GS and TAB layout. A record must split into exactly four fields: name,
            // amount, tip and reference.
            if (values.length == 4) {
                pos.db.payment.ticket_id = pos.db.ticket.id;
                pos.db.payment.name = values[0];
                pos.db.payment.amount = values[1];
                pos.db.payment.tip = values[2];
                pos.db.payment.reference = values[3];
                pos.db.insertPayment();
            }
        }
    }

    // Prompt type
    public void promptType() {
        // Type 1 is the only choice offered.
        List<SelectorItem> type_list = new ArrayList<>();
        SelectorItem type_item = new SelectorItem();
        type_item.id = 1;
        type_item.name = pos.getString(R.string.type_sales_order);
        type_list.add(type_item);

        final Dialog dialog = new PosngoDialog(pos);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.prompt_selector);

        TextView header = dialog.findViewById(R.id.selector_header);
        header.setText(pos.getString(R.string.type));

        Button cancel = dialog.findViewById(R.id.cancel);
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        ListView listview = dialog.findViewById(R.id.list_selector);

        // Set the adapter
        listview.setAdapter(new SelectorAdapter(pos, type_list));
        listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                dialog.dismiss();
                SelectorItem item = (SelectorItem) parent.getItemAtPosition(position);
                // The chosen id replaces the type field and the screen is redrawn. Nothing is sent
                // to the host until Done.
                type = item.id;
                showSalesOrder();
            }
        });
        dialog.getWindow().setLayout(pos.popup_width, pos.popup_height);
        dialog.show();
    }
    // End prompt type

    // Prompt status
    public void promptStatus() {
        // Lists ids 0, 2, 3 and 4, then 1 last; the names match getStatusName.
        List<SelectorItem> status_list = new ArrayList<>();
        SelectorItem status_item = new SelectorItem();
        status_item.id = 0;
        status_item.name = pos.getString(R.string.status_created);
        status_list.add(status_item);
        status_item = new SelectorItem();
        status_item.id = 2;
        status_item.name = pos.getString(R.string.status_quoted);
        status_list.add(status_item);
        status_item = new SelectorItem();
        status_item.id = 3;
        status_item.name = pos.getString(R.string.status_scheduled);
        status_list.add(status_item);
        status_item = new SelectorItem();
        status_item.id = 4;
        status_item.name = pos.getString(R.string.status_completed);
        status_list.add(status_item);
        status_item = new SelectorItem();
        status_item.id = 1;
        status_item.name = pos.getString(R.string.status_invoiced);
        status_list.add(status_item);

        final Dialog dialog = new PosngoDialog(pos);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.prompt_selector);

        TextView header = dialog.findViewById(R.id.selector_header);
        header.setText(pos.getString(R.string.status));

        Button cancel = dialog.findViewById(R.id.cancel);
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        ListView listview = dialog.findViewById(R.id.list_selector);

        // Set the adapter
        listview.setAdapter(new SelectorAdapter(pos, status_list));
        listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                dialog.dismiss();
                SelectorItem item = (SelectorItem) parent.getItemAtPosition(position);
                // The chosen status is kept locally and shown at once. It reaches the host only
                // through Done or Pay.
                status = item.id;
                showSalesOrder();
            }
        });
        dialog.getWindow().setLayout(pos.popup_width, pos.popup_height);
        dialog.show();
    }
    // End prompt status

    // Prompt for note
    private void promptNote() {
        final Dialog dialog = new PosngoDialog(pos);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.prompt_note);
        Button cancel = dialog.findViewById(R.id.cancel);
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        // The editor starts with the current note. OK stores the edited text in the field only,
        // and Cancel leaves the note unchanged.
        final EditText edit = dialog.findViewById(R.id.editNote);
        edit.setText(note);
        edit.requestFocus();
        Button ok = dialog.findViewById(R.id.ok);
        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                note = edit.getText().toString();
                showSalesOrder();
            }
        });
        dialog.getWindow().setLayout(pos.popup_width, pos.popup_height);
        dialog.show();
    }
    // End prompt note

    // Get type name
    public String getTypeName(int type) {
        // Any type other than 1 gives an empty name.
        String type_name = "";
        switch (type) {
            case 1:
                type_name = pos.getString(R.string.type_sales_order);
                break;
        }
        return type_name;
    }
    // End get type name

    // Get status
    private String getStatusName(int status) {
        // Any status outside 0 to 4 gives an empty name.
        String status_name = "";
        switch (status) {
            case 0:
                status_name = pos.getString(R.string.status_created);
                break;
            case 1:
                status_name = pos.getString(R.string.status_invoiced);
                break;
            case 2:
                status_name = pos.getString(R.string.status_quoted);
                break;
            case 3:
                status_name = pos.getString(R.string.status_scheduled);
                break;
            case 4:
                status_name = pos.getString(R.string.status_completed);
                break;
        }
        return status_name;
    }
    // End get status

    // Detail OnItemClickListener
    private class OnItemClickListenerDetail implements AdapterView.OnItemClickListener {
        /**
         * Does the same as the Add items button: opens the order screen in sales order mode on
         * ticket 0.
         */
        public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
            pos.trans.orderMode = Trans.OrderMode.ORDER_MODE_SALES_ORDER;
            pos.db.ticket.id = 0;
            pos.db.ticket.customer_name = "";
            pos.db.ticket.options = "";
            pos.showOrder();
        }
    }

    // End details OnItemClickListener

    // Custom array adapter for sales orders
    static class ViewHolderSalesOrders {
        /**
         * Holds the three row views so that recycled rows skip the findViewById lookups.
         */
        private TextView textTimestamp;
        private TextView textCustomerName;
        private TextView textStatus;
    }

    public class ArrayAdapterOrders extends ArrayAdapter<HostSalesOrder.SalesOrder> {
        private final Context context;
        private final List<HostSalesOrder.SalesOrder> list;

        public ArrayAdapterOrders(Context context, List<HostSalesOrder.SalesOrder> list) {
            // Resource id -1 is passed because getView below inflates its own row layout and never
            // uses the base class's.
            super(context, -1, list);
            this.context = context;
            this.list = list;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View rowView = convertView;
            ViewHolderSalesOrders viewHolder;
            // A null convertView means a fresh row, which is inflated and tagged with a new
            // holder. Otherwise the holder stored in the tag is reused.
            if (rowView == null) {
                LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                rowView = inflater.inflate(R.layout.list_shop_orders, parent, false);
                viewHolder = new ViewHolderSalesOrders();
                viewHolder.textTimestamp = rowView.findViewById(R.id.textTimestamp);
                viewHolder.textCustomerName = rowView.findViewById(R.id.textCustomerName);
                viewHolder.textStatus = rowView.findViewById(R.id.textStatus);
                rowView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolderSalesOrders) rowView.getTag();
            }
            viewHolder.textTimestamp.setText(list.get(position).timestamp.substring(0,16));
            viewHolder.textCustomerName.setText(list.get(position).customer_name);
            viewHolder.textStatus.setText(getStatusName(list.get(position).status));

            // Status colors are 0 order, 1 invoiced, 2 confirmed, 3 arrived and 4 alert. Any other
            // status leaves the text color unchanged.
            switch (list.get(position).status)
            {
                case 0:
                    viewHolder.textStatus.setTextColor(pos.getResources().getColor(R.color.posngo_order));
                    break;
                case 1:
                    viewHolder.textStatus.setTextColor(pos.getResources().getColor(R.color.posngo_invoiced));
                    break;
                case 2:
                    viewHolder.textStatus.setTextColor(pos.getResources().getColor(R.color.posngo_confirmed));
                    break;
                case 3:
                    viewHolder.textStatus.setTextColor(pos.getResources().getColor(R.color.posngo_arrived));
                    break;
                case 4:
                    viewHolder.textStatus.setTextColor(pos.getResources().getColor(R.color.posngo_alert));
                    break;
            }

            return rowView;
        }
    }
}
// End array adapter for sales orders
