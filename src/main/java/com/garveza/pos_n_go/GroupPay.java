/*
 * promptInvoices fills group from the tickets the operator checks, and calculateGroup puts their
 * summed totals into pos.trans before the payments screen opens. postGroupPayment then takes one
 * tender at a time, pays the invoices in group order and recalculates. group stays set across
 * tenders until the whole group is paid, so its order decides which invoice a partial payment
 * reaches first. Each step overwrites the shared pos.db.ticket and pos.trans fields.
 */
package com.garveza.pos_n_go;

import android.app.Dialog;
import android.util.TypedValue;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * Group payment: the operator picks several open invoices, which are paid together on working
 * ticket 0. Each payment is spread over the invoices in turn, and an invoice paid in full is
 * closed.
 */
public class GroupPay {
    private MainActivity pos;                   // Main object
    private List<Integer> group = new ArrayList<>();    // Ids of the invoices paid together

    public GroupPay(MainActivity pos) {
        this.pos = pos;
    }

    // Pick the operator's open invoices to pay together
    public void promptInvoices() {
        final Dialog dialog = new PosngoDialog(pos);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.prompt_holds);
        TextView name = dialog.findViewById(R.id.name);
        name.setText(pos.getString(R.string.select_invoices_group));
        final LinearLayout checkboxes = dialog.findViewById(R.id.checkboxes);

        pos.db.ticket.operator_id = pos.db.operator.id;
        pos.db.ticket.status = 0;
        // The select returns 0 when it finds a row and leaves that row in pos.db.ticket.
        // selectTicketNext moves on the same way, so no match means no checkboxes.
        if (pos.db.selectTicketWhereOperatorIdAndStatus() == 0) {
            do {
                CheckBox checkbox = new CheckBox(pos);
                checkbox.setTextColor(pos.getResources().getColor(R.color.posngo_button_border));
                checkbox.setTextSize(TypedValue.COMPLEX_UNIT_PX, pos.getResources().getDimension(R.dimen.posngo_font_text));
                // trim drops the trailing space when the customer name is empty, so the box reads
                // just the id, such as 17.
                checkbox.setText((pos.db.ticket.id + " " + pos.db.ticket.customer_name).trim());
                checkbox.setId(pos.db.ticket.id);
                checkboxes.addView(checkbox);
            } while (pos.db.selectTicketNext() == 0);
        }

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
                group.clear();
                for (int i = 0; i < checkboxes.getChildCount(); i++) {
                    CheckBox checkbox = (CheckBox) checkboxes.getChildAt(i);
                    if (checkbox.isChecked())
                        group.add(checkbox.getId());
                }
                if (!group.isEmpty()) {
                    calculateGroup();
                    pos.showPayments();
                }
            }
        });
        dialog.getWindow().setLayout(pos.popup_width, pos.popup_height);
        dialog.show();
    }

    // Working ticket 0 takes the totals of the group, which the payments screen shows for it
    private void calculateGroup() {
        int tax = 0;
        int total = 0;
        int due = 0;
        for (int ticket_id : group) {
            pos.db.ticket.id = ticket_id;
            pos.trans.calculateTax();
            pos.trans.calculateTotal();
            // Each ticket's tax, total and due are added as ints, so dues of 10.00 and 5.50 give
            // 1000 + 550 = 1550, stored back as 15.50.
            tax += pos.trans.amountToInt(pos.trans.totalTax);
            total += pos.trans.amountToInt(pos.trans.totalTotal);
            due += pos.trans.amountToInt(pos.trans.totalDue);
        }
        pos.trans.totalTax = pos.trans.intToAmount(tax);
        pos.trans.totalTotal = pos.trans.intToAmount(total);
        pos.trans.totalDue = pos.trans.intToAmount(due);

        // The loop left pos.db.ticket on the last invoice; setting id 0 with no name or options
        // makes the group the working ticket.
        pos.db.ticket.id = 0;
        pos.db.ticket.customer_name = "";
        pos.db.ticket.options = "";
    }

    // Pays the invoices in turn, each up to its due; the tip goes with the first one
    public void postGroupPayment(String amount, String tip, String reference, String tender) {
        // An amount of 12.00 over dues of 10.00 and 5.00 pays 10.00 on the first invoice and 2.00
        // on the second, leaving 3.00 due.
        int remaining = pos.trans.amountToInt(amount);
        for (int ticket_id : group) {
            pos.db.ticket.id = ticket_id;
            pos.db.selectTicketWhereId();
            pos.trans.calculateTotal();
            int payment = Math.min(remaining, pos.trans.amountToInt(pos.trans.totalDue));
            if (payment <= 0)
                continue;
            remaining -= payment;

            pos.db.payment.ticket_id = ticket_id;
            pos.db.payment.name = tender;
            pos.db.payment.amount = pos.trans.intToAmount(payment);
            pos.db.payment.tip = tip;
            pos.db.payment.reference = reference;
            pos.db.insertPayment();
            pos.syslog("Group payment " + pos.db.payment.amount + " on ticket " + ticket_id);
            // After the first payment row the tip is zero, so only the first invoice actually paid
            // carries it.
            tip = pos.trans.intToAmount(0);

            pos.db.ticket.state |= 2;
            pos.db.updateTicketStateWhereTicketId(ticket_id, pos.db.ticket.state);
            pos.trans.calculateTotal();
            // The due is compared with the string 0.00, so an invoice closes only when intToAmount
            // gives exactly that.
            if (pos.trans.totalDue.equals("0.00"))
                pos.trans.closeTicket();
        }

        // The totals are summed again over the whole group. Once nothing is left, group is cleared
        // and the invoice list comes back; otherwise the payment details stay open for the next
        // tender.
        calculateGroup();
        if (pos.trans.totalDue.equals("0.00")) {
            group.clear();
            pos.showInvoices();
            pos.message(pos.getString(R.string.invoice_closed));
        } else {
            pos.showPaymentDetails();
        }
    }
}
