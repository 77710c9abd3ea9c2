/*
 * Drives the restaurant floor screen. showRestaurant parses the table sections from preferences
 * into sectionList, builds the screen's buttons, and then calls getOrders. getOrders (or
 * orderListDone, which takes a supplied list) fills sharedOrderList with open tickets and calls
 * showStands, which turns each stand of the current section into a coloured tile in standList for
 * the grid adapter. Tile clicks and the prompts share currentSection and currentStand and work on
 * the ticket and ticketline records that pos.db keeps loaded. Only showRestaurant fills
 * sectionList, so showStands and the section prompts depend on it having run first.
 */
package com.garveza.pos_n_go;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class Restaurant {

    private Restaurant self = this;

    /**
     * The activity supplies preferences, the database cursor objects (db), the transaction helper
     * (trans), the views, and navigation to other screens.
     */
    private MainActivity pos;

    /**
     * Rebuilt by each showRestaurant call; each entry's section field equals its position in the
     * list, so section ids are also used as list indexes.
     */
    List<Section> sectionList;
    List<Stand> standList;
    /**
     * Open orders for every section; showStands filters them by currentSection, and promptInvoice
     * filters them again by stand.
     */
    List<Order> sharedOrderList;
    /**
     * Index into sectionList, compared directly with Order.section; it is kept across
     * showRestaurant calls, so the section shown last is reopened.
     */
    public int currentSection;
    /**
     * A stand number, not a grid position; the tile listeners set it before promptReference or
     * promptInvoice read it.
     */
    public int currentStand;

    public Restaurant(MainActivity mainActivity) {
        pos = mainActivity;
        sectionList = new ArrayList<Section>();
        standList = new ArrayList<>();
        sharedOrderList = new ArrayList<>();
        currentSection = 0;
        currentStand = 0;
        // Created once here and reused by the split, split-all and share flows; each of them
        // clears it before filling it.
        seatList = new ArrayList<Integer>();
    }

    /**
     * Stops scanning, rebuilds the sections, inflates the layout, and wires each button according
     * to preferences and the device model. It then loads the orders, which also fills the grid.
     */
    public void showRestaurant() {

        pos.stopScan();

        // Sections are configured as comma separated "name:start-end" entries
        sectionList.clear();
        // Each comma-separated entry is split on ':' and then '-'; for example
        // "Bar:1-6,Terrace:7-12" gives section 0 "Bar" with stands 1 to 6 and section 1 "Terrace"
        // with stands 7 to 12. An empty preference yields a single empty entry, which has no part
        // after ':' and so throws, and a non-numeric bound throws NumberFormatException.
        String[] tblGroups = pos.preferences.getString("CFG_GUI_TBL", "").split(",");
        int index = 0;
        for (String tblGroup : tblGroups) {
            Section section = new Section();
            // The sequential index becomes the section id, which promptSection and
            // promptSectionStand later use as a list index.
            section.section = index;
            String[] tblPieces = tblGroup.split(":");
            section.name = tblPieces[0].trim();
            String[] tblRanges = tblPieces[1].split("-");
            section.stand_start = Integer.parseInt(tblRanges[0].trim());
            section.stand_end = Integer.parseInt(tblRanges[1].trim());
            sectionList.add(section);
            ++index;
        }

        // Inflating the layout must happen before any findViewById call below, because those views
        // belong to this layout.
        pos.setContentView(R.layout.restaurant);

        if (pos.preferences.getBoolean("DEMO", false)) {
            TextView tvDemo = pos.findViewById(R.id.demo);
            tvDemo.setVisibility(View.VISIBLE);
        }

        TextView tvInvoiceHeader = pos.findViewById(R.id.invoice_header);
        tvInvoiceHeader.setText(pos.db.operator.name);

        Button btLogout = pos.findViewById(R.id.logout);
        btLogout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The flag is cleared before showMain so the main screen treats the operator as
                // logged out.
                pos.operator_logged_in = false;
                pos.showMain();
            }
        });
        // On Belvino devices with CFG_GUI_LOG set to "F", the logout button closes the activity and
        // is labelled Home.
        if (Build.MODEL.contains("Belvino") && pos.preferences.getString("CFG_GUI_LOG", "").equals("F")) {
            // Replaces the logout listener set just above, so on this model the button leaves the
            // activity instead of logging out.
            btLogout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    pos.finish();
                }
            });
            btLogout.setText("Home");
        }

        Button btAdmin = pos.findViewById(R.id.admin);
        btAdmin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Without a login the same button starts registration; its label is chosen the
                // same way just below.
                if (pos.login == null)
                    pos.promptRegistration();
                else
                    pos.promptAdminFunctions();
            }
        });
        if (pos.login == null)
            btAdmin.setText(pos.getString(R.string.registration));
        else
            btAdmin.setText(pos.getString(R.string.admin));
        // The admin button stays visible only on a Belvino device with CFG_GUI_LOG set to "F".
        // Everywhere else it is hidden.
        if(!Build.MODEL.contains("Belvino") || (Build.MODEL.contains("Belvino") && !pos.preferences.getString("CFG_GUI_LOG", "").equals("F")) ) {
            btAdmin.setVisibility(View.GONE);
        }

        Button btInvoices = pos.findViewById(R.id.invoices);
        btInvoices.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                pos.showOrders();
            }
        });

        Button btInvoiceFastOrder = pos.findViewById(R.id.invoice_fast_order);
        btInvoiceFastOrder.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // While trans reports itself disabled, no ticket is created and only the daily
                // batch sync message is shown; the same guard is used wherever a ticket is
                // created.
                if (pos.trans.isDisabled())
                    pos.confirmation(pos.getString(R.string.daily_batch_sync));
                else {
                    // newTicket leaves the new ticket loaded in pos.db.ticket, which is why the
                    // log line can read its customer fields straight after.
                    pos.trans.newTicket(0, pos.getString(R.string.invoice_fast_order), "", "", "", "");
                    pos.syslog("Customer new invoice " + pos.db.ticket.customer_id + " " + pos.db.ticket.customer_name);
                    pos.showFastOrder();
                    pos.promptOrderType(true);
                }
            }
        });
        // The fast order, waitlist and online buttons are shown only when their preference is
        // exactly "T"; any other value, including the empty default, hides them.
        if (!pos.preferences.getString("CFG_GUI_FAS", "").equals("T"))
            btInvoiceFastOrder.setVisibility(View.GONE);

        Button btInvoiceWaitlist = pos.findViewById(R.id.invoice_waitlist);
        btInvoiceWaitlist.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                pos.waitlist.showWaitlist();
            }
        });
        if (!pos.preferences.getString("CFG_GUI_WTL", "").equals("T"))
            btInvoiceWaitlist.setVisibility(View.GONE);

        Button btInvoiceFunctions = pos.findViewById(R.id.invoice_functions);
        btInvoiceFunctions.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                pos.promptInvoiceFunctions();
            }
        });

        Button btSection = pos.findViewById(R.id.section);
        // This throws if currentSection is no longer a valid index, for example when the
        // configuration now lists fewer sections than before.
        btSection.setText(sectionList.get(currentSection).name);
        btSection.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                promptSection();
            }
        });

        Button btInvoiceOnline = pos.findViewById(R.id.invoice_online);
        // The shop order count is put in front of the label defined in the layout; the layout is
        // inflated anew on each call, so the prefix does not build up.
        btInvoiceOnline.setText(pos.trans.shopCount + " " + btInvoiceOnline.getText());
        btInvoiceOnline.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                pos.shopOrder.showShopOrders();
            }
        });
        if (!pos.preferences.getString("CFG_GUI_ONL", "").equals("T"))
            btInvoiceOnline.setVisibility(View.GONE);

        GridView gridView = pos.findViewById(R.id.grid);
        // This one device model gets a two-column grid; every other model keeps the column count
        // from the layout.
        if (Build.MODEL.equals("A920"))
            gridView.setNumColumns(2);
        // The adapter holds standList itself, so showStands refills that same list and only needs
        // to notify the adapter.
        gridView.setAdapter(new ArrayAdapterScreenRestaurant(pos, standList));
        gridView.setOnItemClickListener(new OnItemClickListenerScreenRestaurant());
        gridView.setOnItemLongClickListener(new OnItemLongClickListenerScreenRestaurant());
        // The grid is empty until this call; getOrders fills sharedOrderList and then draws the
        // tiles through showStands.
        getOrders();
    }

    /**
     * Reads every local ticket with status 0 through the database's cursor style.
     * selectTicketWhereStatus loads the first row into pos.db.ticket and returns 0 when a row was
     * found, and selectTicketNext moves on until it returns non-zero. Each row is copied into a
     * new Order with terminal id 0 and an empty terminal name. If no row is found the list stays
     * empty and every stand shows as free.
     */
    public void getOrders() {
        sharedOrderList.clear();
        // The ticket object's status field serves as the query parameter, so it must be set before
        // the select.
        pos.db.ticket.status = 0;
        if (pos.db.selectTicketWhereStatus() == 0) {
            // The first row and each following row are copied field by field in the same way; a
            // change to one block must be made in the other too.
            Order order = new Order();
            order.terminal_id = 0;
            order.ticket_id = pos.db.ticket.id;
            order.terminal_name = "";
            // The operator id stored on the ticket is turned into a name here, and showStands
            // compares that name with the logged-in operator's name to pick the tile colour.
            order.operator_name = pos.db.selectOperatorNameWhereOperatorId(pos.db.ticket.operator_id);
            order.customer_name = pos.db.ticket.customer_name;
            order.time = pos.db.ticket.time;
            order.seats = pos.db.ticket.seats;
            order.state = pos.db.ticket.state;
            order.section = pos.db.ticket.section;
            order.stand = pos.db.ticket.stand;
            sharedOrderList.add(order);
            while (pos.db.selectTicketNext() == 0) {
                Order order1 = new Order();
                order1.terminal_id = 0;
                order1.ticket_id = pos.db.ticket.id;
                order1.terminal_name = "";
                order1.operator_name = pos.db.selectOperatorNameWhereOperatorId(pos.db.ticket.operator_id);
                order1.customer_name = pos.db.ticket.customer_name;
                order1.time = pos.db.ticket.time;
                order1.seats = pos.db.ticket.seats;
                order1.state = pos.db.ticket.state;
                order1.section = pos.db.ticket.section;
                order1.stand = pos.db.ticket.stand;
                sharedOrderList.add(order1);
            }
        }
        showStands();
    }

    /**
     * Lists the sections in a selector dialog; picking one makes it current, relabels the section
     * button and reloads the orders, so the grid shows that section's stands.
     */
    public void promptSection() {

        final Dialog dialog = new PosngoDialog(pos);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.prompt_selector);

        TextView tvHeader = dialog.findViewById(R.id.selector_header);
        tvHeader.setText(pos.getString(R.string.section));

        Button btCancel = dialog.findViewById(R.id.cancel);
        btCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });

        List<SelectorItem> selectorList = new ArrayList<>();
        for (Section section : sectionList) {
            SelectorItem selectorItem = new SelectorItem();
            selectorItem.id = section.section;
            selectorItem.name = section.name;
            selectorList.add(selectorItem);
        }

        ListView lvSelector = dialog.findViewById(R.id.list_selector);
        lvSelector.setAdapter(new SelectorAdapter(pos, selectorList));
        lvSelector.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                dialog.dismiss();
                SelectorItem selectorItem = (SelectorItem) parent.getItemAtPosition(position);
                // The selector id is the section's list index, which is valid because
                // showRestaurant numbered the sections by position.
                currentSection = selectorItem.id;
                Button btSection = pos.findViewById(R.id.section);
                // The button is looked up again because the activity may have changed its layout
                // while the dialog was open; when it is missing, only the data is refreshed.
                if (btSection != null)
                    btSection.setText(sectionList.get(currentSection).name);
                getOrders();
            }
        });

        // Every dialog in this class is sized to the activity's popup width and height before it
        // is shown.
        dialog.getWindow().setLayout(pos.popup_width, pos.popup_height);
        dialog.show();
    }

    /**
     * stand_start and stand_end are inclusive bounds of the stand numbers that belong to the
     * section.
     */
    public class Section {
        int section;
        String name;
        int stand_start;
        int stand_end;
    }

    /**
     * One grid tile: tickets is null for a free stand and otherwise holds the ids of the open
     * tickets on it; line1 to line5 are the tile's text lines and color is its background.
     */
    public class Stand {
        int stand;
        String line1;
        String line2;
        String line3;
        String line4;
        String line5;
        int color;
        ArrayList<Integer> tickets;
    }

    /**
     * Replaces the orders with clones of a supplied list when status is 0. For any other status
     * the list is left empty, so every stand is drawn as free. The grid is redrawn in either case.
     */
    public void orderListDone(int status, String errorMessage, List<Order> orderList) {
        sharedOrderList.clear();
        if (status == 0) {
            for (Order o: orderList) {
                Order order = (Order) o.clone();
                sharedOrderList.add(order);
            }
        }
        showStands();
    }

    /**
     * Builds one tile per stand number from stand_start to stand_end inclusive, so a section
     * "7-12" gives six tiles. Each stand scans every order, skipping orders from other sections;
     * the first matching order fills the detail lines, and later matches change the tile to a
     * count.
     */
    public void showStands() {
        standList.clear();
        int start = sectionList.get(currentSection).stand_start;
        int end = sectionList.get(currentSection).stand_end;
        for (int stand = start; stand <= end; ++stand) {
            Stand standItem = new Stand();
            // tickets stays null until an order matches, and a null list is what the click
            // listener reads as a free stand.
            standItem.tickets = null;
            boolean free = true;
            for (Order order : sharedOrderList) {
                if (order.section != currentSection) continue;
                if (order.stand == stand) {
                    standItem.stand = stand;
                    if (standItem.tickets == null)
                        standItem.tickets = new ArrayList<Integer>();
                    standItem.tickets.add(new Integer(order.ticket_id));
                    if (standItem.tickets.size() > 1) {
                        if ((order.state & 1) == 1)
                            standItem.color = pos.getResources().getColor(R.color.posngo_holds);
                        standItem.line2 = "";
                        standItem.line3 = "";
                        standItem.line4 = "";
                        standItem.line5 = pos.getString(R.string.restaurant_orders) + String.valueOf(standItem.tickets.size());
                    } else {
                        // A single order is coloured by whether the logged-in operator owns it,
                        // and the hold bit (state & 1) overrides either colour.
                        if (order.operator_name.equals(pos.db.operator.name))
                            standItem.color = pos.getResources().getColor(R.color.posngo_order_operator);
                        else
                            standItem.color = pos.getResources().getColor(R.color.posngo_order);
                        if ((order.state & 1) == 1)
                            standItem.color = pos.getResources().getColor(R.color.posngo_holds);
                        standItem.line1 = String.valueOf(stand) + " " + order.operator_name;
                        // Only the first line of a multi-line customer name fits on the tile.
                        standItem.line2 = order.customer_name.split("\n")[0];
                        standItem.line3 = pos.getString(R.string.restaurant_seats) + String.valueOf(order.seats);
                        // time is read as digits that start HHMM, so "1432" or "143205" shows as
                        // 14:32; a string shorter than four characters throws here.
                        standItem.line4 = pos.getString(R.string.restaurant_time) + order.time.substring(0,2) + ":" + order.time.substring(2,4);
                        standItem.line5 = pos.getString(R.string.restaurant_trans) + String.valueOf(order.ticket_id);
                    }
                    free = false;
                }
            }
            // No order matched this stand, so the tile shows only its number in the available
            // colour.
            if (free) {
                standItem.stand = stand;
                standItem.tickets = null;
                standItem.color = pos.getResources().getColor(R.color.posngo_available);
                standItem.line1 = String.valueOf(stand);
                standItem.line2 = "";
                standItem.line3 = "";
                standItem.line4 = "";
                standItem.line5 = "";
            }
            standList.add(standItem);
        }
        GridView gridView = pos.findViewById(R.id.grid);
        // The grid is missing when another screen's layout is active, and then only standList is
        // updated. Any exception from the cast or the notify is ignored, so the tiles simply stay
        // as they were.
        if (gridView != null) {
            try {
                ArrayAdapterScreenRestaurant arrayAdapter = (ArrayAdapterScreenRestaurant) gridView.getAdapter();
                arrayAdapter.notifyDataSetChanged();
            }
            catch (Exception e) {}
        }
    }

    /**
     * Used instead of direct ticket creation when CFG_GUI_CUS is "R", so the new ticket carries
     * typed reference text. currentStand must already hold the tapped stand, since the ok listener
     * reads it when the user confirms.
     */
    public void promptReference() {

        final Dialog dialog = new PosngoDialog(pos);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.prompt_reference);

        final EditText customer = dialog.findViewById(R.id.editCustomer);

        Button btCancel = dialog.findViewById(R.id.cancel);
        btCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });

        // The ok button creates the ticket with the typed reference as
        // customer name, at the section and stand stored before the dialog opened.
        Button btOk = dialog.findViewById(R.id.ok);
        btOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                if (pos.trans.isDisabled())
                    pos.confirmation(pos.getString(R.string.daily_batch_sync));
                else {
                    // The stand is read when ok is pressed, not when the dialog opened, so another
                    // tile tap in between would change it.
                    pos.trans.newTicketRestaurant(0, customer.getText().toString(), currentSection, currentStand);
                    pos.syslog("Customer new restaurant invoice " + pos.db.ticket.customer_id + " " + pos.db.ticket.customer_name);
                    pos.showOrder();
                    pos.promptOrderType(true);
                }
            }
        });

        dialog.getWindow().setLayout(pos.popup_width, pos.popup_height);
        dialog.show();
    }

    /**
     * A long press always starts a new ticket on the stand, even if it already has orders; this is
     * how one stand can end up with several tickets. Returning true consumes the press, so no
     * normal click follows.
     */
    private class OnItemLongClickListenerScreenRestaurant implements AdapterView.OnItemLongClickListener {
        @Override
        public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
            Stand standItem = (Stand) parent.getItemAtPosition(position);
            currentStand = standItem.stand;
            if (pos.preferences.getString("CFG_GUI_CUS", "").equals("R"))
                promptReference();
            else {
                if (pos.trans.isDisabled())
                    pos.confirmation(pos.getString(R.string.daily_batch_sync));
                else {
                    pos.trans.newTicketRestaurant(0, "", currentSection, currentStand);
                    pos.syslog("Customer new restaurant invoice " + pos.db.ticket.customer_id + " " + pos.db.ticket.customer_name);
                    pos.showOrder();
                    pos.promptOrderType(true);
                }
            }
            return true;
        }
    }

    /**
     * On a normal tap, a free stand starts a new ticket (with or without a reference prompt), a
     * stand with several tickets opens a chooser, and a stand with one ticket opens that ticket.
     */
    private class OnItemClickListenerScreenRestaurant implements AdapterView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            Stand standItem = (Stand) parent.getItemAtPosition(position);
            currentStand = standItem.stand;
            if (standItem.tickets == null) {
                if (pos.preferences.getString("CFG_GUI_CUS", "").equals("R"))
                    promptReference();
                else {
                    if (pos.trans.isDisabled())
                        pos.confirmation(pos.getString(R.string.daily_batch_sync));
                    else {
                        pos.trans.newTicketRestaurant(0, "", currentSection, currentStand);
                        pos.syslog("Customer new restaurant invoice " + pos.db.ticket.customer_id + " " + pos.db.ticket.customer_name);
                        pos.showOrder();
                        pos.promptOrderType(true);
                    }
                }
            } else {
                if (standItem.tickets.size() > 1)
                    promptInvoice();
                else {
                    int index = 0;
                    // Linear search for the order whose ticket id is the stand's only ticket. The
                    // id came from sharedOrderList in showStands, so it is normally found; if the
                    // list changed in between, index reaches the size and the get below throws.
                    while (index < sharedOrderList.size() && sharedOrderList.get(index).ticket_id != standItem.tickets.get(0).intValue())
                        ++index;
                    // The id and status act as query parameters; selectTicketWhereIdAndStatus
                    // loads the full ticket into pos.db.ticket, which showOrder then displays.
                    pos.db.ticket.id = sharedOrderList.get(index).ticket_id;
                    pos.db.ticket.status = 0;
                    pos.db.selectTicketWhereIdAndStatus();
                    pos.showOrder();
                }
            }
        }
    }

    /**
     * Lists only the orders on currentSection and currentStand; choosing one loads that ticket the
     * same way as a single-ticket tap and opens it.
     */
    private void promptInvoice() {

        final Dialog dialog = new PosngoDialog(pos);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.prompt_invoice_list);

        TextView tvName = dialog.findViewById(R.id.name);
        tvName.setText(pos.getString(R.string.select_order));

        Button cancel = dialog.findViewById(R.id.cancel);
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });

        ListView lvInvoices = dialog.findViewById(R.id.list_invoices);
        List<Order> orderList = new ArrayList<>();
        for (int index = 0; index < sharedOrderList.size(); ++index)
            if (sharedOrderList.get(index).section == currentSection && sharedOrderList.get(index).stand == currentStand)
                orderList.add(sharedOrderList.get(index));
        lvInvoices.setAdapter(new ArrayAdapterInvoices(pos, orderList));
        lvInvoices.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                dialog.dismiss();
                Order order = (Order) parent.getItemAtPosition(position);
                pos.db.ticket.id = order.ticket_id;
                pos.db.ticket.status = 0;
                pos.db.selectTicketWhereIdAndStatus();
                pos.showOrder();
            }
        });

        dialog.getWindow().setLayout(pos.popup_width, pos.popup_height);
        dialog.show();
    }


    /**
     * Grid adapter over standList. The -1 resource is never used, because getView inflates its own
     * tile layout and reuses recycled views through the holder kept in their tag.
     */
    public class ArrayAdapterScreenRestaurant extends ArrayAdapter<Stand> {

        private final Context context;
        private final List<Stand> list;

        public ArrayAdapterScreenRestaurant(Context context, List<Stand> list) {
            super(context, -1, list);
            this.context = context;
            this.list = list;
        }

        @Override
        public View getView(int position, View view, ViewGroup parent) {
            ViewHolderScreenRestaurant holder = null;
            // A new view gets its child views looked up once and stored as a tag; a recycled view
            // reuses them, and the text and colour are rebound on every call in either case.
            if (view == null) {
                LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                view = inflater.inflate(R.layout.grid_restaurant, parent, false);
                holder = new ViewHolderScreenRestaurant();
                holder.layout = view.findViewById(R.id.layout);
                holder.line1 = view.findViewById(R.id.line1);
                holder.line2 = view.findViewById(R.id.line2);
                holder.line3 = view.findViewById(R.id.line3);
                holder.line4 = view.findViewById(R.id.line4);
                holder.line5 = view.findViewById(R.id.line5);
                view.setTag(holder);
            } else {
                holder = (ViewHolderScreenRestaurant) view.getTag();
            }
            holder.line1.setText(list.get(position).line1);
            holder.line2.setText(list.get(position).line2);
            holder.line3.setText(list.get(position).line3);
            holder.line4.setText(list.get(position).line4);
            holder.line5.setText(list.get(position).line5);
            // A fresh rounded rectangle is built for each bind, with fill and stroke both in the
            // stand colour, so the tile shows as one solid rounded block.
            GradientDrawable layoutBackground = new GradientDrawable();
            layoutBackground.setShape(GradientDrawable.RECTANGLE);
            layoutBackground.setColor(list.get(position).color);
            layoutBackground.setStroke(2, list.get(position).color);
            layoutBackground.setCornerRadius(10);
            // setBackground needs API 16; older versions keep the layout's own background and lose
            // the tile colour.
            if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
                holder.layout.setBackground(layoutBackground);
            return view;
        }
    }

    /**
     * Caches the tile's layout and its five text views so that recycled grid cells skip the
     * lookups.
     */
    static class ViewHolderScreenRestaurant {
        private LinearLayout layout;
        private TextView line1;
        private TextView line2;
        private TextView line3;
        private TextView line4;
        private TextView line5;
    }

    /**
     * List adapter for the multi-ticket chooser, showing id, time and customer per order; it reads
     * the section names from preferences rather than from sectionList.
     */
    public class ArrayAdapterInvoices extends ArrayAdapter<Order> {

        private final Context context;
        private final List<Order> list;

        public ArrayAdapterInvoices(Context context, List<Order> list) {
            super(context, -1, list);
            this.context = context;
            this.list = list;
        }

        @Override
        public View getView(int position, View view, ViewGroup parent) {
            String id = String.valueOf(list.get(position).ticket_id);
            // time is shown as HH:MM:SS with everything after the fourth character as seconds, so
            // "143205" becomes 14:32:05; it needs at least four characters.
            String time = list.get(position).time.substring(0,2) + ":" + list.get(position).time.substring(2,4) + ":" + list.get(position).time.substring(4);
            String customer = list.get(position).customer_name;
            // An order with no customer name but a stand is labelled with its section's name from
            // CFG_GUI_TBL and the stand number, for example "Terrace 9" for section 1, stand 9
            // with the configuration "Bar:1-6,Terrace:7-12".
            if (customer.equals("") && list.get(position).stand != 0)
                customer = pos.preferences.getString("CFG_GUI_TBL", "").split(",")[list.get(position).section].split(":")[0] + " " + list.get(position).stand;
            ViewHolderInvoices holder = null;
            if (view == null) {
                LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                view = inflater.inflate(R.layout.list_invoices, parent, false);
                holder = new ViewHolderInvoices();
                holder.textId = view.findViewById(R.id.textId);
                holder.textTime = view.findViewById(R.id.textTime);
                holder.textCustomer = view.findViewById(R.id.textCustomer);
                view.setTag(holder);
            } else {
                holder = (ViewHolderInvoices) view.getTag();
            }
            holder.textId.setText(id);
            holder.textTime.setText(time);
            holder.textCustomer.setText(customer);

            return view;
        }
    }

    /**
     * Caches the three text views of a recycled invoice row.
     */
    static class ViewHolderInvoices {
        private TextView textId;
        private TextView textTime;
        private TextView textCustomer;
    }

    /**
     * Seat numbers gathered from checked boxes (or every seat in splitAllSeats); these are the
     * seats whose lines move, or share, to other tickets.
     */
    List<Integer> seatList;
    /**
     * Set by the split-all button and reset only on a first run, so later calls to promptSeatSplit
     * skip the dialog and continue splitting automatically.
     */
    private boolean splitAll;

    /**
     * Splits the ticket in pos.trans.splitTicketFrom by seat. A first run resets split-all mode; a
     * later run in split-all mode goes straight to splitAllSeats. Otherwise a checkbox is built
     * for each seat found on the ticket's lines. backToInvoices matters only when fewer than two
     * seats remain on a later run.
     */
    public void promptSeatSplit(boolean firstRun, boolean backToInvoices) {

        int seats = 0;
        if (firstRun) {
            splitAll = false;
        } else {
            if (splitAll) {
                splitAllSeats();
                return;
            }
        }

        final Dialog dialog = new PosngoDialog(pos);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.prompt_seats);

        TextView tvInvoice = dialog.findViewById(R.id.invoice);
        tvInvoice.setText(pos.trans.splitTicketCustomer);

        Button btSeatSplitAll = dialog.findViewById(R.id.split_all);
        btSeatSplitAll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                splitAll = true;
                splitAllSeats();
            }
        });

        Button btCancel = dialog.findViewById(R.id.cancel);
        btCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                if (!firstRun)
                    pos.showInvoices();
            }
        });

        final LinearLayout layout = dialog.findViewById(R.id.checkboxes);
        // ticket_id acts as the query parameter; each seat found is left in pos.db.id, and
        // selectIdNext moves to the next one until it returns non-zero.
        pos.db.ticketline.ticket_id = pos.trans.splitTicketFrom;
        if (pos.db.selectTicketlineSeatsWhereTicketId() == 0) {
            CheckBox cbSeat = new CheckBox(pos);
            cbSeat.setTextColor(pos.getResources().getColor(R.color.posngo_button_border));
            cbSeat.setTextSize(pos.getResources().getDimension(R.dimen.posngo_font_text));
            cbSeat.setText(pos.getString(R.string.seat) + " " + String.valueOf(pos.db.id));
            // The checkbox id is the seat number itself, which the ok and print listeners read
            // back as seat ids.
            cbSeat.setId(pos.db.id);
            layout.addView(cbSeat);
            ++seats;
            while (pos.db.selectIdNext() == 0) {
                cbSeat = new CheckBox(pos);
                cbSeat.setTextColor(pos.getResources().getColor(R.color.posngo_button_border));
                cbSeat.setTextSize(pos.getResources().getDimension(R.dimen.posngo_font_text));
                cbSeat.setText(pos.getString(R.string.seat) + " " + String.valueOf(pos.db.id));
                cbSeat.setId(pos.db.id);
                layout.addView(cbSeat);
                ++seats;
            }
        }
        // Splitting needs at least two seats. On the first run the user is told so. On later runs
        // the source ticket is either printed or the invoice list is shown. The dialog
        // built above is never shown in this case.
        if (seats < 2) {
            if (firstRun)
                pos.confirmation(pos.getString(R.string.split_single_seat));
            else {
                if (backToInvoices) {
                    printSplitReceipt(pos.trans.splitTicketFrom, MainActivity.SCREEN_INVOICES);
                } else {
                    pos.showInvoices();
                }
            }
            return;
        }

        // The ok button moves the checked seats to a new ticket without printing, then calls
        // promptSeatSplit again with firstRun false, so the user can keep splitting the seats that
        // remain.
        Button btSeatSplitOk = dialog.findViewById(R.id.ok);
        btSeatSplitOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                seatList.clear();
                for (int cnt = 0; cnt < layout.getChildCount(); ++cnt) {
                    CheckBox cbSeat = (CheckBox) layout.getChildAt(cnt);
                    if (cbSeat.isChecked())
                        seatList.add(cbSeat.getId());
                }
                dialog.dismiss();
                if (seatList.size() > 0) {
                    // The note names the moved seats; for seats 2 and 4 it is a newline, the seats
                    // label, then " 2 4", while a single seat uses the singular label.
                    String transNote = "";
                    if (seatList.size() == 1)
                        transNote = "\n" + pos.getString(R.string.seat) + " " +
                                String.valueOf(seatList.get(0));
                    else {
                        transNote = "\n" + pos.getString(R.string.seats);
                        for (int seat : seatList)
                            transNote += " " + String.valueOf(seat);
                    }
                    pos.trans.newTicketDuplicate(pos.trans.splitTicketFrom, transNote);
                    // newTicketDuplicate leaves the new ticket loaded in pos.db.ticket, so its id
                    // becomes the split target.
                    pos.trans.splitTicketTo = pos.db.ticket.id;
                    // Each checked seat's lines are reassigned from the source ticket to the new
                    // one, which leaves only the unchecked seats on the source.
                    for (int seat : seatList)
                        pos.db.updateTicketlineTicketIdWhereTicketIdAndSeatId(pos.trans.splitTicketFrom, seat, pos.trans.splitTicketTo);
                    promptSeatSplit(false, false);
                } else {
                    pos.showInvoices();
                }
            }
        });

        // Same move as ok, but it then prints the new ticket, returning to the split screen. With
        // nothing checked, no ticket is created and the source ticket is printed with the invoice
        // list as the next screen.
        Button btSeatSplitPrint = dialog.findViewById(R.id.print);
        btSeatSplitPrint.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                seatList.clear();
                for (int cnt = 0; cnt < layout.getChildCount(); ++cnt) {
                    CheckBox cbSeat = (CheckBox) layout.getChildAt(cnt);
                    if (cbSeat.isChecked())
                        seatList.add(cbSeat.getId());
                }
                dialog.dismiss();
                if (seatList.size() > 0) {
                    String transNote = "";
                    if (seatList.size() == 1)
                        transNote = "\n" + pos.getString(R.string.seat) + " " +
                                String.valueOf(seatList.get(0));
                    else {
                        transNote = "\n" + pos.getString(R.string.seats);
                        for (int seat : seatList)
                            transNote += " " + String.valueOf(seat);
                    }
                    pos.trans.newTicketDuplicate(pos.trans.splitTicketFrom, transNote);
                    pos.trans.splitTicketTo = pos.db.ticket.id;
                    for (int seat : seatList)
                        pos.db.updateTicketlineTicketIdWhereTicketIdAndSeatId(pos.trans.splitTicketFrom, seat, pos.trans.splitTicketTo);
                    // Prints only the new split ticket. With nothing checked, no lines move and the
                    // source ticket is printed.
                    printSplitReceipt(pos.trans.splitTicketTo, MainActivity.SCREEN_SEAT_SPLIT);
                } else {
                    printSplitReceipt(pos.trans.splitTicketFrom, MainActivity.SCREEN_INVOICES);
                }
            }
        });

        dialog.getWindow().setLayout(pos.popup_width, pos.popup_height);
        dialog.show();

    }


    /**
     * Moves the second seat found (seatList index 1) to a new ticket, leaving the first seat on
     * the source, and prints the new ticket with the split screen as the next screen. Each later
     * promptSeatSplit call in split-all mode comes back here, so seats 1, 2, 3 become tickets for
     * seat 2 and then seat 3, after which one seat remains and the source is printed.
     */
    public void splitAllSeats() {
        seatList.clear();
        int seats = 0;
        pos.db.ticketline.ticket_id = pos.trans.splitTicketFrom;
        if (pos.db.selectTicketlineSeatsWhereTicketId() == 0) {
            seatList.add(pos.db.id);
            ++seats;
            while (pos.db.selectIdNext() == 0) {
                seatList.add(pos.db.id);
                ++seats;
            }
        }
        // With fewer than two seats there is nothing to split, so the source ticket is printed and
        // the invoice list follows.
        if (seats < 2) {
            printSplitReceipt(pos.trans.splitTicketFrom, MainActivity.SCREEN_INVOICES);
            return;
        }
        String transNote = "\n" + pos.getString(R.string.seat) + " " + String.valueOf(seatList.get(1));
        pos.trans.newTicketDuplicate(pos.trans.splitTicketFrom, transNote);
        pos.trans.splitTicketTo = pos.db.ticket.id;
        pos.db.updateTicketlineTicketIdWhereTicketIdAndSeatId(pos.trans.splitTicketFrom, seatList.get(1).intValue(), pos.trans.splitTicketTo);
        printSplitReceipt(pos.trans.splitTicketTo, MainActivity.SCREEN_SEAT_SPLIT);
    }

    /**
     * Lets the user move the current ticket line to another seat. The list runs from 1 to the
     * ticket's seat count plus one extra entry that adds a seat; for 3 seats it offers seats 1, 2,
     * 3 and "add seat" 4.
     */
    public void promptSeatMove() {

        final Dialog dialog = new PosngoDialog(pos);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.prompt_selector);

        TextView tvHeader = dialog.findViewById(R.id.selector_header);
        tvHeader.setText(pos.getString(R.string.seat));

        Button btCancel = dialog.findViewById(R.id.cancel);
        btCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });

        List<SelectorItem> selectorList = new ArrayList<>();
        for (int seat = 1; seat <= pos.db.ticket.seats; ++seat) {
            SelectorItem selectorItem = new SelectorItem();
            selectorItem.id = seat;
            selectorItem.name = pos.getString(R.string.seat) + " " + String.valueOf(selectorItem.id);
            selectorList.add(selectorItem);
        }
        SelectorItem seatItem = new SelectorItem();
        seatItem.id = pos.db.ticket.seats + 1;
        seatItem.name = pos.getString(R.string.seat_add) + " " + String.valueOf(seatItem.id);
        selectorList.add(seatItem);

        ListView lvSelector = dialog.findViewById(R.id.list_selector);
        lvSelector.setAdapter(new SelectorAdapter(pos, selectorList));
        lvSelector.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                dialog.dismiss();
                SelectorItem selectorItem = (SelectorItem) parent.getItemAtPosition(position);
                // The chosen seat is placed in the ticketline buffer before
                // updateTicketlineSeatIterative, which applies it to the line.
                pos.db.ticketline.seat = selectorItem.id;
                pos.trans.updateTicketlineSeatIterative();
                // This comparison uses the seat count from before the increment, so only the extra
                // entry grows the ticket; the new count is then saved and logged.
                if (selectorItem.id == (pos.db.ticket.seats + 1)) {
                    ++pos.db.ticket.seats;
                    pos.db.updateTicketWhereId();
                    pos.syslog("Seats update invoice " + pos.db.ticket.id + " " + pos.db.ticket.seats);
                }
                pos.showOrderDetails(true);
            }
        });

        dialog.getWindow().setLayout(pos.popup_width, pos.popup_height);
        dialog.show();

    }

    /**
     * Shares the current ticket line across seats. The line's own seat is pre-checked and
     * disabled, so it is always part of the selection, and confirming with any other seat checked
     * splits the price evenly among all checked seats.
     */
    public void promptSeatShare() {

        final Dialog dialog = new PosngoDialog(pos);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.prompt_seats_share);

        TextView tvSeatItem = dialog.findViewById(R.id.item);
        tvSeatItem.setText(pos.db.ticketline.name);

        Button btCancel = dialog.findViewById(R.id.cancel);
        btCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });

        final LinearLayout layout = dialog.findViewById(R.id.checkboxes);
        for (int seat = 1; seat <= pos.db.ticket.seats; ++seat) {
            CheckBox cbSeat = new CheckBox(pos);
            cbSeat.setTextColor(pos.getResources().getColor(R.color.posngo_button_border));
            cbSeat.setTextSize(pos.getResources().getDimension(R.dimen.posngo_font_text));
            cbSeat.setText(pos.getString(R.string.seat) + " " + String.valueOf(seat));
            cbSeat.setPadding(0, 5, 0, 5);
            cbSeat.setId(seat);
            if ((seat) == pos.db.ticketline.seat) {
                cbSeat.setChecked(true);
                cbSeat.setEnabled(false);
            }
            layout.addView(cbSeat);
        }

        Button btSeatSplitOk = dialog.findViewById(R.id.ok);
        btSeatSplitOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                seatList.clear();
                for (int cnt = 0; cnt < layout.getChildCount(); ++cnt) {
                    CheckBox cbSeat = (CheckBox) layout.getChildAt(cnt);
                    if (cbSeat.isChecked())
                        seatList.add(cbSeat.getId());
                }
                dialog.dismiss();
                // With only the line's own seat checked the list holds one entry, and nothing is
                // inserted or redrawn.
                if (seatList.size() > 1) {
                    // These values are copied first because pos.db.ticketline is reused as the
                    // insert buffer and overwritten inside the loop.
                    int ticketline_id = pos.db.ticketline.id;
                    int units = pos.db.ticketline.units;
                    int seat = pos.db.ticketline.seat;
                    // Integer division drops the remainder; if amountToInt gives 1000 and three
                    // seats are checked, each share is 333.
                    int amount = pos.trans.amountToInt(pos.db.ticketline.price) / seatList.size();
                    pos.syslog("Split amount: " + amount);
                    // For each other seat, two child lines of the original are inserted: one with
                    // negative units on the original seat and one with positive units on the new
                    // seat, both priced at the share. With three seats checked, this makes four
                    // inserted lines.
                    for (int newSeat : seatList) {
                        if (newSeat == seat)
                            continue;
                        pos.db.ticketline.units = -units;
                        pos.db.ticketline.price = pos.trans.intToAmount(amount);
                        pos.db.ticketline.ticketline_id_parent = ticketline_id;
                        pos.db.ticketline.seat = seat;
                        pos.db.ticketline.printed = 0;
                        pos.db.ticketline.state = 2;
                        pos.db.insertTicketline();
                        // units is restored to positive because the previous insert left it
                        // negated in the shared buffer.
                        pos.db.ticketline.units = units;
                        pos.db.ticketline.price = pos.trans.intToAmount(amount);
                        pos.db.ticketline.ticketline_id_parent = ticketline_id;
                        pos.db.ticketline.seat = newSeat;
                        pos.db.ticketline.printed = 0;
                        pos.db.ticketline.state = 2;
                        pos.db.insertTicketline();
                    }
                    pos.showOrderDetails(true);
                }
            }
        });
        dialog.getWindow().setLayout(pos.popup_width, pos.popup_height);
        dialog.show();

    }

    /**
     * Reassigns the current ticket in two steps: first a section selector, then a selector of that
     * section's stands. The choice is written to pos.db.ticket and saved, and the screen is not
     * redrawn here.
     */
    public void promptSectionStand() {

        final Dialog dialog = new PosngoDialog(pos);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.prompt_selector);

        TextView tvHeader = dialog.findViewById(R.id.selector_header);
        tvHeader.setText(pos.getString(R.string.section));

        Button btCancel = dialog.findViewById(R.id.cancel);
        btCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });

        List<SelectorItem> selectorList = new ArrayList<>();
        for (Section section : sectionList) {
            SelectorItem selectorItem = new SelectorItem();
            selectorItem.id = section.section;
            selectorItem.name = section.name;
            selectorList.add(selectorItem);
        }

        ListView lvSelector = dialog.findViewById(R.id.list_selector);
        lvSelector.setAdapter(new SelectorAdapter(pos, selectorList));
        lvSelector.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                dialog.dismiss();
                SelectorItem selectorItem = (SelectorItem) parent.getItemAtPosition(position);
                // final so the nested stand listener can read the chosen section after this
                // listener returns.
                final int section = selectorItem.id;
                final Dialog dialog2 = new PosngoDialog(pos);
                dialog2.requestWindowFeature(Window.FEATURE_NO_TITLE);
                dialog2.setContentView(R.layout.prompt_selector);
                TextView tvHeader = dialog2.findViewById(R.id.selector_header);
                tvHeader.setText(pos.getString(R.string.stand));
                Button btCancel = dialog2.findViewById(R.id.cancel);
                btCancel.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        dialog2.dismiss();
                    }
                });
                List<SelectorItem> selectorList = new ArrayList<>();
                // The stand range comes from the section just picked, which can differ from
                // currentSection.
                int start = sectionList.get(section).stand_start;
                int end = sectionList.get(section).stand_end;
                for (int stand = start; stand <= end; ++stand) {
                    SelectorItem standItem = new SelectorItem();
                    standItem.id = stand;
                    standItem.name = pos.getString(R.string.stand) + " " + String.valueOf(standItem.id);
                    selectorList.add(standItem);
                }
                ListView lvSelector = dialog2.findViewById(R.id.list_selector);
                lvSelector.setAdapter(new SelectorAdapter(pos, selectorList));
                lvSelector.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        dialog2.dismiss();
                        SelectorItem selectorItem = (SelectorItem) parent.getItemAtPosition(position);
                        int stand = selectorItem.id;
                        pos.db.ticket.section = section;
                        pos.db.ticket.stand = stand;
                        // The ticket already loaded in pos.db.ticket is updated by its id, with
                        // only its section and stand changed by this code.
                        pos.db.updateTicketWhereId();
                    }
                });
                dialog2.getWindow().setLayout(pos.popup_width, pos.popup_height);
                dialog2.show();
            }
        });

        dialog.getWindow().setLayout(pos.popup_width, pos.popup_height);
        dialog.show();

    }

    /**
     * Reloads the ticket and recalculates tax and total from its current lines, which a split has
     * just changed, then prints on the thread pool executor. printReceiptDone then shows the given
     * screen: the invoice list after a source ticket, this split prompt after a new split ticket.
     */
    void printSplitReceipt(int ticketId, int screen) {
        // The id acts as the query parameter, and selectTicketWhereId reloads that ticket into
        // pos.db.ticket before the totals are recalculated.
        pos.db.ticket.id = ticketId;
        pos.db.selectTicketWhereId();
        pos.trans.calculateTax();
        pos.trans.calculateTotal();
        new PrintReceipt(pos, 0, screen).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[0]);
    }


}
