package com.garveza.pos_n_go;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;
import java.util.List;

public class MainActivity extends Activity {

    public MainActivity pos;

    public Db db;
    public Customer customer;
    public Trans trans;

    public SharedPreferences preferences;

    public String login;
    public boolean operator_logged_in;

    public class ArrayAdapterScreenProducts extends ArrayAdapter<Db.ScreenProducts> {
        private final Context context;
        private final List<Db.ScreenProducts> list;

        public ArrayAdapterScreenProducts(Context context, List<Db.ScreenProducts> objects) {
            super(context, -1, objects);
            this.context = context;
            list = objects;
        }

        @Override
        public View getView(int position, View itemView, ViewGroup parent) {
            String thisName = list.get(position).name;
            String thisColor = list.get(position).color;
            ViewHolderButton currentViewHolder;
            if (itemView == null) {
                LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                itemView = inflater.inflate(R.layout.grid_order_buttons, parent, false);
                currentViewHolder = new ViewHolderButton();
                currentViewHolder.layout = (LinearLayout) itemView.findViewById(R.id.layout);
                currentViewHolder.textName = (TextView) itemView.findViewById(R.id.textName);
                itemView.setTag(currentViewHolder);
            }
            else {
                currentViewHolder = (ViewHolderButton) itemView.getTag();
            }
            currentViewHolder.textName.setText(thisName);

            currentViewHolder.textName.setTextSize(trans.buttonFontSize);

            GradientDrawable drw = new GradientDrawable();
            drw.setShape(GradientDrawable.RECTANGLE);
            drw.setCornerRadius(6);
            if (trans.buttonStyle == 2) {
                drw.setStroke(2, Color.parseColor("#" + thisColor));
                drw.setColor(getResources().getColor(R.color.posngo_button_background));
                currentViewHolder.textName.setTextColor(getResources().getColor(R.color.posngo_text));
            }
            else if (trans.buttonStyle == 3) {
                drw.setStroke(2, Color.parseColor("#" + thisColor));
                drw.setColor(Color.parseColor("#" + thisColor));
                currentViewHolder.textName.setTextColor(getResources().getColor(R.color.posngo_button_background));
            }
            else {
                drw.setStroke(2, Color.parseColor("#" + thisColor));
                drw.setColor(getResources().getColor(R.color.posngo_button_background));
                currentViewHolder.textName.setTextColor(Color.parseColor("#" + thisColor));
            }
            currentViewHolder.layout.setBackground(drw);

            return itemView;
        }
    }

