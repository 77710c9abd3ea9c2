/*
 * Adapter for a payment list. Each row shows the payment's name turned into a label by
 * pos.trans.paymentName, and the stored amount as it is.
 */
package com.garveza.pos_n_go;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

/**
 * Rows of a payments list: the tender label of the stored type and the amount. getItemAtPosition
 * gives back the Db.Payment.
 */
public class PaymentAdapter extends ArrayAdapter<Db.Payment> {
    private final MainActivity pos;
    /**
     * The same list given to super, read by position in getView.
     */
    private final List<Db.Payment> list;

    public PaymentAdapter(MainActivity pos, List<Db.Payment> list) {
        // The resource id -1 is never used, because getView inflates its own row layout.
        super(pos, -1, list);
        this.pos = pos;
        this.list = list;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        Db.Payment payment = list.get(position);

        ViewHolderPayment holder;
        // Only a new row is inflated and looked up; a recycled row gets its views from the holder
        // kept in its tag.
        if (view == null) {
            LayoutInflater inflater = (LayoutInflater) pos.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = inflater.inflate(R.layout.list_payments, parent, false);
            holder = new ViewHolderPayment();
            holder.textName = view.findViewById(R.id.textName);
            holder.textAmount = view.findViewById(R.id.textAmount);
            view.setTag(holder);
        } else {
            holder = (ViewHolderPayment) view.getTag();
        }
        holder.textName.setText(pos.trans.paymentName(payment.name));
        holder.textAmount.setText(payment.amount);
        return view;
    }

    static class ViewHolderPayment {
        private TextView textName;
        private TextView textAmount;
    }
}
