/*
 * Feeds a ticket's lines to the details list, building or reusing one row view per line. getView
 * reads the line at the given position from the list passed to the constructor. It formats the
 * line's amount through pos.trans and fills the three text views held in the row's tag.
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
 * Rows of the ticket details list: units, name (with the note on a second line when there is one)
 * and the line amount, price times units. getItemAtPosition gives back the Db.Ticketline.
 */
public class DetailAdapter extends ArrayAdapter<Db.Ticketline> {
    private final MainActivity pos;
    private final List<Db.Ticketline> list;

    public DetailAdapter(MainActivity pos, List<Db.Ticketline> list) {
        // The resource id -1 is never used, because getView inflates its own row layout.
        super(pos, -1, list);
        this.pos = pos;
        this.list = list;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        Db.Ticketline ticketline = list.get(position);
        String name = ticketline.name;
        // A null or empty note leaves the name on one line.
        if (ticketline.note != null && ticketline.note.length() > 0) {
            name = name + "\n" + ticketline.note;
        }
        // The price is turned into an int, multiplied and turned back, so 1.50 for 3 units is 150
        // × 3 = 450, shown as 4.50.
        String amount = pos.trans.intToAmount(pos.trans.amountToInt(ticketline.price) * ticketline.units);

        ViewHolderDetail holder;
        // A recycled row already carries its holder as its tag, so the view lookups run only when
        // a row is first inflated.
        if (view == null) {
            LayoutInflater inflater = (LayoutInflater) pos.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = inflater.inflate(R.layout.list_details, parent, false);
            holder = new ViewHolderDetail();
            holder.textUnits = view.findViewById(R.id.textUnits);
            holder.textName = view.findViewById(R.id.textName);
            holder.textPrice = view.findViewById(R.id.textPrice);
            view.setTag(holder);
        } else {
            holder = (ViewHolderDetail) view.getTag();
        }
        holder.textUnits.setText(String.valueOf(ticketline.units));
        holder.textName.setText(name);
        holder.textPrice.setText(amount);
        return view;
    }

    static class ViewHolderDetail {
        private TextView textUnits;
        private TextView textName;
        private TextView textPrice;
    }
}
