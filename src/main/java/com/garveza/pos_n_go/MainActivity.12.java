package com.garveza.pos_n_go;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import java.util.ArrayList;
import java.util.List;

public class MainActivity extends Activity {
    public Customer customer;
    public Db db;
    public int popup_height;
    public int popup_width;
    public SharedPreferences preferences;
    public MainActivity pos;
    public Restaurant restaurant;
    public Trans trans;
    public String login;

    /**
     * Row adapter for discount lists that shows only each discount's name.
     */
    public class ArrayAdapterDiscount extends ArrayAdapter<Db.Discount> {
        private final Context context;
        private final List<Db.Discount> list;

        public ArrayAdapterDiscount(Context context, List<Db.Discount> list) {
            // -1 stands in for a layout resource. This adapter never uses it, because getView
            // inflates list_selector itself.
            super(context, -1, list);
            this.context = context;
            this.list = list;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            String name = list.get(position).name;

            View rowView;
            ViewHolderDiscount holder;

            // Recycled rows keep their ViewHolderDiscount in the view tag, so findViewById runs
            // only once per row view.
            if (convertView == null) {
                LayoutInflater inflater = (LayoutInflater) context
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                rowView = inflater.inflate(R.layout.list_selector, parent, false);

                holder = new ViewHolderDiscount();
                holder.textName = (TextView) rowView.findViewById(R.id.textName);

                rowView.setTag(holder);
                convertView = rowView;
            } else {
                holder = (ViewHolderDiscount) convertView.getTag();
            }

            holder.textName.setText(name);

            return convertView;
        }
    }

