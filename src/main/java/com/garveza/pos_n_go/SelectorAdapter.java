/*
 * Binds a list of SelectorItem rows to a ListView. getView inflates list_selector only when there
 * is no row to recycle, caches its text view in a ViewHolderSelector stored as the row's tag, and
 * sets the item's name on every bind. The same list object goes to ArrayAdapter, so
 * getItemAtPosition and getView read the same items.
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
 * Shows the name of each SelectorItem in a list_selector row; getItemAtPosition gives back the
 * item.
 */
public class SelectorAdapter extends ArrayAdapter<SelectorItem> {
    private final Context context;
    private final List<SelectorItem> list;

    public SelectorAdapter(Context context, List<SelectorItem> list) {
        // The resource id -1 is never used, because getView inflates its own row layout.
        super(context, -1, list);
        this.context = context;
        this.list = list;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        ViewHolderSelector holder;
        // A null view means there is no row to recycle; otherwise the holder in the tag spares
        // another findViewById.
        if (view == null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = inflater.inflate(R.layout.list_selector, parent, false);
            holder = new ViewHolderSelector();
            holder.textName = view.findViewById(R.id.textName);
            view.setTag(holder);
        } else {
            holder = (ViewHolderSelector) view.getTag();
        }
        // Every bind overwrites the text, so a recycled row never shows the previous item's name.
        holder.textName.setText(list.get(position).name);
        return view;
    }

    static class ViewHolderSelector {
        private TextView textName;
    }
}