    private class OnItemClickListenerProductButtons implements AdapterView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> parent, View itemView, int position, long itemId) {
            Db.Product item = (Db.Product)parent.getItemAtPosition(position);
            if (item.name.equals("...")) {
                showCategoryButtons();
            }
            else {
                addProduct(item.id);
            }
        }
    }

    public class ArrayAdapterProductButtons extends ArrayAdapter<Db.Product> {
        private final Context context;
        private final List<Db.Product> list;

        public ArrayAdapterProductButtons(Context context, List<Db.Product> objects) {
            super(context, -1, objects);
            this.context = context;
            list = objects;
        }

        @Override
        public View getView(int position, View itemView, ViewGroup parent) {
            String thisName = list.get(position).name;
            ViewHolderButton currentViewHolder;
            if (itemView == null) {
                LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                itemView = inflater.inflate(R.layout.grid_order_buttons, parent, false);
                currentViewHolder = new ViewHolderButton();
                currentViewHolder.layout = (LinearLayout) itemView.findViewById(R.id.layout);
                currentViewHolder.textName = (TextView) itemView.findViewById(R.id.textName);
                itemView.setTag(currentViewHolder);
            }
            else {
                currentViewHolder = (ViewHolderButton) itemView.getTag();
            }
            currentViewHolder.textName.setText(thisName);

            currentViewHolder.textName.setTextSize(trans.buttonFontSize);

            GradientDrawable drw = new GradientDrawable();
            drw.setShape(GradientDrawable.RECTANGLE);
            drw.setCornerRadius(6);
            if (trans.buttonStyle == 2) {
                drw.setStroke(2, Color.parseColor("#" + db.category.color));
                drw.setColor(getResources().getColor(R.color.posngo_button_background));
                currentViewHolder.textName.setTextColor(getResources().getColor(R.color.posngo_text));
            }
            else if (trans.buttonStyle == 3) {
                drw.setStroke(2, Color.parseColor("#" + db.category.color));
                drw.setColor(Color.parseColor("#" + db.category.color));
                currentViewHolder.textName.setTextColor(getResources().getColor(R.color.posngo_button_background));
            }
            else {
                drw.setStroke(2, Color.parseColor("#" + db.category.color));
                drw.setColor(getResources().getColor(R.color.posngo_button_background));
                currentViewHolder.textName.setTextColor(Color.parseColor("#" + db.category.color));
            }
            currentViewHolder.layout.setBackground(drw);

            return itemView;
        }
    }

    private class OnItemClickListenerCategoryButtons implements AdapterView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> parent, View itemView, int position, long itemId) {
            itemView.setSelected(true);

            Db.Category item = (Db.Category) parent.getItemAtPosition(position);
            if(item.name.equals("...")) {
                showCategoryButtons();
            }
            else {
                db.category.id = item.id;
                db.category.id_parent = item.id;
                db.category.color = item.color;
                showItemButtons();
            }
        }
    }

    public class ArrayAdapterCategoryButtons extends ArrayAdapter<Db.Category> {
        private final Context context;
        private final List<Db.Category> list;

        public ArrayAdapterCategoryButtons(Context context, List<Db.Category> objects) {
            super(context, -1, objects);
            this.context = context;
            list = objects;
        }

        @Override
        public View getView(int position, View itemView, ViewGroup parent) {
            String thisName = list.get(position).name;
            String thisColor = list.get(position).color;
            ViewHolderButton currentViewHolder;
            if (itemView == null) {
                LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                itemView = inflater.inflate(R.layout.grid_order_buttons, parent, false);
                currentViewHolder = new ViewHolderButton();
                currentViewHolder.layout = (LinearLayout) itemView.findViewById(R.id.layout);
                currentViewHolder.textName = (TextView) itemView.findViewById(R.id.textName);

                itemView.setTag(currentViewHolder);
            }
            else {
                currentViewHolder = (ViewHolderButton) itemView.getTag();
            }
            currentViewHolder.textName.setText(thisName);

            currentViewHolder.textName.setTextSize(trans.buttonFontSize);

            GradientDrawable drw = new GradientDrawable();
            drw.setShape(GradientDrawable.RECTANGLE);
            drw.setCornerRadius(6);
            if (trans.buttonStyle == 2) {
                drw.setStroke(2, Color.parseColor("#" + thisColor));
                drw.setColor(getResources().getColor(R.color.posngo_button_background));
                currentViewHolder.textName.setTextColor(getResources().getColor(R.color.posngo_text));
            }
            else if (trans.buttonStyle == 3) {
                drw.setStroke(2, Color.parseColor("#" + thisColor));
                drw.setColor(Color.parseColor("#" + thisColor));
                currentViewHolder.textName.setTextColor(getResources().getColor(R.color.posngo_button_background));
            }
            else {
                drw.setStroke(2, Color.parseColor("#" + thisColor));
                drw.setColor(getResources().getColor(R.color.posngo_button_background));
                currentViewHolder.textName.setTextColor(Color.parseColor("#" + thisColor));
            }
            currentViewHolder.layout.setBackground(drw);

            return itemView;
        }
    }

    static class ViewHolderButton {
        private LinearLayout layout;
        private TextView textName;
    }

    private class OnItemClickListenerDetail implements AdapterView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> parent, View itemView, int position, long itemId) {
            Db.Ticketline item = (Db.Ticketline)parent.getItemAtPosition(position);
            db.ticketline.id = item.id;
            db.selectTicketlineWhereId();
            pos.syslog("Selected ticketline " + db.ticketline.id);
            if (db.ticketline.ticketline_id_parent != 0){
                confirmation(pos.getString(R.string.edit_modifier_error));
            }
            else {
                if (db.selectTicketlineWhereIdParentAndNotTicketId() == 1) {
                    confirmation(pos.getString(R.string.edit_split_error));
                }
                else {
                    showItemDetails();
                }
            }

        }
    }

    private class OnItemClickListenerEdit implements AdapterView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> parent, View itemView, int position, long itemId) {
            // Editing invoice
            if (db.ticket.customer_name.equals(pos.getString(R.string.invoice_fast_order))) {
                showFastOrder();
            }
            else {
                showOrder();
            }
        }
    }

    private class OnItemClickListenerProduct implements AdapterView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> parent, View itemView, int position, long itemId) {
            Db.Product item = (Db.Product)parent.getItemAtPosition(position);
            addProduct(item.id);
        }
    }

    public class ArrayAdapterProduct extends ArrayAdapter<Db.Product> {
        private final Context context;
        private final List<Db.Product> list;

        public ArrayAdapterProduct(Context context, List<Db.Product> objects) {
            super(context, -1, objects);
            this.context = context;
            list = objects;
        }

        @Override
        public View getView(int position, View itemView, ViewGroup parent) {
            String thisName = list.get(position).name;
            ViewHolderProduct currentViewHolder;
            if (itemView == null) {
                LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                itemView = inflater.inflate(R.layout.list_selector, parent, false);
                currentViewHolder = new ViewHolderProduct();
                currentViewHolder.textName = (TextView) itemView.findViewById(R.id.textName);
                itemView.setTag(currentViewHolder);
            }
            else {
                currentViewHolder = (ViewHolderProduct) itemView.getTag();
            }
            currentViewHolder.textName.setText(thisName);
            return itemView;
        }
    }

    static class ViewHolderProduct {
        private TextView textName;
    }

    private class OnItemClickListenerCategory implements AdapterView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> parent, View itemView, int position, long itemId) {
            itemView.setSelected(true);
            Db.Category item = (Db.Category)parent.getItemAtPosition(position);
            db.category.id = item.id;
            db.category.id_parent = item.id;
            showItemList();
        }
    }

    public class ArrayAdapterCategory extends ArrayAdapter<Db.Category> {
        private final Context context;
        private final List<Db.Category> list;

        public ArrayAdapterCategory(Context context, List<Db.Category> objects) {
            super(context, -1, objects);
            this.context = context;
            list = objects;
        }

        @Override
        public View getView(int position, View itemView, ViewGroup parent) {
            String thisName = list.get(position).name;
            ViewHolderCategory currentViewHolder;
            if (itemView == null) {
                LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                itemView = inflater.inflate(R.layout.list_selector, parent, false);
                currentViewHolder = new ViewHolderCategory();
                currentViewHolder.textName = (TextView) itemView.findViewById(R.id.textName);
                itemView.setTag(currentViewHolder);
            }
            else {
                currentViewHolder = (ViewHolderCategory) itemView.getTag();
            }
            currentViewHolder.textName.setText(thisName);
            return itemView;
        }
    }

    static class ViewHolderCategory {
        private TextView textName;
    }

    private class OnItemLongClickListenerInvoice implements AdapterView.OnItemLongClickListener {
        @Override
        public boolean onItemLongClick(AdapterView<?> parent, View itemView, int position, long itemId) {
            itemView.setSelected(true);

            Db.Ticket item = (Db.Ticket)parent.getItemAtPosition(position);
            db.ticket.id = item.id;
            db.selectTicketWhereId();
            pos.syslog("Selected ticket " + db.ticket.id);

            if (!db.ticket.customer_name.equals(pos.getString(R.string.invoice_fast_order))) {
                String cfgGuiCus = preferences.getString("CFG_GUI_CUS", "");
                if (cfgGuiCus.equals("C")) {
                    trans.customerMode = Trans.CustomerMode.CUSTOMER_MODE_INVOICE_UPDATE;
                    customer.promptCustomer();
                }
                else if (cfgGuiCus.equals("R")) {
                    promptReferenceInvoice(false);
                }
            }
            return true;
        }
    }

    private class OnItemClickListenerInvoice implements AdapterView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> parent2, View itemView, int position, long itemId) {
            itemView.setSelected(true);

            Db.Ticket item = (Db.Ticket) parent2.getItemAtPosition(position);
            db.ticket.id = item.id;
            db.selectTicketWhereId();
            pos.syslog("Selected ticket " + db.ticket.id);
            showInvoiceDetails();
        }
    }

    public class ArrayAdapterInvoices extends ArrayAdapter<Db.Ticket> {
        private final Context context;
        private final List<Db.Ticket> list;

        public ArrayAdapterInvoices(Context context, List<Db.Ticket> objects) {
            super(context, -1, objects);
            this.context = context;
            list = objects;
        }

        @Override
        public View getView(int position, View itemView, ViewGroup parent) {
            String thisId = String.valueOf(list.get(position).id);
            String thisTime = list.get(position).time.substring(0, 2) + ":" + list.get(position).time.substring(2, 4) + ":" + list.get(position).time.substring(4);
            String thisCustomer = list.get(position).customer_name;

            if (thisCustomer.equals("") && list.get(position).stand != 0) {
                String[] cfg_gui_tbl = pos.preferences.getString("CFG_GUI_TBL", "").split(",");
                thisCustomer = cfg_gui_tbl[list.get(position).section].split(":")[0] + " " + list.get(position).stand;
            }

            ViewHolderInvoices currentViewHolder;
            if (itemView == null) {
                LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                itemView = inflater.inflate(R.layout.list_invoices, parent, false);
                currentViewHolder = new ViewHolderInvoices();
                currentViewHolder.textId = (TextView) itemView.findViewById(R.id.textId);
                currentViewHolder.textTime = (TextView) itemView.findViewById(R.id.textTime);
                currentViewHolder.textCustomer = (TextView) itemView.findViewById(R.id.textCustomer);
                itemView.setTag(currentViewHolder);
            }
            else {
                currentViewHolder = (ViewHolderInvoices) itemView.getTag();
            }
            currentViewHolder.textId.setText(thisId);
            currentViewHolder.textTime.setText(thisTime);
            currentViewHolder.textCustomer.setText(thisCustomer);
            currentViewHolder.textCustomer.setPadding(0, 10, 0, 10);
            return itemView;
        }
    }

    static class ViewHolderInvoices {
        private TextView textId;
        private TextView textTime;
        private TextView textCustomer;
    }

    // Admin

    public class OnClickListenerAdmin implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            if (login == null) {
                promptRegistration();
            }
            else {
                promptAdminFunctions();
            }
        }
    }

    // Operator password

    private class OnEditorActionListenerPassword implements TextView.OnEditorActionListener {
        @Override
        public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {

            if (actionId == EditorInfo.IME_ACTION_DONE) {

                if (db.operator.password.equals(view.getText().toString())) {
                    pos.syslog("Logged in with password");
                    operator_logged_in = true;
                    showInvoices();
                }
                else {
                    showMain();
                }
            }
            return false;
        }
    }

    // Operator

    private class OnItemClickListenerOperator implements AdapterView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> parent, View itemView, int position, long itemId) {
            Trans.OperatorInvoiceCount item = (Trans.OperatorInvoiceCount)parent.getItemAtPosition(position);
            db.operator.id = item.id;
            db.selectOperatorWhereId();
            pos.syslog(db.operator.name);
            if (db.operator.password.equals("")) {
                pos.syslog("Logged in");
                operator_logged_in = true;
                showInvoices();
            }
            else {
                showPassword();
            }
        }
    }

    public class ArrayAdapterOperator extends ArrayAdapter<Trans.OperatorInvoiceCount> {
        private final Context context;
        private final List<Trans.OperatorInvoiceCount> list;

        public ArrayAdapterOperator(Context context, List<Trans.OperatorInvoiceCount> objects) {
            super(context, -1, objects);
            this.context = context;
            list = objects;
        }

        @Override
        public View getView(int position, View itemView, ViewGroup parent) {
            String thisName = list.get(position).name;
            int thisCount = list.get(position).count;
            String thisInvoices = "";
            if (thisCount > 1) {
                thisInvoices = thisCount + " " + pos.getString(R.string.invoices);
            }
            else if (thisCount == 1) {
                thisInvoices = thisCount + " " + pos.getString(R.string.invoice);
            }

            ViewHolderOperator currentViewHolder;
            if (itemView == null) {
                LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                itemView = inflater.inflate(R.layout.list_operators, parent, false);
                currentViewHolder = new ViewHolderOperator();
                currentViewHolder.textName = (TextView) itemView.findViewById(R.id.textName);
                currentViewHolder.textInvoiceCount = (TextView) itemView.findViewById(R.id.textInvoiceCount);
                itemView.setTag(currentViewHolder);
            }
            else {
                currentViewHolder = (ViewHolderOperator) itemView.getTag();
            }
            currentViewHolder.textName.setText(thisName);
            currentViewHolder.textInvoiceCount.setText(thisInvoices);
            currentViewHolder.textName.setPadding(0, 10, 0, 10);
            return itemView;
        }
    }

    static class ViewHolderOperator {
        private TextView textName;
        private TextView textInvoiceCount;
    }

    // Operator login

    private class OnEditorActionListenerLogin implements TextView.OnEditorActionListener {
        @Override
        public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                db.operator.login = view.getText().toString();
                pos.syslog("Looking for operator: " + db.operator.login);
                if (db.operator.login.length() > 0) {
                    int rc = db.selectOperatorWhereLogin();
                    if (rc == 0) {
                        pos.syslog("Operator found");
                        pos.syslog(db.operator.name);
                        if (db.operator.password.equals("")) {
                            pos.syslog("Logged in");
                            operator_logged_in = true;
                            showInvoices();
                        }
                        else {
                            showPassword();
                        }
                    }
                    else {
                        view.setText("");
                    }
                }
            }
            return false;
        }
    }

}