    private void promptInvoice(final int status, final int operation, String question) {
        final Dialog dialog = new PosngoDialog(pos);
        // On Android, requestWindowFeature must be called before setContentView, so this order is
        // required.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.prompt_invoice_list);

        TextView name = (TextView) dialog.findViewById(R.id.name);
        if (question != null) {
            name.setText(question);
        } else {
            name.setVisibility(View.GONE);
        }

        Button cancel = (Button) dialog.findViewById(R.id.cancel);
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        ListView list_invoices = (ListView) dialog.findViewById(R.id.list_invoices);
        List<Db.Ticket> tickets = new ArrayList<>();

        // Operation codes: 1 receipt reprint, 2 order reprint, 3 merge source, 4 merge target, 5
        // split source, 6 gift receipt, 7 email receipt, 8 text receipt, 9 void. Only 3 lists
        // tickets of every operator; all others list only the current operator's tickets.
        if (operation == 3) {
            db.ticket.operator_id = db.operator.id;
            db.ticket.status = status;
            if (db.selectTicketWhereStatus() == 0) {
                // db.ticket is a single shared row that each select and selectTicketNext
                // overwrites, so every row is cloned before the next fetch. A non-zero first
                // result leaves the list empty and the dialog shows no rows.
                tickets.add((Db.Ticket) db.ticket.clone());
                while (db.selectTicketNext() == 0) {
                    tickets.add((Db.Ticket) db.ticket.clone());
                }
            }
        } else {
            db.ticket.operator_id = db.operator.id;
            db.ticket.status = status;
            if (db.selectTicketWhereOperatorIdAndStatus() == 0) {
                tickets.add((Db.Ticket) db.ticket.clone());
                while (db.selectTicketNext() == 0) {
                    tickets.add((Db.Ticket) db.ticket.clone());
                }
            }
        }

        list_invoices.setAdapter(new ArrayAdapterInvoices(pos, tickets));
        list_invoices.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                // The dialog is dismissed before acting, because several branches open another
                // dialog or show a confirmation.
                dialog.dismiss();

                if (operation == 1) {
                    Db.Ticket ticket = (Db.Ticket) adapterView.getItemAtPosition(position);

                    // Only the id is taken from the list copy. selectTicketWhereId then reloads
                    // the full row into db.ticket, so the print task runs with the chosen ticket
                    // current and not whatever row the list walk left there.
                    db.ticket.id = ticket.id;
                    db.selectTicketWhereId();

                    new PrintReceipt(pos, 0, 1).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                } else if (operation == 2) {
                    Db.Ticket ticket = (Db.Ticket) adapterView.getItemAtPosition(position);

                    db.ticket.id = ticket.id;
                    db.selectTicketWhereId();

                    new PrintOrder(pos, 1, 1).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                } else if (operation == 3) {
                    Db.Ticket ticket = (Db.Ticket) adapterView.getItemAtPosition(position);

                    // A ticket that already has payments can't be a merge source. The rule is
                    // checked before mergeTicketFrom is set, so a rejected pick leaves the earlier
                    // value in place.
                    if (trans.isTicketPayments(ticket.id)) {
                        confirmation(pos.getString(R.string.merge_payments_error));
                        return;
                    }

                    trans.mergeTicketFrom = ticket.id;
                    syslog("Ticket merge from: " + trans.mergeTicketFrom);

                    // The source is kept in trans.mergeTicketFrom, then the same dialog is
                    // reopened as operation 4 to pick the target from status 0 tickets. The outer
                    // dialog is already dismissed, so the new one is not stacked on it.
                    promptInvoice(0, 4, pos.getString(R.string.select_invoice_to));
                } else if (operation == 4) {
                    Db.Ticket ticket = (Db.Ticket) adapterView.getItemAtPosition(position);

                    trans.mergeTicketTo = ticket.id;
                    syslog("Ticket merge to: " + trans.mergeTicketTo);

                    // The checks run in this order and each stops the merge with its own message.
                    // The same-ticket test comes first, so the operator and seat checks always
                    // compare two different tickets.
                    if (trans.mergeTicketTo == trans.mergeTicketFrom) {
                        confirmation(pos.getString(R.string.merge_same_error));
                        return;
                    }

                    if (trans.isTicketOperatorsDifferent()) {
                        confirmation(pos.getString(R.string.merge_operator_error));
                        return;
                    }

                    if (trans.isTicketSeatsMismatch()) {
                        confirmation(pos.getString(R.string.merge_seat_error));
                        return;
                    }

                    confirmMerge();
                } else if (operation == 5) {
                    Db.Ticket ticket = (Db.Ticket) adapterView.getItemAtPosition(position);

                    if (trans.isTicketPayments(ticket.id)) {
                        confirmation(pos.getString(R.string.split_payments_error));
                        return;
                    }

                    trans.splitTicketFrom = ticket.id;
                    // The customer name is kept with the source id so the split flow can carry it
                    // over. restaurant.promptSeatSplit continues from here.
                    trans.splitTicketCustomer = ticket.customer_name;
                    syslog("Ticket split from: " + trans.splitTicketFrom);

                    restaurant.promptSeatSplit(true, false);
                } else if (operation == 6) {
                    Db.Ticket ticket = (Db.Ticket) adapterView.getItemAtPosition(position);

                    db.ticket.id = ticket.id;
                    db.selectTicketWhereId();

                    new PrintReceiptGift(pos, 1).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                } else if (operation == 7) {
                    Db.Ticket ticket = (Db.Ticket) adapterView.getItemAtPosition(position);

                    db.ticket.id = ticket.id;
                    db.selectTicketWhereId();

                    promptEmailReceipt();
                } else if (operation == 8) {
                    Db.Ticket ticket = (Db.Ticket) adapterView.getItemAtPosition(position);

                    db.ticket.id = ticket.id;
                    db.selectTicketWhereId();

                    promptTextReceipt();
                } else if (operation == 9) {
                    Db.Ticket ticket = (Db.Ticket) adapterView.getItemAtPosition(position);

                    db.ticket.id = ticket.id;
                    db.selectTicketWhereId();

                    confirmVoid();
                }
            }
        });

        // The size is set after the content view and before show, so every popup opens at the
        // shared popup_width by popup_height.
        dialog.getWindow().setLayout(popup_width, popup_height);
        dialog.show();
    }

    public void confirmMerge() {
        final Dialog dialog = new PosngoDialog(pos);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.prompt_confirm);

        TextView confirm = (TextView) dialog.findViewById(R.id.confirm);
        confirm.setText(pos.getString(R.string.confirm_merge));

        Button cancel = (Button) dialog.findViewById(R.id.cancel);
        cancel.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        Button ok = (Button) dialog.findViewById(R.id.ok);
        ok.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                dialog.dismiss();

                // The merge runs after the dialog is dismissed, then the invoice list is redrawn
                // to show the result.
                trans.mergeTicket();

                showInvoices();
            }
        });

        dialog.getWindow().setLayout(popup_width, popup_height);
        dialog.show();
    }

    private void promptOrderFunctions() {
        final Dialog dialog = new PosngoDialog(pos);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.prompt_order_functions);

        Button done = (Button) dialog.findViewById(R.id.done);
        done.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        Button order_customer = (Button) dialog.findViewById(R.id.order_customer);
        order_customer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();

                // customer_id 0 means the ticket has no customer yet: the customer prompt opens to
                // pick one. Otherwise the linked customer is loaded. Both paths set
                // CUSTOMER_MODE_ORDER_UPDATE first.
                if (db.ticket.customer_id == 0) {
                    trans.customerMode = Trans.CustomerMode.CUSTOMER_MODE_ORDER_UPDATE;
                    customer.promptCustomer();
                } else {
                    trans.customerMode = Trans.CustomerMode.CUSTOMER_MODE_ORDER_UPDATE;
                    customer.customerGet(db.ticket.customer_id);
                }
            }
        });
        // A missing setting reads as "", which hides the button. Only the exact value "C" shows
        // the customer button.
        String tvw = preferences.getString("CFG_GUI_CUS", "");
        if (!tvw.equals("C")) {
            order_customer.setVisibility(View.GONE);
        }

        Button order_customer_history = (Button) dialog.findViewById(R.id.order_customer_history);
        order_customer_history.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();

                customer.customerGetHistory(db.ticket.customer_id);
            }
        });
        // History also needs a linked customer, since it is looked up by db.ticket.customer_id.
        if (!tvw.equals("C") || db.ticket.customer_id == 0) {
            order_customer_history.setVisibility(View.GONE);
        }

        Button order_discount = (Button) dialog.findViewById(R.id.order_discount);
        order_discount.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                promptDiscount();
            }
        });

        Button order_split = (Button) dialog.findViewById(R.id.order_split);
        order_split.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();

                // As with merging, a ticket with payments can't be split. The check runs before
                // splitTicketFrom is set.
                if (trans.isTicketPayments(db.ticket.id)) {
                    confirmation(pos.getString(R.string.split_payments_error));
                    return;
                }

                trans.splitTicketFrom = db.ticket.id;
                trans.splitTicketCustomer = db.ticket.customer_name;
                syslog("Ticket split from: " + trans.splitTicketFrom);

                restaurant.promptSeatSplit(true, false);
            }
        });
        // The split button is shown only when this setting is exactly "T".
        String tvw2 = preferences.getString("CFG_GUI_SEA", "");
        if (!tvw2.equals("T")) {
            order_split.setVisibility(View.GONE);
        }

        Button order_move = (Button) dialog.findViewById(R.id.order_move);
        order_move.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();

                restaurant.promptSectionStand();
            }
        });
        String tvw3 = preferences.getString("CFG_GUI_TBL", "");
        // Any non-empty value shows the move button; only an empty or missing setting hides it.
        if (tvw3.equals("")) {
            order_move.setVisibility(View.GONE);
        }

        Button order_operator = (Button) dialog.findViewById(R.id.order_operator);
        order_operator.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();

                promptOperator();
            }
        });

        dialog.getWindow().setLayout(popup_width, popup_height);
        dialog.show();
    }

    private void promptOperator() {
        final Dialog dialog = new PosngoDialog(pos);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.prompt_selector);

        TextView selector_header = (TextView) dialog.findViewById(R.id.selector_header);
        selector_header.setText(pos.getString(R.string.operator));

        Button cancel = (Button) dialog.findViewById(R.id.cancel);
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        ListView list_selector = (ListView) dialog.findViewById(R.id.list_selector);

        // Remember the current operator, the list walk below overwrites it
        int tmp = db.operator.id;
        List<Trans.OperatorInvoiceCount> operators = new ArrayList<>();

        if (db.selectOperator() == 0) {
            trans.operatorInvoiceCount.id = db.operator.id;
            trans.operatorInvoiceCount.login = db.operator.login;
            trans.operatorInvoiceCount.password = db.operator.password;
            trans.operatorInvoiceCount.name = db.operator.name;
            trans.operatorInvoiceCount.count = db.selectTicketCountWhereOperatorId(db.operator.id);
            // trans.operatorInvoiceCount is one reused holder, so each filled row is cloned before
            // the next operator overwrites it.
            operators.add((Trans.OperatorInvoiceCount) trans.operatorInvoiceCount.clone());
            while (db.selectOperatorNext() == 0) {
                trans.operatorInvoiceCount.id = db.operator.id;
                trans.operatorInvoiceCount.login = db.operator.login;
                trans.operatorInvoiceCount.password = db.operator.password;
                trans.operatorInvoiceCount.name = db.operator.name;
                trans.operatorInvoiceCount.count = db.selectTicketCountWhereOperatorId(db.operator.id);
                operators.add((Trans.OperatorInvoiceCount) trans.operatorInvoiceCount.clone());
            }
        }

        // The operator walk left db.operator on the last row. Restoring only the id and reloading
        // brings back every field of the logged-in operator, not just its id.
        db.operator.id = tmp;
        db.selectOperatorWhereId();

        list_selector.setAdapter(new ArrayAdapterOperator(pos, operators));
        list_selector.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                dialog.dismiss();

                Trans.OperatorInvoiceCount operator = (Trans.OperatorInvoiceCount) adapterView.getItemAtPosition(position);

                // The current ticket is reassigned to the chosen operator and saved straight away.
                // The dialog has no further confirmation.
                pos.db.ticket.operator_id = operator.id;
                pos.db.updateTicketWhereId();
            }
        });

        dialog.getWindow().setLayout(popup_width, popup_height);
        dialog.show();
    }

    private void promptDiscount() {
        // The access check runs before any query or dialog, so a denied operator only sees the
        // message.
        if (!trans.isOperatorAccess(Trans.OperatorAccess.OPERATOR_ACCESS_ORDER_DISCOUNT)) {
            confirmation(pos.getString(R.string.operator_access_denied));
            return;
        }

        final Dialog dialog = new PosngoDialog(pos);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.prompt_selector);

        TextView selector_header = (TextView) dialog.findViewById(R.id.selector_header);
        selector_header.setText(pos.getString(R.string.discounts));

        Button cancel = (Button) dialog.findViewById(R.id.cancel);
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        ListView list_selector = (ListView) dialog.findViewById(R.id.list_selector);

        List<Db.Discount> discounts = new ArrayList<>();

        if (db.selectDiscount() == 0) {
            discounts.add((Db.Discount) db.discount.clone());
            while (db.selectDiscountNext() == 0) {
                discounts.add((Db.Discount) db.discount.clone());
            }
        }

        list_selector.setAdapter(new ArrayAdapterDiscount(pos, discounts));
        list_selector.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                dialog.dismiss();

                Db.Discount discount = (Db.Discount) adapterView.getItemAtPosition(position);

                // The list walk left db.discount on the last discount row, so the chosen row is
                // copied back field by field. calculateDiscount then runs with the selected
                // discount in db.discount.
                db.discount.id = discount.id;
                db.discount.product_id = discount.product_id;
                db.discount.code = discount.code;
                db.discount.name = discount.name;
                db.discount.amount = discount.amount;
                db.discount.percent = discount.percent;
                db.discount.tax_type_id = discount.tax_type_id;

                trans.calculateDiscount();

                showOrderDetails(true);
            }
        });

        dialog.getWindow().setLayout(popup_width, popup_height);
        dialog.show();
    }

    private void promptItemDiscount() {
        if (!trans.isOperatorAccess(Trans.OperatorAccess.OPERATOR_ACCESS_ITEM_DISCOUNT)) {
            confirmation(pos.getString(R.string.operator_access_denied));
            return;
        }

        final Dialog dialog = new PosngoDialog(pos);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.prompt_selector);

        TextView selector_header = (TextView) dialog.findViewById(R.id.selector_header);
        selector_header.setText(pos.getString(R.string.discounts));

        Button cancel = (Button) dialog.findViewById(R.id.cancel);
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        ListView list_selector = (ListView) dialog.findViewById(R.id.list_selector);

        List<Db.Discount> discounts = new ArrayList<>();

        if (db.selectDiscount() == 0) {
            discounts.add((Db.Discount) db.discount.clone());
            while (db.selectDiscountNext() == 0) {
                discounts.add((Db.Discount) db.discount.clone());
            }
        }

        list_selector.setAdapter(new ArrayAdapterDiscount(pos, discounts));
        list_selector.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                dialog.dismiss();

                Db.Discount discount = (Db.Discount) adapterView.getItemAtPosition(position);

                db.discount.id = discount.id;
                db.discount.product_id = discount.product_id;
                db.discount.code = discount.code;
                db.discount.name = discount.name;
                db.discount.amount = discount.amount;
                db.discount.percent = discount.percent;
                db.discount.tax_type_id = discount.tax_type_id;

                // Same selection flow as the order discount, but this calls calculateDiscountItem,
                // the item-level discount.
                trans.calculateDiscountItem();

                showOrderDetails(true);
            }
        });

        dialog.getWindow().setLayout(popup_width, popup_height);
        dialog.show();
    }

    private void promptItemTaxType() {
        if (!trans.isOperatorAccess(Trans.OperatorAccess.OPERATOR_ACCESS_ITEM_TAX)) {
            confirmation(pos.getString(R.string.operator_access_denied));
            return;
        }

        SelectorItem selectorItem;
        List<SelectorItem> list = new ArrayList<>();
        // The list is built before the dialog is created. Each row gets a new SelectorItem,
        // because pos.db.taxType is overwritten by every fetch.
        if (pos.db.selectTaxType() == 0) {
            selectorItem = new SelectorItem();
            selectorItem.id = pos.db.taxType.id;
            selectorItem.name = pos.db.taxType.name;
            list.add(selectorItem);
            while (pos.db.selectTaxTypeNext() == 0) {
                selectorItem = new SelectorItem();
                selectorItem.id = pos.db.taxType.id;
                selectorItem.name = pos.db.taxType.name;
                list.add(selectorItem);
            }
        }

        final Dialog dialog = new PosngoDialog(pos);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.prompt_selector);

        TextView selector_header = (TextView) dialog.findViewById(R.id.selector_header);
        selector_header.setText(pos.getString(R.string.product_tax_type));

        Button cancel = (Button) dialog.findViewById(R.id.cancel);
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        ListView list_selector = (ListView) dialog.findViewById(R.id.list_selector);

        list_selector.setAdapter(new SelectorAdapter(pos, list));
        list_selector.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                dialog.dismiss();

                SelectorItem selectorItem = (SelectorItem) adapterView.getItemAtPosition(position);

                // Only id and name were kept for the list, so the full tax type row is reloaded
                // before it is applied.
                db.taxType.id = selectorItem.id;
                db.selectTaxTypeWhereId();

                // The current ticket line takes the new tax type, with its name stored as the line
                // note. The line is written before trans.updateTicketlineTaxTypeIterative runs.
                db.ticketline.tax_type_id = db.taxType.id;
                db.ticketline.note = db.taxType.name;
                db.updateTicketlineWhereId();

                trans.updateTicketlineTaxTypeIterative();

                showOrderDetails(true);
            }
        });

        dialog.getWindow().setLayout(pos.popup_width, pos.popup_height);
        dialog.show();
    }
}
