/*
 * Records point-of-sale work in the database and computes money totals, by filling the shared
 * record objects on Db (ticket, ticketline, taxline, payment, tax, product, discount) and then
 * calling Db's insert, update, select and delete methods. Db queries are walked as cursors: a
 * select method counts as having loaded a first row into the shared record when it returns 0, and
 * the matching selectXNext returns 0 for each further row, so a helper that queries the same
 * record replaces what it held. Money moves as strings like "12.34" and is turned into integer
 * cents by amountToInt and back by intToAmount for every sum. Callers must load db.ticket or
 * db.ticketline before the methods that read them, and init must run after construction to build
 * the tender list and read tax and button preferences. Results are left in public fields for other
 * code to read.
 */
package com.garveza.pos_n_go;

import android.os.Build;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

//Trans is for functions that write to database

public class Trans {

    /**
     * Separator between ticketline records in the string newTicketOrder parses; it is the ASCII
     * group separator, code 29.
     */
    public final char GS = (char) 29;
    /**
     * Separator between the fields of one such record.
     */
    public final char TAB = (char) 9;

    /**
     * Activity giving access to preferences, string resources and the syslog logger;
     * newTicketOrder also goes through its db reference.
     */
    private MainActivity pos;
    private Db db;

    /**
     * Read from CFG_TAX_INC by init. When true, ticketline prices are treated as already holding
     * tax, which changes both the taxable base in calculateTaxline and whether tax is added to the
     * total in calculateTotal and calculateTotalExtended.
     */
    public boolean taxIncluded;
    /**
     * Set by init from CFG_GUI_BST: 2 or 3 when the preference says so, otherwise 1. The font size
     * comes from CFG_GUI_BFS with a default of 24; neither value is read in this class.
     */
    public int buttonStyle;
    public int buttonFontSize;

    /**
     * Reset to 0 by init; nothing else in this class changes it.
     */
    public int shopCount;

    // Function access levels
    //***********************************************
    public boolean isOperatorAccess(OperatorAccess operatorAccess) {
        // Each OperatorAccess value owns the bit at its ordinal position in the operator's access
        // mask, and the test passes only when that bit is set. For example an access value of 65
        // (binary 1000001) grants OPERATOR_ACCESS_END_OF_DAY (bit 0) and
        // OPERATOR_ACCESS_ORDER_VOID (bit 6) and nothing else. db.operator must already hold the
        // current operator.
        return (db.operator.access & (1 << operatorAccess.ordinal())) == (1 << operatorAccess.ordinal());
    }

    /**
     * The declaration order fixes each permission's bit, so inserting or reordering constants
     * changes what every stored access mask means; new values belong at the end.
     */
    enum OperatorAccess {
        OPERATOR_ACCESS_END_OF_DAY,
        OPERATOR_ACCESS_SALES_REPORT,
        OPERATOR_ACCESS_OPERATOR_SALES_REPORT,
        OPERATOR_ACCESS_OPEN_DRAWER,
        OPERATOR_ACCESS_ORDER_NEW,
        OPERATOR_ACCESS_ORDER_EDIT,
        OPERATOR_ACCESS_ORDER_VOID,
        OPERATOR_ACCESS_ORDER_DISCOUNT,
        OPERATOR_ACCESS_ITEM_DISCOUNT,
        OPERATOR_ACCESS_ITEM_TAX,
        OPERATOR_ACCESS_INVENTORY,
        OPERATOR_ACCESS_ITEM_SELL_PRICE
    }

    // Modifier groups
    //***********************************************
    public ModGroupTicketline modGroupTicketline;
    /**
     * Neither modGroupTicketline nor this list is filled in this class; the constructor only
     * creates them empty.
     */
    List<ModGroupTicketline> modGroupList;

    /**
     * Record for one modifier group attached to a ticketline. clone returns a shallow copy through
     * Object.clone, so the name string is shared rather than copied, and it returns null if
     * copying fails.
     */
    public class ModGroupTicketline implements Cloneable {
        int id;
        int max;
        String name;
        int order;
        int ticketline_id;

        @Override
        protected Object clone() {
            try {
                return super.clone();
            }
            catch(Exception e) {
                return null;
            }
        }
    }

    /**
     * These three values are not read or written anywhere in this class.
     */
    public int modGroupListIndex;
    public int modGroupProductParent;
    public int modGroupTicketlineParent;

    /**
     * Starts a ticket for a customer with billing and shipping text and returns 0. Every ticket
     * field is assigned, so nothing from the previously loaded ticket carries over: status 0, one
     * seat, no operator override and no section or stand. The operator is taken from db.operator,
     * which must be loaded first.
     */
    public int newTicket(int customer_id, String customer_name, String customer_reference, String customer_email, String customer_bill, String customer_ship) {
        Calendar calendar = Calendar.getInstance();
        // Both strings come from the same Calendar reading, so date and time describe one instant:
        // eight digits of year, month and day, and six digits of 24-hour time.
        String date = new SimpleDateFormat("yyyyMMdd").format(calendar.getTime());
        String time = new SimpleDateFormat("HHmmss").format(calendar.getTime());
        db.ticket.operator_id = db.operator.id;
        db.ticket.status = 0;
        db.ticket.customer_id = customer_id;
        db.ticket.date = date;
        db.ticket.time = time;
        db.ticket.customer_name = customer_name;
        db.ticket.customer_reference = customer_reference;
        db.ticket.customer_email = customer_email;
        db.ticket.customer_bill = customer_bill;
        db.ticket.customer_ship = customer_ship;
        db.ticket.operator_override = 0;
        db.ticket.seats = 1;
        db.ticket.options = "";
        db.ticket.state = 0;
        db.ticket.section = 0;
        db.ticket.stand = 0;
        // The id logged next is whatever db.ticket.id holds after the insert; newTicketOrder
        // relies on that same value to attach its lines to the new ticket.
        db.insertTicket(0);
        pos.syslog("New ticket " + db.ticket.id);
        return 0;
    }

    /**
     * Starts a ticket like newTicket, with no billing or shipping text but with an operator
     * override, then adds one ticketline for each well-formed record in ticketlines. Fields are
     * product id, units, unit price and note: "12\t2\t3.50\tno ice" + GS + "7\t1\t1.00\t" adds two
     * lines, the second with an empty note. A non-numeric id or unit count throws
     * NumberFormatException after the ticket has already been inserted.
     */
    public int newTicketOrder(int customer_id, String customer_name, String customer_reference, String customer_email, int operator_override, String ticketlines) {
        Calendar calendar = Calendar.getInstance();
        String date = new SimpleDateFormat("yyyyMMdd").format(calendar.getTime());
        String time = new SimpleDateFormat("HHmmss").format(calendar.getTime());
        db.ticket.operator_id = db.operator.id;
        db.ticket.status = 0;
        db.ticket.customer_id = customer_id;
        db.ticket.date = date;
        db.ticket.time = time;
        db.ticket.customer_name = customer_name;
        db.ticket.customer_reference = customer_reference;
        db.ticket.customer_email = customer_email;
        db.ticket.customer_bill = "";
        db.ticket.customer_ship = "";
        db.ticket.operator_override = operator_override;
        db.ticket.seats = 1;
        db.ticket.options = "";
        db.ticket.state = 0;
        db.ticket.section = 0;
        db.ticket.stand = 0;
        db.insertTicket(0);
        pos.syslog("New ticket (order) " + db.ticket.id);
        // The limit of -1 keeps trailing empty fields, so a record ending in an empty note still
        // has four fields; without it "7\t1\t1.00\t" would split into three and be skipped.
        String[] lines = ticketlines.split(String.valueOf(GS),-1);
        for (String line: lines) {
            String[] items = line.split(String.valueOf(TAB),-1);
            // Records with any other field count are skipped, which also covers the single empty
            // record produced by an empty string or by a trailing GS.
            if (items.length == 4) {
                pos.db.product.id = Integer.parseInt(items[0]);
                // Code, name and tax type come from the product row looked up here, while units
                // and price come from the record, so the price sent with the order is kept even
                // when it differs from the product's selling price.
                pos.db.selectProductWhereId();
                pos.db.ticketline.ticket_id = pos.db.ticket.id;
                pos.db.ticketline.product_id = pos.db.product.id;
                pos.db.ticketline.tax_type_id = pos.db.product.tax_type_id;
                pos.db.ticketline.units = Integer.parseInt(items[1]);
                // The price string is stored as given; later totals pass it to amountToInt, which
                // needs the whole.cents form with two fraction digits.
                pos.db.ticketline.price = items[2];
                pos.db.ticketline.code = pos.db.product.code;
                pos.db.ticketline.name = pos.db.product.name;
                pos.db.ticketline.note = items[3];
                pos.db.ticketline.ticketline_id_parent = 0;
                pos.db.ticketline.seat = 1;
                pos.db.ticketline.printed = 0;
                pos.db.ticketline.state = 0;
                pos.db.insertTicketline();
            }
        }
        return 0;
    }

    /**
     * Starts a ticket for a table: section and stand are stored on the ticket and every other
     * customer field is cleared. newTicketDuplicate later uses a non-zero stand to build a name
     * from the CFG_GUI_TBL list. Returns 0.
     */
    public int newTicketRestaurant(int customer_id, String customer_name, int section, int stand) {
        Calendar calendar = Calendar.getInstance();
        String date = new SimpleDateFormat("yyyyMMdd").format(calendar.getTime());
        String time = new SimpleDateFormat("HHmmss").format(calendar.getTime());
        db.ticket.operator_id = db.operator.id;
        db.ticket.status = 0;
        db.ticket.customer_id = customer_id;
        db.ticket.date = date;
        db.ticket.time = time;
        db.ticket.customer_name = customer_name;
        db.ticket.customer_reference = "";
        db.ticket.customer_email = "";
        db.ticket.customer_bill = "";
        db.ticket.customer_ship = "";
        db.ticket.operator_override = 0;
        db.ticket.seats = 1;
        db.ticket.options = "";
        db.ticket.state = 0;
        db.ticket.section = section;
        db.ticket.stand = stand;
        db.insertTicket(0);
        pos.syslog("New ticket (restaurant) " + db.ticket.id);
        return 0;
    }

    /**
     * Starts a ticket with an operator override, then adds one ticketline per id in products, a
     * comma-separated list: "4,9,9" adds three lines, two of them for product 9. Each line is
     * built by newTicketline from the product row, at one unit and the product's selling price, on
     * the seat in currentSeat.
     */
    public int newTicketSchedule(int customer_id, String customer_name, int operator_override, String products) {
        Calendar calendar = Calendar.getInstance();
        String date = new SimpleDateFormat("yyyyMMdd").format(calendar.getTime());
        String time = new SimpleDateFormat("HHmmss").format(calendar.getTime());
        db.ticket.operator_id = db.operator.id;
        db.ticket.status = 0;
        db.ticket.customer_id = customer_id;
        db.ticket.date = date;
        db.ticket.time = time;
        db.ticket.customer_name = customer_name;
        db.ticket.customer_reference = "";
        db.ticket.customer_email = "";
        db.ticket.customer_bill = "";
        db.ticket.customer_ship = "";
        db.ticket.operator_override = operator_override;
        db.ticket.seats = 1;
        db.ticket.options = "";
        db.ticket.state = 0;
        db.ticket.section = 0;
        db.ticket.stand = 0;
        db.insertTicket(0);
        pos.syslog("New ticket (schedule) " + db.ticket.id);

        List<Db.Ticketline> ticketlines = new ArrayList<Db.Ticketline>();
        // An empty string would split into one empty id and fail in parseInt, so lines are added
        // only for non-empty input.
        if (products.length() > 0) {
            String[] services = products.split(",");
            for (String serviceId : services) {
                db.product.id = Integer.parseInt(serviceId);
                db.selectProductWhereId();
                // newTicketline does not set the parent or the seat, so they are set here before
                // it copies the rest from db.product.
                db.ticketline.ticketline_id_parent = 0;
                db.ticketline.seat = currentSeat;
                newTicketline();
            }
        }
        return 0;
    }

    /**
     * Loads ticket ticket_id and inserts it again as a new ticket with markName appended to its
     * name; this method itself adds no lines, payments or taxlines. A blank name is first replaced
     * by a table label or, when the ticket has no stand, by the old ticket number.
     */
    public int newTicketDuplicate(int ticket_id, String markName) {
        db.ticket.id = ticket_id;
        db.selectTicketWhereId();
        if (db.ticket.customer_name.equals("")) {
            if (db.ticket.stand != 0) {
                // CFG_GUI_TBL is a comma-separated list indexed by the ticket's section, and only
                // the text before the first colon of the entry is used. With "Patio:8,Bar:6",
                // section 1, stand 4 and markName " copy", the name becomes "Bar 4 copy". A
                // section past the end of the list throws ArrayIndexOutOfBoundsException.
                String[] tableList = pos.preferences.getString("CFG_GUI_TBL","").split(",");
                db.ticket.customer_name = tableList[db.ticket.section].split(":")[0] + " " + db.ticket.stand + markName;
            }
            else db.ticket.customer_name = String.valueOf(ticket_id) + markName;
        }
        else db.ticket.customer_name += markName;
        // The insert reuses every other field just loaded from the source ticket, including its
        // status, date and time.
        db.insertTicket(0);
        pos.syslog("New duplicate ticket " + db.ticket.id);
        return 0;
    }

    /**
     * Closes the ticket whose id is already in db.ticket.id: the row is reloaded, so changes made
     * in memory since the last select are replaced by the stored values, then saved with status 1.
     * Returns 0.
     */
    public int closeTicket() {
        db.selectTicketWhereId();
        db.ticket.status = 1;
        // A non-zero operator_override replaces the operator that opened the ticket, so the closed
        // ticket is credited to the override operator.
        if (db.ticket.operator_override != 0) {
            db.ticket.operator_id = db.ticket.operator_override;
            pos.syslog("Operator override " + db.ticket.operator_id);
        }
        db.updateTicketWhereId();
        pos.syslog("Closed ticket " + db.ticket.id);
        return 0;
    }

    /**
     * Removes payments, taxlines, ticketline modifiers, ticketline attributes and ticketlines of
     * the ticket but keeps the ticket row, marked with status 2. transferTicket does the same with
     * status 3, mergeTicket with status 4, and deleteTicket removes the row as well.
     */
    public int voidTicket(int ticket_id) {
        db.deletePaymentWhereTicketId(ticket_id);
        db.deleteTaxlineWhereTicketId(ticket_id);
        db.deleteTicketlineModWhereTicketId(ticket_id);
        db.deleteTicketlineAttributeWhereTicketId(ticket_id);
        db.deleteTicketlineWhereTicketId(ticket_id);
        db.updateTicketStatusWhereTicketId(ticket_id, 2);
        pos.syslog("Void ticket " + ticket_id);
        return 0;
    }

    /**
     * Same cleanup as voidTicket, but the kept row is marked with status 3 so a transferred ticket
     * can be told apart from a voided one.
     */
    public int transferTicket(int ticket_id) {
        db.deletePaymentWhereTicketId(ticket_id);
        db.deleteTaxlineWhereTicketId(ticket_id);
        db.deleteTicketlineModWhereTicketId(ticket_id);
        db.deleteTicketlineAttributeWhereTicketId(ticket_id);
        db.deleteTicketlineWhereTicketId(ticket_id);
        db.updateTicketStatusWhereTicketId(ticket_id, 3);
        pos.syslog("Transfer ticket " + ticket_id);
        return 0;
    }

    /**
     * Source and target ticket ids for mergeTicket, isTicketOperatorsDifferent and
     * isTicketSeatsMismatch; all three read these fields instead of taking arguments, so both must
     * be set first.
     */
    public int mergeTicketFrom;
    public int mergeTicketTo;

    /**
     * Moves every ticketline of mergeTicketFrom onto mergeTicketTo, then clears the source the
     * same way voidTicket does and marks it with status 4. Payments and taxlines of the source are
     * deleted rather than moved, so none of them reaches the target.
     */
    public int mergeTicket() {
        // The move must come first: the ticketline delete below runs on the source id, which by
        // then has no lines left to remove. With the steps swapped the lines would be lost instead
        // of merged.
        db.updateTicketlineTicketIdWhereTicketId(mergeTicketFrom, mergeTicketTo);
        db.deletePaymentWhereTicketId(mergeTicketFrom);
        db.deleteTaxlineWhereTicketId(mergeTicketFrom);
        db.deleteTicketlineModWhereTicketId(mergeTicketFrom);
        db.deleteTicketlineAttributeWhereTicketId(mergeTicketFrom);
        db.deleteTicketlineWhereTicketId(mergeTicketFrom);
        db.updateTicketStatusWhereTicketId(mergeTicketFrom, 4);
        pos.syslog("Merged ticket " + mergeTicketFrom + " into " + mergeTicketTo);
        return 0;
    }

    /**
     * Removes the ticket row together with its payments, taxlines, ticketline modifiers,
     * ticketline attributes and ticketlines, leaving no status record behind.
     */
    public int deleteTicket(int ticket_id) {
        db.deletePaymentWhereTicketId(ticket_id);
        db.deleteTaxlineWhereTicketId(ticket_id);
        db.deleteTicketlineModWhereTicketId(ticket_id);
        db.deleteTicketlineAttributeWhereTicketId(ticket_id);
        db.deleteTicketlineWhereTicketId(ticket_id);
        db.deleteTicketWhereTicketId(ticket_id);
        pos.syslog("Delete ticket " + ticket_id);
        return 0;
    }

    /**
     * Renumbers a ticket by changing ticket_id on its payments, taxlines and ticketlines before
     * the ticket row itself, then logs the change and returns 0.
     */
    public int updateTicketId(int ticket_id, int ticket_id_new) {

        db.updatePaymentTicketIdWhereTicketId(ticket_id, ticket_id_new);
        db.updateTaxlineTicketIdWhereTicketId(ticket_id, ticket_id_new);
        db.updateTicketlineTicketIdWhereTicketId(ticket_id, ticket_id_new);
        db.updateTicketIdWhereTicketId(ticket_id, ticket_id_new);
        pos.syslog("Update ticket number " + ticket_id + " to " + ticket_id_new);

        return 0;
    }

    /**
     * Reports the app as disabled once the BATCH preference, a millisecond timestamp, lies more
     * than 2592000000 ms (30 days) in the past. A BATCH of 0, which is also the value when the
     * preference is missing, keeps it enabled.
     */
    public boolean isDisabled() {
        boolean disabled = false;
        long now = new Date().getTime();
        long batch = pos.preferences.getLong("BATCH",0);
        if (batch != 0 && batch + 2592000000L < now) {
            disabled = true;
        }
        return disabled;
    }

    /**
     * Returns true when at least one ticket has status 0. The status is set on db.ticket as the
     * query key, so the shared ticket record is changed by the call.
     */
    public boolean isOpenTickets() {
        boolean open = false;
        db.ticket.status = 0;
        if (db.selectTicketWhereStatus() == 0) {
            open = true;
            // The empty loop reads the remaining matching rows to the end of the query; only the
            // existence of the first row decides the result.
            while (db.selectTicketNext() == 0) {

            }
        }
        return open;
    }

    /**
     * Returns true when any ticketline of ticket_id belongs to a product whose first product
     * attribute row has attribute 32. The first line is checked before the loop and each further
     * line inside it with the same test, and a ticket without lines gives false. db.ticketline and
     * db.productAttribute are left holding the last rows read.
     */
    public boolean isTicketInstantInventory(int ticket_id) {
        boolean isTicketInstantInventory = false;
        db.ticketline.ticket_id = ticket_id;
        if (db.selectTicketlineWhereTicketId() == 0) {
            db.productAttribute.product_id = db.ticketline.product_id;
            if (db.selectProductAttributeWhereProductId() == 0) {
                if (db.productAttribute.attribute == 32) {
                    isTicketInstantInventory = true;
                }
            }
            while (db.selectTicketlineNext() == 0) {
                db.productAttribute.product_id = db.ticketline.product_id;
                if (db.selectProductAttributeWhereProductId() == 0) {
                    if (db.productAttribute.attribute == 32) {
                        isTicketInstantInventory = true;
                    }
                }
            }
        }
        return isTicketInstantInventory;
    }

    /**
     * Returns true when ticket_id has at least one payment row; the loop only reads the remaining
     * rows to the end of the query.
     */
    public boolean isTicketPayments(int ticket_id) {
        boolean isTicketPayments = false;
        db.payment.ticket_id = ticket_id;
        if (db.selectPaymentWhereTicketId() == 0) {
            isTicketPayments = true;
            while (db.selectPaymentNext() == 0) {

            }
        }
        return isTicketPayments;
    }

    /**
     * Compares the operator_override of the two merge tickets and returns true when they differ,
     * for example 0 on one and 7 on the other. db.ticket is left holding the target ticket.
     */
    public boolean isTicketOperatorsDifferent() {
        boolean isTicketOperatorsDifferent = false;

        db.ticket.id = mergeTicketFrom;
        db.selectTicketWhereId();
        int operator_override_from = db.ticket.operator_override;

        db.ticket.id = mergeTicketTo;
        db.selectTicketWhereId();
        if (db.ticket.operator_override != operator_override_from) isTicketOperatorsDifferent = true;

        return isTicketOperatorsDifferent;
    }

    /**
     * Returns true when the target ticket has fewer seats than the source, for example 2 against
     * 3; equal or more seats is not a mismatch. db.ticket is left holding the target ticket.
     */
    public boolean isTicketSeatsMismatch() {
        boolean isTicketSeatsMismatch = false;

        db.ticket.id = mergeTicketFrom;
        db.selectTicketWhereId();
        int seats_from = db.ticket.seats;

        db.ticket.id = mergeTicketTo;
        db.selectTicketWhereId();
        if (db.ticket.seats < seats_from) isTicketSeatsMismatch = true;

        return isTicketSeatsMismatch;
    }

    /**
     * Inserts a one-unit ticketline on the current ticket for the product in db.product, at its
     * selling price with an empty note. Parent and seat are not set here, so they keep whatever
     * db.ticketline already held; callers such as newTicketSchedule set them first.
     */
    public int newTicketline() {
        db.ticketline.ticket_id = db.ticket.id;
        db.ticketline.product_id = db.product.id;
        db.ticketline.tax_type_id = db.product.tax_type_id;
        db.ticketline.units = 1;
        db.ticketline.price = db.product.sell;
        db.ticketline.code = db.product.code;
        db.ticketline.name = db.product.name;
        db.ticketline.note = "";
        db.ticketline.printed = 0;
        db.ticketline.state = 0;
        db.insertTicketline();
        return 0;
    }

    /**
     * Saves the units already placed in db.ticketline for that line, then gives the same count to
     * every line below it in the tree linked through ticketline_id_parent. The list works as a
     * queue for a breadth-first walk: each pass loads the children of one queued id, appends and
     * updates them, and moves to the next id.
     */
    public int updateTicketlineUnitsIterative() {
        int units = db.ticketline.units;
        List<Integer> ticketlines = new ArrayList<Integer>();
        ticketlines.add(new Integer(db.ticketline.id));
        db.updateTicketlineUnitsWhereId();
        int ticketlines_index = 0;
        int ticketlines_size = ticketlines.size();
        // The size is read again after each pass because children found in that pass were appended
        // and must be visited too; the walk ends when every queued id has been visited.
        while(ticketlines_index < ticketlines_size) {
            if (db.selectTicketlineWhereTicketlineIdParent(ticketlines.get(ticketlines_index).intValue()) == 0) {
                ticketlines.add(new Integer(db.ticketline.id));
                // Each child keeps its sign, so with units set to 3 a child at -1 becomes -3 and a
                // child at 1 becomes 3.
                if (db.ticketline.units < 0) db.ticketline.units = -units;
                else db.ticketline.units = units;
                db.updateTicketlineUnitsWhereId();
                while (db.selectTicketlineNext() == 0) {
                    ticketlines.add(new Integer(db.ticketline.id));
                    if (db.ticketline.units < 0) db.ticketline.units = -units;
                    else db.ticketline.units = units;
                    db.updateTicketlineUnitsWhereId();
                }
            }
            ticketlines_index++;
            ticketlines_size = ticketlines.size();
            pos.syslog("Ticketline count " + ticketlines_size);
        }
        pos.syslog("Updated ticketline");
        return 0;
    }

    /**
     * Same breadth-first walk as updateTicketlineUnitsIterative, copying the tax type already
     * placed in db.ticketline to that line and all of its descendants.
     */
    public int updateTicketlineTaxTypeIterative() {
        int tax_type_id = db.ticketline.tax_type_id;
        List<Integer> ticketlines = new ArrayList<Integer>();
        ticketlines.add(new Integer(db.ticketline.id));
        db.updateTicketlineTaxTypeWhereId();
        int ticketlines_index = 0;
        int ticketlines_size = ticketlines.size();
        while(ticketlines_index < ticketlines_size) {
            if (db.selectTicketlineWhereTicketlineIdParent(ticketlines.get(ticketlines_index).intValue()) == 0) {
                ticketlines.add(new Integer(db.ticketline.id));
                // db.ticketline now holds the child just read, so the saved tax_type_id has to be
                // written into it again before each update.
                db.ticketline.tax_type_id = tax_type_id;
                db.updateTicketlineTaxTypeWhereId();
                while (db.selectTicketlineNext() == 0) {
                    ticketlines.add(new Integer(db.ticketline.id));
                    db.ticketline.tax_type_id = tax_type_id;
                    db.updateTicketlineTaxTypeWhereId();
                }
            }
            ticketlines_index++;
            ticketlines_size = ticketlines.size();
            pos.syslog("Ticketline count " + ticketlines_size);
        }
        pos.syslog("Updated ticketline");
        return 0;
    }

    /**
     * Sets the bits of state on the loaded line and all of its descendants while keeping each
     * line's other bits; a line at state 5 with state 2 becomes 7. The walk is the same
     * breadth-first queue as in updateTicketlineUnitsIterative.
     */
    public int setTicketlineStateIterative(int state) {
        db.ticketline.state |= state;
        List<Integer> ticketlines = new ArrayList<Integer>();
        ticketlines.add(new Integer(db.ticketline.id));
        db.updateTicketlineStateWhereId();
        int ticketlines_index = 0;
        int ticketlines_size = ticketlines.size();
        while(ticketlines_index < ticketlines_size) {
            if (db.selectTicketlineWhereTicketlineIdParent(ticketlines.get(ticketlines_index).intValue()) == 0) {
                ticketlines.add(new Integer(db.ticketline.id));
                db.ticketline.state |= state;
                db.updateTicketlineStateWhereId();
                while (db.selectTicketlineNext() == 0) {
                    ticketlines.add(new Integer(db.ticketline.id));
                    db.ticketline.state |= state;
                    db.updateTicketlineStateWhereId();
                }
            }
            ticketlines_index++;
            ticketlines_size = ticketlines.size();
            pos.syslog("Ticketline count " + ticketlines_size);
        }
        pos.syslog("Updated ticketline");
        return 0;
    }

    /**
     * Clears the bits of state on the loaded line and all of its descendants and keeps the rest; a
     * line at state 7 cleared with 2 becomes 5.
     */
    public int clearTicketlineStateIterative(int state) {
        db.ticketline.state &= ~state;
        List<Integer> ticketlines = new ArrayList<Integer>();
        ticketlines.add(new Integer(db.ticketline.id));
        db.updateTicketlineStateWhereId();
        int ticketlines_index = 0;
        int ticketlines_size = ticketlines.size();
        while(ticketlines_index < ticketlines_size) {
            if (db.selectTicketlineWhereTicketlineIdParent(ticketlines.get(ticketlines_index).intValue()) == 0) {
                ticketlines.add(new Integer(db.ticketline.id));
                db.ticketline.state &= ~state;
                db.updateTicketlineStateWhereId();
                while (db.selectTicketlineNext() == 0) {
                    ticketlines.add(new Integer(db.ticketline.id));
                    db.ticketline.state &= ~state;
                    db.updateTicketlineStateWhereId();
                }
            }
            ticketlines_index++;
            ticketlines_size = ticketlines.size();
            pos.syslog("Ticketline count " + ticketlines_size);
        }
        pos.syslog("Updated ticketline");
        return 0;
    }

    /**
     * Gives the seat already placed in db.ticketline to that line and every descendant, so child
     * lines such as the item discounts added by calculateDiscountItem move with their parent.
     */
    public int updateTicketlineSeatIterative() {
        int seat = db.ticketline.seat;
        List<Integer> ticketlines = new ArrayList<Integer>();
        ticketlines.add(new Integer(db.ticketline.id));
        db.updateTicketlineSeatWhereId();
        int ticketlines_index = 0;
        int ticketlines_size = ticketlines.size();
        while(ticketlines_index < ticketlines_size) {
            if (db.selectTicketlineWhereTicketlineIdParent(ticketlines.get(ticketlines_index).intValue()) == 0) {
                ticketlines.add(new Integer(db.ticketline.id));
                db.ticketline.seat = seat;
                db.updateTicketlineSeatWhereId();
                while (db.selectTicketlineNext() == 0) {
                    ticketlines.add(new Integer(db.ticketline.id));
                    db.ticketline.seat = seat;
                    db.updateTicketlineSeatWhereId();
                }
            }
            ticketlines_index++;
            ticketlines_size = ticketlines.size();
            pos.syslog("Ticketline count " + ticketlines_size);
        }
        pos.syslog("Updated ticketline");
        return 0;
    }

    /**
     * Deletes the loaded ticketline with its attribute and modifier rows, then does the same for
     * every descendant, found breadth-first through ticketline_id_parent.
     */
    public int removeTicketlinesAndModsIterative() {
        List<Integer> ticketlines = new ArrayList<Integer>();
        ticketlines.add(new Integer(db.ticketline.id));
        // Children are looked up by the parent id kept in the list, so deleting the parent row
        // first does not stop its children from being found.
        db.deleteTicketlineWhereId();
        db.deleteTicketlineAttributeWhereId();
        db.deleteTicketlineModWhereId();
        int ticketlines_index = 0;
        int ticketlines_size = ticketlines.size();
        while(ticketlines_index < ticketlines_size) {
            if (db.selectTicketlineWhereTicketlineIdParent(ticketlines.get(ticketlines_index).intValue()) == 0) {
                ticketlines.add(new Integer(db.ticketline.id));
                db.deleteTicketlineWhereId();
                db.deleteTicketlineAttributeWhereId();
                db.deleteTicketlineModWhereId();
                while (db.selectTicketlineNext() == 0) {
                    ticketlines.add(new Integer(db.ticketline.id));
                    db.deleteTicketlineWhereId();
                    db.deleteTicketlineAttributeWhereId();
                    db.deleteTicketlineModWhereId();
                }
            }
            ticketlines_index++;
            ticketlines_size = ticketlines.size();
        }
        pos.syslog("Deleted ticketline");
        return 0;
    }

    /**
     * Results of calculateSubtotal, calculateTotal and calculateTotalExtended, each a money string
     * in intToAmount form except totalUnits, which is a plain count. totalPaymentAmount,
     * totalPaymentTip, totalPayment, totalChange and totalRound are not set in this class.
     */
    public String totalUnits;
    public String totalSubtotal;
    public String totalTax;
    public String totalTotal;
    public String totalPaymentAmount;
    public String totalPaymentTip;
    public String totalPayment;
    public String totalTip;
    public String totalGrand;
    public String totalDue;
    public String totalChange;
    public String totalRound;

    /**
     * Sums units and price times units over the current ticket's lines, in cents. Lines of 2 ×
     * 3.50 and 1 × 1.25 give 700 + 125 = 825 cents, stored as "8.25", with 3 units. Tax and
     * payments are not read, and a ticket without lines gives "0.00" and "0".
     */
    public void calculateSubtotal() {

        pos.syslog("Calculating subtotal");
        int subtotal_ticket = 0;
        int units_ticket = 0;

        db.ticketline.ticket_id = db.ticket.id;
        if (db.selectTicketlineWhereTicketId() == 0) {
            int ticketlinePrice = amountToInt(db.ticketline.price);
            int ticketlineUnits = db.ticketline.units;
            // Prices are added as stored, so a discount line lowers the subtotal only when its
            // price is negative.
            subtotal_ticket += (ticketlinePrice * ticketlineUnits);
            units_ticket += ticketlineUnits;
            while (db.selectTicketlineNext() == 0) {
                ticketlinePrice = amountToInt(db.ticketline.price);
                ticketlineUnits = db.ticketline.units;
                units_ticket += ticketlineUnits;
                subtotal_ticket += (ticketlinePrice * ticketlineUnits);
            }
        }

        totalUnits = String.valueOf(units_ticket);
        totalSubtotal = intToAmount(subtotal_ticket);
    }

    /**
     * Fills units, subtotal, tax, total, tip, grand and due for the current ticket from its
     * ticketlines, taxlines and payments. Tax is added to the total only when taxIncluded is
     * false, because with included tax the line prices already hold it. The taxlines have to be
     * current, which calculateTax provides.
     */
    public void calculateTotal() {

        int units_ticket = 0;
        int subtotal_ticket = 0;
        db.ticketline.ticket_id = db.ticket.id;
        if (db.selectTicketlineWhereTicketId() == 0) {
            int ticketlinePrice = amountToInt(db.ticketline.price);
            int ticketlineUnits = db.ticketline.units;
            units_ticket += ticketlineUnits;
            subtotal_ticket += (ticketlinePrice * ticketlineUnits);
            while (db.selectTicketlineNext() == 0) {
                ticketlinePrice = amountToInt(db.ticketline.price);
                ticketlineUnits = db.ticketline.units;
                units_ticket += ticketlineUnits;
                subtotal_ticket += (ticketlinePrice * ticketlineUnits);
            }
        }

        totalUnits = String.valueOf(units_ticket);
        totalSubtotal = intToAmount(subtotal_ticket);

        int tax_ticket = 0;
        db.taxline.ticket_id = db.ticket.id;
        if (db.selectTaxlineWhereTicketId() == 0) {
            int taxlineAmount = amountToInt(db.taxline.amount);
            tax_ticket += taxlineAmount;
            while (db.selectTaxlineNext() == 0) {
                taxlineAmount = amountToInt(db.taxline.amount);
                tax_ticket += taxlineAmount;
            }
        }

        totalTax = intToAmount(tax_ticket);

        int total_ticket = subtotal_ticket;
        if (!taxIncluded) {
            total_ticket += tax_ticket;
        }
        totalTotal = intToAmount(total_ticket);

        int payment_ticket = 0;
        int payment_tip = 0;
        db.payment.ticket_id = db.ticket.id;
        if (db.selectPaymentWhereTicketId() == 0) {
            int paymentAmount = amountToInt(db.payment.amount);
            payment_ticket += paymentAmount;
            int paymentTip = amountToInt(db.payment.tip);
            payment_tip += paymentTip;
            while (db.selectPaymentNext() == 0) {
                paymentAmount = amountToInt(db.payment.amount);
                payment_ticket += paymentAmount;
                paymentTip = amountToInt(db.payment.tip);
                payment_tip += paymentTip;
            }
        }

        totalTip = intToAmount(payment_tip);
        // Grand is what was tendered including tips, while due leaves tips out: for a total of
        // 11.30 with one payment of 12.00 and a 1.00 tip, grand is "13.00" and due is "-0.70",
        // turning negative once payments pass the total.
        int grand_ticket = payment_ticket;
        grand_ticket += payment_tip;
        totalGrand = intToAmount(grand_ticket);

        int due_ticket = total_ticket - payment_ticket;
        totalDue = intToAmount(due_ticket);
    }

    public String totalCash;
    public String totalCheck;
    public String totalCredit;
    public String totalDebit;
    public String totalGift;
    public String totalLoyalty;
    public String totalETransfer;
    public String totalRoom;
    public String totalGiftCard;
    public String totalGiftCardLoad;
    public String totalAccount;
    public String totalAccountPayment;
    public String totalPoints;

    /**
     * Does what calculateTotal does and also splits payments by tender name. Each tender total
     * holds amount plus tip; a payment whose name matches no case, such as a terminal type, counts
     * toward totalGrand and totalDue but toward no tender total. A cash payment of 10.00 with a
     * 2.00 tip gives totalCash "12.00", totalTip "2.00" and totalGrand "12.00".
     */
    public void calculateTotalExtended() {

        pos.syslog("Calculating total");

        int units_ticket = 0;
        int subtotal_ticket = 0;
        db.ticketline.ticket_id = db.ticket.id;
        if (db.selectTicketlineWhereTicketId() == 0) {
            int ticketlinePrice = amountToInt(db.ticketline.price);
            int ticketlineUnits = db.ticketline.units;
            units_ticket += ticketlineUnits;
            subtotal_ticket += (ticketlinePrice * ticketlineUnits);
            while (db.selectTicketlineNext() == 0) {
                ticketlinePrice = amountToInt(db.ticketline.price);
                ticketlineUnits = db.ticketline.units;
                units_ticket += ticketlineUnits;
                subtotal_ticket += (ticketlinePrice * ticketlineUnits);
            }
        }

        totalUnits = String.valueOf(units_ticket);
        totalSubtotal = intToAmount(subtotal_ticket);

        int tax_ticket = 0;
        db.taxline.ticket_id = db.ticket.id;
        if (db.selectTaxlineWhereTicketId() == 0) {
            int taxlineAmount = amountToInt(db.taxline.amount);
            tax_ticket += taxlineAmount;
            while (db.selectTaxlineNext() == 0) {
                taxlineAmount = amountToInt(db.taxline.amount);
                tax_ticket += taxlineAmount;
            }
        }

        totalTax = intToAmount(tax_ticket);

        int total_ticket = subtotal_ticket;
        if (!taxIncluded) {
            total_ticket += tax_ticket;
        }
        totalTotal = intToAmount(total_ticket);

        int payment_ticket = 0;
        int payment_tip = 0;

        int payment_cash = 0;
        int payment_check = 0;
        int payment_credit = 0;
        int payment_debit = 0;
        int payment_gift = 0;
        int payment_loyalty = 0;
        int payment_etransfer = 0;
        int payment_room = 0;
        int payment_giftcard = 0;
        int payment_giftcardload = 0;
        int payment_account = 0;
        int payment_accountpayment = 0;
        int payment_points = 0;

        db.payment.ticket_id = db.ticket.id;
        if (db.selectPaymentWhereTicketId() == 0) {
            int paymentAmount = amountToInt(db.payment.amount);
            int paymentTip = amountToInt(db.payment.tip);
            String paymentName = db.payment.name;
            payment_ticket += paymentAmount;
            payment_tip += paymentTip;
            // The first row is handled before the loop and every further row inside it with the
            // same cases. A switch on a null name throws NullPointerException, so every payment
            // row needs a name.
            switch (paymentName) {
                case "cash":
                    payment_cash += paymentAmount;
                    payment_cash += paymentTip;
                    break;
                case "check":
                    payment_check += paymentAmount;
                    payment_check += paymentTip;
                    break;
                case "credit":
                    payment_credit += paymentAmount;
                    payment_credit += paymentTip;
                    break;
                case "debit":
                    payment_debit += paymentAmount;
                    payment_debit += paymentTip;
                    break;
                case "gift":
                    payment_gift += paymentAmount;
                    payment_gift += paymentTip;
                    break;
                case "loyalty":
                    payment_loyalty += paymentAmount;
                    payment_loyalty += paymentTip;
                    break;
                case "etransfer":
                    payment_etransfer += paymentAmount;
                    payment_etransfer += paymentTip;
                    break;
                case "room":
                    payment_room += paymentAmount;
                    payment_room += paymentTip;
                    break;
                case "gift_card":
                    payment_giftcard += paymentAmount;
                    payment_giftcard += paymentTip;
                    break;
                case "gift_card_load":
                    payment_giftcardload += paymentAmount;
                    payment_giftcardload += paymentTip;
                    break;
                case "account":
                    payment_account += paymentAmount;
                    payment_account += paymentTip;
                    break;
                case "account_payment":
                    payment_accountpayment += paymentAmount;
                    payment_accountpayment += paymentTip;
                    break;
                case "points":
                    payment_points += paymentAmount;
                    payment_points += paymentTip;
                    break;
            }
            while (db.selectPaymentNext() == 0) {
                paymentAmount = amountToInt(db.payment.amount);
                paymentTip = amountToInt(db.payment.tip);
                payment_ticket += paymentAmount;
                payment_tip += paymentTip;
                switch (db.payment.name) {
                    case "cash":
                        payment_cash += paymentAmount;
                        payment_cash += paymentTip;
                        break;
                    case "check":
                        payment_check += paymentAmount;
                        payment_check += paymentTip;
                        break;
                    case "credit":
                        payment_credit += paymentAmount;
                        payment_credit += paymentTip;
                        break;
                    case "debit":
                        payment_debit += paymentAmount;
                        payment_debit += paymentTip;
                        break;
                    case "gift":
                        payment_gift += paymentAmount;
                        payment_gift += paymentTip;
                        break;
                    case "loyalty":
                        payment_loyalty += paymentAmount;
                        payment_loyalty += paymentTip;
                        break;
                    case "etransfer":
                        payment_etransfer += paymentAmount;
                        payment_etransfer += paymentTip;
                        break;
                    case "room":
                        payment_room += paymentAmount;
                        payment_room += paymentTip;
                        break;
                    case "gift_card":
                        payment_giftcard += paymentAmount;
                        payment_giftcard += paymentTip;
                        break;
                    case "gift_card_load":
                        payment_giftcardload += paymentAmount;
                        payment_giftcardload += paymentTip;
                        break;
                    case "account":
                        payment_account += paymentAmount;
                        payment_account += paymentTip;
                        break;
                    case "account_payment":
                        payment_accountpayment += paymentAmount;
                        payment_accountpayment += paymentTip;
                        break;
                    case "points":
                        payment_points += paymentAmount;
                        payment_points += paymentTip;
                        break;
                }
            }
        }

        totalTip = intToAmount(payment_tip);
        int grand_ticket = payment_ticket;
        grand_ticket += payment_tip;
        totalGrand = intToAmount(grand_ticket);

        // Due uses payment amounts only, so tips never reduce what is owed.
        int due_ticket = total_ticket - payment_ticket;
        totalDue = intToAmount(due_ticket);

        totalCash = intToAmount(payment_cash);
        totalCheck = intToAmount(payment_check);
        totalCredit = intToAmount(payment_credit);
        totalDebit = intToAmount(payment_debit);
        totalGift = intToAmount(payment_gift);
        totalLoyalty = intToAmount(payment_loyalty);
        totalETransfer = intToAmount(payment_etransfer);
        totalRoom = intToAmount(payment_room);
        totalGiftCard = intToAmount(payment_giftcard);
        totalGiftCardLoad = intToAmount(payment_giftcardload);
        totalAccount = intToAmount(payment_account);
        totalAccountPayment = intToAmount(payment_accountpayment);
        totalPoints = intToAmount(payment_points);
    }
    //***************************************************

    public String validateAmount(String input) {
        // Normalises typed money to whole.cents: "" gives "0.00", "5" gives "5.00", ".5" gives
        // "0.50", "3.7" gives "3.70" and "3.456" is cut to "3.45" without rounding. Input that
        // amountToInt cannot parse, or that lies beyond 999999.99 in either direction, also
        // returns "0.00".
        if (input.equals("")) return "0.00";
        String output;
        String[] split = input.split("\\.");
        if (split.length == 1)
            output = split[0] + ".00";
        else if (split[0].length() == 0)
            output = "0." + (split[1] + "0").substring(0, 2);
        else if (split[1].length() == 1)
            output = split[0] + "." + split[1] + "0";
        else
            output = split[0] + "." + split[1].substring(0, 2);
        int value;
        try {
            value = amountToInt(output);
        } catch (Exception e) {
            return "0.00";
        }
        // The accepted range is -99999999 to 99999999 cents, that is up to 999999.99 either way.
        if (value < 0 && value < -99999999) return "0.00";
        if (value > 99999999) return "0.00";
        return output;
    }

    /**
     * Converts whole.cents to cents. The fraction is read as a whole number of cents, so it must
     * have exactly two digits: "12.05" gives 1205, and a one-digit "12.5" would also give 1205. A
     * string without a dot throws ArrayIndexOutOfBoundsException; values from intToAmount and
     * validateAmount meet both rules.
     */
    public int amountToInt(String amount) {
        int d;
        int f;
        String[] split = amount.split("\\.");
        String whole = split[0];
        String fraction = split[1];
        // The sign is taken from the string rather than from the parsed whole part, because
        // "-0.50" parses its whole part as 0; subtracting the fraction then gives -50. For "-3.25"
        // the result is -300 - 25 = -325.
        if (amount.substring(0, 1).equals("-")) {
            d = Integer.parseInt(whole) * 100;
            f = Integer.parseInt(fraction);
            return d - f;
        } else {
            d = Integer.parseInt(whole) * 100;
            f = Integer.parseInt(fraction);
            return d + f;
        }
    }

    /**
     * Formats cents as whole.cents with two fraction digits: 1205 gives "12.05", 5 gives "0.05"
     * and -325 gives "-3.25".
     */
    public String intToAmount(int amount) {
        String format;
        int dollars;
        int cents;
        // Working on the absolute value keeps the remainder positive; dividing -325 directly would
        // give -3 and -25 and print "-3.-25".
        if (amount < 0) {
            amount = -amount;
            dollars = amount / 100;
            cents = amount % 100;
            format = "-%d.%02d";
        } else {
            dollars = amount / 100;
            cents = amount % 100;
            format = "%d.%02d";
        }
        return String.format(format, dollars, cents);
    }

    /**
     * Logs each billing field of the customer, then builds the text with addressToString.
     */
    public String billAddressToString(HostCustomer.Customer customer) {
        pos.syslog("Customer bill_address_1 " + customer.bill_address_1);
        pos.syslog("Customer bill_address_2 " + customer.bill_address_2);
        pos.syslog("Customer bill_city " + customer.bill_city);
        pos.syslog("Customer bill_postal " + customer.bill_postal);
        pos.syslog("Customer bill_province " + customer.bill_province);
        pos.syslog("Customer bill_country " + customer.bill_country);
        return addressToString(customer.bill_address_1, customer.bill_address_2, customer.bill_city, customer.bill_postal, customer.bill_province, customer.bill_country);
    }

    /**
     * Same as billAddressToString, for the customer's shipping fields.
     */
    public String shipAddressToString(HostCustomer.Customer customer) {
        pos.syslog("Customer ship_address_1 " + customer.ship_address_1);
        pos.syslog("Customer ship_address_2 " + customer.ship_address_2);
        pos.syslog("Customer ship_city " + customer.ship_city);
        pos.syslog("Customer ship_postal " + customer.ship_postal);
        pos.syslog("Customer ship_province " + customer.ship_province);
        pos.syslog("Customer ship_country " + customer.ship_country);
        return addressToString(customer.ship_address_1, customer.ship_address_2, customer.ship_city, customer.ship_postal, customer.ship_province, customer.ship_country);
    }

    /**
     * Same for the shipping fields of a shop ticket; its log lines still begin with Customer.
     */
    public String shipAddressToString(HostShop.ShopTicket shopTicket) {
        pos.syslog("Customer ship_address_1 " + shopTicket.ship_address_1);
        pos.syslog("Customer ship_address_2 " + shopTicket.ship_address_2);
        pos.syslog("Customer ship_city " + shopTicket.ship_city);
        pos.syslog("Customer ship_postal " + shopTicket.ship_postal);
        pos.syslog("Customer ship_province " + shopTicket.ship_province);
        pos.syslog("Customer ship_country " + shopTicket.ship_country);
        return addressToString(shopTicket.ship_address_1, shopTicket.ship_address_2, shopTicket.ship_city, shopTicket.ship_postal, shopTicket.ship_province, shopTicket.ship_country);
    }

    /**
     * Builds a block of lines, each ending in a newline: address 1, address 2, city and province
     * joined by ", ", then postal code and country joined by ", ". A null or empty part is left
     * out along with its separator, and without address 1 the result is "" whatever the other
     * parts hold. "1 Main St", no address 2, city "Springfield", no province, postal "A1B 2C3" and
     * no country give "1 Main St\nSpringfield\nA1B 2C3\n".
     */
    public String addressToString(String address_1, String address_2, String city, String postal, String province, String country) {
        String address = "";
        if (address_1 != null && address_1.length() > 0) {
            address = address_1 + "\n";
            if (address_2 != null && address_2.length() > 0) {
                address += address_2 + "\n";
            }
            if (city != null && city.length() > 0 && province != null && province.length() > 0) {
                address += city + ", " + province + "\n";
            } else if (city != null && city.length() > 0) {
                address += city + "\n";
            } else if (province != null && province.length() > 0) {
                address += province + "\n";
            }
            if (postal != null && postal.length() > 0 && country != null && country.length() > 0) {
                address += postal + ", " + country + "\n";
            } else if (postal != null && postal.length() > 0) {
                address += postal + "\n";
            } else if (country != null && country.length() > 0) {
                address += country + "\n";
            }
        }
        return address;
    }

    /**
     * Creates the scratch records and empty lists that buildPaymentTypeList and the modifier group
     * fields use; no preference is read until init.
     */
    public Trans(MainActivity _pos, Db _db) {
        pos = _pos;
        db = _db;
        operatorInvoiceCount = new OperatorInvoiceCount();
        modGroupTicketline = new ModGroupTicketline();
        modGroupList = new ArrayList<>();
        paymentType = new PaymentType();
        paymentTypeList = new ArrayList<>();
    }

    /**
     * Reads settings and builds the tender list; it can run again to pick up changed preferences,
     * since buildPaymentTypeList clears its list first. currentSeat goes back to 1 and shopCount
     * to 0.
     */
    public void init() {

        buildPaymentTypeList();

        currentSeat = 1;

        if (pos.preferences.getString("CFG_TAX_INC","").equals("T")) {
            taxIncluded = true;
            pos.syslog("Tax included");
        }
        else {
            taxIncluded = false;
            pos.syslog("Tax excluded");
        }
        if (pos.preferences.getString("CFG_GUI_BST","").equals("2")) {
            buttonStyle = 2;
        }
        else if (pos.preferences.getString("CFG_GUI_BST","").equals("3")) {
            buttonStyle = 3;
        }
        else {
            buttonStyle = 1;
        }
        pos.syslog("Button style " + buttonStyle);

        // A non-numeric CFG_GUI_BFS makes parseInt throw NumberFormatException; 24 is used only
        // when the preference is missing.
        buttonFontSize = Integer.parseInt(pos.preferences.getString("CFG_GUI_BFS","24"));
        pos.syslog("Button font size " + buttonFontSize);

        shopCount = 0;
    }

    /**
     * One entry of the tender list: type is a code such as "cash", from the same set of strings
     * matched against payment names in calculateTotalExtended, and name is its localized label.
     * clone gives a shallow copy.
     */
    public class PaymentType implements Cloneable {
        String type;
        String name;

        @Override
        protected Object clone() {
            try {
                return super.clone();
            }
            catch(Exception e) {
                return null;
            }
        }
    }
    /**
     * Scratch entry that buildPaymentTypeList fills before adding a clone of it to the list.
     */
    public PaymentType paymentType;
    List<PaymentType> paymentTypeList;
    /**
     * Rebuilds paymentTypeList in display order. In the general branch a terminal entry comes
     * first when CFG_PAY_MOD is set, then each tender whose CFG_TND preference is "T"; all default
     * to "T" except room, which defaults to "F". With every preference at its default the list is
     * cash, check, credit, debit, gift, loyalty and etransfer.
     */
    public void buildPaymentTypeList() {

        // Clearing first keeps repeated calls from adding the same tenders twice.
        paymentTypeList.clear();

        // On a Belvino device, the list is fixed at four tenders and the CFG_TND preferences are
        // ignored.
        if(Build.MODEL.contains("Belvino")) {
            pos.syslog("Enabling Belvino payments");

            paymentType.type = "cash";
            paymentType.name = pos.getString(R.string.tender_cash);
            // The same scratch object is changed for every tender, so each entry must be a clone;
            // adding paymentType itself would leave every entry showing the last tender set.
            paymentTypeList.add((PaymentType)paymentType.clone());

            paymentType.type = "credit";
            paymentType.name = pos.getString(R.string.tender_credit);
            paymentTypeList.add((PaymentType)paymentType.clone());

            paymentType.type = "debit";
            paymentType.name = pos.getString(R.string.tender_debit);
            paymentTypeList.add((PaymentType)paymentType.clone());

            paymentType.type = "other";
            paymentType.name = pos.getString(R.string.tender_other);
            paymentTypeList.add((PaymentType)paymentType.clone());
        }

        else {

            // The terminal entry uses the preference's own value as its type, with the terminal
            // label as its name.
            String payMod = pos.preferences.getString("CFG_PAY_MOD", "");
            if (!payMod.equals("")) {
                pos.syslog("Enabling payment terminal: " + payMod);
                paymentType.type = payMod;
                paymentType.name = pos.getString(R.string.tender_terminal);
                paymentTypeList.add((PaymentType) paymentType.clone());
            }

            String tndCsh = pos.preferences.getString("CFG_TND_CSH", "T");
            if (tndCsh.equals("T")) {
                paymentType.type = "cash";
                paymentType.name = pos.getString(R.string.tender_cash);
                paymentTypeList.add((PaymentType) paymentType.clone());
            }

            String tndChk = pos.preferences.getString("CFG_TND_CHK", "T");
            if (tndChk.equals("T")) {
                paymentType.type = "check";
                paymentType.name = pos.getString(R.string.tender_check);
                paymentTypeList.add((PaymentType) paymentType.clone());
            }

            String tndCre = pos.preferences.getString("CFG_TND_CRE", "T");
            if (tndCre.equals("T")) {
                paymentType.type = "credit";
                paymentType.name = pos.getString(R.string.tender_credit);
                paymentTypeList.add((PaymentType) paymentType.clone());
            }

            String tndDeb = pos.preferences.getString("CFG_TND_DEB", "T");
            if (tndDeb.equals("T")) {
                paymentType.type = "debit";
                paymentType.name = pos.getString(R.string.tender_debit);
                paymentTypeList.add((PaymentType) paymentType.clone());
            }

            String tndGct = pos.preferences.getString("CFG_TND_GCT", "T");
            if (tndGct.equals("T")) {
                paymentType.type = "gift";
                paymentType.name = pos.getString(R.string.tender_gift);
                paymentTypeList.add((PaymentType) paymentType.clone());
            }

            String tndLoy = pos.preferences.getString("CFG_TND_LOY", "T");
            if (tndLoy.equals("T")) {
                paymentType.type = "loyalty";
                paymentType.name = pos.getString(R.string.tender_loyalty);
                paymentTypeList.add((PaymentType) paymentType.clone());
            }

            String tndEtf = pos.preferences.getString("CFG_TND_ETF", "T");
            if (tndEtf.equals("T")) {
                paymentType.type = "etransfer";
                paymentType.name = pos.getString(R.string.tender_etransfer);
                paymentTypeList.add((PaymentType) paymentType.clone());
            }

            String tndRMC = pos.preferences.getString("CFG_TND_RMC", "F");
            if (tndRMC.equals("T")) {
                paymentType.type = "room";
                paymentType.name = pos.getString(R.string.tender_room);
                paymentTypeList.add((PaymentType) paymentType.clone());
            }
        }
    }

    /**
     * Maps a tender type code to its localized label. Any code not listed, including "other" and a
     * terminal type taken from CFG_PAY_MOD, gets the terminal label; a null code throws
     * NullPointerException in the switch.
     */
    public String paymentName(String paymentType) {
        String paymentName;
        switch(paymentType) {
            case "cash":
                paymentName = pos.getString(R.string.tender_cash);
                break;
            case "check":
                paymentName = pos.getString(R.string.tender_check);
                break;
            case "credit":
                paymentName = pos.getString(R.string.tender_credit);
                break;
            case "debit":
                paymentName = pos.getString(R.string.tender_debit);
                break;
            case "gift":
                paymentName = pos.getString(R.string.tender_gift);
                break;
            case "loyalty":
                paymentName = pos.getString(R.string.tender_loyalty);
                break;
            case "etransfer":
                paymentName = pos.getString(R.string.tender_etransfer);
                break;
            case "room":
                paymentName = pos.getString(R.string.tender_room);
                break;
            case "gift_card":
                paymentName = pos.getString(R.string.tender_gift_card);
                break;
            case "gift_card_load":
                paymentName = pos.getString(R.string.tender_gift_card_load);
                break;
            case "account":
                paymentName = pos.getString(R.string.tender_account);
                break;
            case "account_payment":
                paymentName = pos.getString(R.string.tender_account_payment);
                break;
            case "points":
                paymentName = pos.getString(R.string.tender_points);
                break;
            case "online":
                paymentName = pos.getString(R.string.tender_online);
                break;
            default:
                paymentName = pos.getString(R.string.tender_terminal);
                break;
        }
        return paymentName;
    }

    /**
     * Rebuilds all taxlines of the current ticket: existing ones are deleted, each ticketline's
     * price times units is taxed under its tax type, and lines sharing a tax are summed into one
     * taxline by insertOrUpdateTaxline. An optional rule in CFG_TAX_ALT can then replace one tax
     * with another.
     */
    public void calculateTax() {
        db.taxline.ticket_id = db.ticket.id;
        // Deleting first keeps insertOrUpdateTaxline from adding to amounts left over from an
        // earlier run.
        db.deleteTaxlineWhereTicketId(db.ticket.id);

        db.ticketline.ticket_id = db.ticket.id;
        if (db.selectTicketlineWhereTicketId() == 0) {
            int ticketlinePrice = amountToInt(db.ticketline.price);
            int ticketlineUnits = db.ticketline.units;
            calculateTaxline(db.ticketline.tax_type_id, ticketlinePrice * ticketlineUnits);
            while (db.selectTicketlineNext() == 0) {
                ticketlinePrice = amountToInt(db.ticketline.price);
                ticketlineUnits = db.ticketline.units;
                calculateTaxline(db.ticketline.tax_type_id, ticketlinePrice * ticketlineUnits);
            }
        }

        // CFG_TAX_ALT holds three comma-separated values: a threshold amount, the id of the tax to
        // watch and the id of the tax to use instead. When the watched tax's taxline on this
        // ticket has a base above the threshold, that taxline is removed and the whole base is
        // taxed at the replacement tax: with "4.00,3,5" and a base of 5.00 under tax 3, tax 5 is
        // applied to 500 cents. Without a taxline for the watched tax nothing changes.
        String taxAlt = pos.preferences.getString("CFG_TAX_ALT","");
        if (!taxAlt.equals("")) {
            String[] taxAltArgs = taxAlt.split(",");
            int taxAmount = amountToInt(taxAltArgs[0]);
            int taxAltId = Integer.parseInt(taxAltArgs[1]);
            int taxId = Integer.parseInt(taxAltArgs[2]);

            db.taxline.ticket_id = db.ticket.id;
            db.taxline.tax_id = taxAltId;
            if (db.selectTaxlineWhereTicketIdAndTaxId() != 0) return;
            int amount = amountToInt(db.taxline.base);
            if (amount > taxAmount) {
                db.deleteTaxlineWhereTicketIdAndTaxId(db.taxline.ticket_id, taxAltId);
                db.tax.id = taxId;
                db.selectTaxWhereId();
                insertOrUpdateTaxline(db.tax, amount);
            }
        }
    }

    /**
     * Taxes one ticketline amount, in cents, under the tax tree of its tax type. The root of that
     * tree, the tax with parent 0, fixes the taxable base and starts the walk.
     */
    private void calculateTaxline(int tax_type_id, int amount) {
        db.tax.tax_type_id = tax_type_id;
        db.tax.id_parent = 0;
        // Only one root tax (id_parent 0) per tax type is expected; extra roots are only logged,
        // and the walk goes on from whatever db.tax holds afterwards. A tax type without a root
        // tax gives the line no taxline.
        if (db.selectTaxWhereTaxTypeIdAndParentId() == 0) {
            while (db.selectTaxNext() == 0) {
                pos.syslog("TAX ERROR!!! More than 1 parent tax");
            }
        } else {
            return;
        }
        // With included tax the line amount is reduced to its pre-tax base at the root's rate, so
        // 1130 cents at rate "0.13" gives a base of 1000; otherwise the amount itself is the base.
        int base = taxIncluded ? calculateBaseTaxIncluded(amount, db.tax.rate) : amount;
        calculateTaxlineWalkTree(db.tax.id, base);
    }

    /**
     * Adds taxlines for the children of id_parent, under the tax type still set in db.tax, and
     * returns the tax of the last child handled. A tax without children is a leaf and is applied
     * to amount directly; a tax with children adds no taxline of its own. A child with cascade 1
     * is taxed on amount plus the tax of the children before it, others on amount alone: children
     * at "0.05" and then a cascading "0.09975" give 50 on 1000, then 104.7 on 1050, rounded to
     * 105.
     */
    private int calculateTaxlineWalkTree(int id_parent, int amount) {
        List<Db.Tax> taxList = new ArrayList<>();
        db.tax.id_parent = id_parent;
        if (db.selectTaxWhereTaxTypeIdAndParentId() == 0) {
            // Children are cloned into a list before recursing, because each recursive call runs a
            // new query into db.tax and would overwrite the rows being iterated.
            taxList.add((Db.Tax)db.tax.clone());
            while (db.selectTaxNext() == 0) {
                taxList.add((Db.Tax)db.tax.clone());
            }
        }

        int taxline = 0;
        // A leaf reloads its own tax row by id, because db.tax may no longer hold this tax after
        // the child query.
        if (taxList.size() == 0) {
            db.tax.id = id_parent;
            db.selectTaxWhereId();
            taxline = insertOrUpdateTaxline(db.tax, amount);
        } else {
            int baseAccumulated = amount;
            for (int i = 0; i < taxList.size(); i++) {
                Db.Tax tax = taxList.get(i);
                if (tax.cascade == 1) {
                    taxline = calculateTaxlineWalkTree(tax.id, baseAccumulated);
                } else {
                    taxline = calculateTaxlineWalkTree(tax.id, amount);
                }
                baseAccumulated += taxline;
            }
        }
        return taxline;
    }

    /**
     * Computes the rounded tax on base, then adds base and tax to this ticket's taxline for the
     * tax, creating that taxline the first time the tax is met. Two ticketlines of 1000 and 500
     * cents under rate "0.05" leave one taxline with base "15.00" and amount "0.75". Returns only
     * the tax of this call, which the tree walk adds to later bases.
     */
    private int insertOrUpdateTaxline(Db.Tax tax, int base) {

        int amount = roundTax(base, tax.rate);

        db.taxline.ticket_id = db.ticket.id;
        db.taxline.tax_id = tax.id;
        if (db.selectTaxlineWhereTicketIdAndTaxId() == 0) {
            db.taxline.base = intToAmount(amountToInt(db.taxline.base) + base);
            db.taxline.amount = intToAmount(amountToInt(db.taxline.amount) + amount);
            db.updateTaxlineWhereId();
        } else {
            db.taxline.base = intToAmount(base);
            db.taxline.amount = intToAmount(amount);
            db.taxline.name = tax.name;
            db.insertTaxline();
        }

        return amount;
    }

    // apply taxline rate as formula
    private int roundTax(int base, String rate) {
        // The rate is a decimal multiplier with a dot, such as "0.13" for 13%, scaled to an
        // integer by 10 per fraction digit: "0.13" becomes 13 with factor 100. A base of 1005
        // cents gives 13065, whose remainder 65 is at least half of 100, so the result rounds up
        // to 131; a negative base rounds the same way, away from zero.
        String[] split = rate.split("\\.");
        long factor = 1;
        for (int w=0; w < split[1].length(); w++) factor *= 10;
        long tax = base * (Integer.parseInt(split[0]) * factor + Integer.parseInt(split[1]));
        if (Math.abs(tax % factor) >= 5 * factor / 10) {
            if (base<0) tax -= factor; else tax += factor;
        }
        return (int) (tax / factor);
    }

    // Base amount of a total that already includes tax at the given rate
    private int calculateBaseTaxIncluded(int total, String rate) {
        // Works out the tax already inside total and returns total minus that tax, scaled as in
        // roundTax. For total 1000 at "0.13", the scaled total 100000 times 100 divided by 113 is
        // 88495, leaving 11505 hundredths of a cent, or 115.05 cents, which rounds to 115, so the
        // base is 885.
        String[] split = rate.split("\\.");
        long factor = 1;
        for (int w=0; w < split[1].length(); w++) factor *= 10;
        long scaledRate = Integer.parseInt(split[0]) * factor + Integer.parseInt(split[1]);
        long totalScaled = total * factor;
        long tax = totalScaled - totalScaled * factor / (scaledRate + factor);
        if (Math.abs(tax % factor) >= 5 * factor / 10) {
            if (total < 0) tax -= factor; else tax += factor;
        }
        return (int) (total - tax / factor);
    }

    /**
     * Rounds amount to the nearest multiple of denomination, with exact halves going away from
     * zero: 17 to a denomination of 5 gives 15, 18 gives 20 and -18 gives -20. Division truncates
     * toward zero, so for negatives lower is the multiple nearer zero and upper the one further
     * away. A denomination of 0 throws ArithmeticException; nothing in this class calls it.
     */
    int round(int amount, int denomination) {
        int result = 0;
        if (amount < 0) {
            int lower = amount / denomination * denomination;
            int upper = lower-(denomination);
            if (amount-lower > upper-amount) result = lower; else result = upper;
        }
        else {
            int lower = amount / denomination * denomination;
            int upper = lower + (denomination);
            if (amount-lower < upper-amount) result = lower; else result = upper;
        }
        return result;
    }

    /**
     * Adds a line for the discount loaded in db.discount to the current ticket. Its price is a
     * whole-number percent of a subtotal plus a fixed amount, both added as stored, so the line
     * lowers the ticket only when they are negative. The line has one unit, no parent, and the
     * discount's product, code, tax type and name.
     */
    public void calculateDiscount() {

        pos.syslog("Calculating order discount");

        pos.syslog("Discount: " + db.discount.name);
        pos.syslog("Discount amount: " + db.discount.amount);
        pos.syslog("Discount percent: " + db.discount.percent);

        int discountTotal = 0;
        int discountPercent = Integer.parseInt(db.discount.percent);
        // A percent of 0 skips the subtotal work, leaving only the fixed amount.
        if (discountPercent != 0) {

            // Limited to categories
            if (db.selectDiscountCategoryCountWhereDiscountId(db.discount.id) != 0) {
                int subTotal = 0;
                db.ticketline.ticket_id = db.ticket.id;
                db.discountCategory.discount_id = db.discount.id;
                // When the discount is tied to categories, only the lines this category query
                // returns count toward the subtotal; otherwise the whole ticket subtotal is used.
                if (db.selectTicketlineWhereTicketIdAndDiscountCategory() == 0){
                    pos.syslog("Discount ticketline: " + db.ticketline.name);
                    int ticketlinePrice = amountToInt(db.ticketline.price);
                    int ticketlineUnits = db.ticketline.units;
                    subTotal += (ticketlinePrice * ticketlineUnits);
                    while (db.selectTicketlineNext() == 0) {
                        pos.syslog("Discount ticketline: " + db.ticketline.name);
                        ticketlinePrice = amountToInt(db.ticketline.price);
                        ticketlineUnits = db.ticketline.units;
                        subTotal += (ticketlinePrice * ticketlineUnits);
                    }
                }

                pos.syslog("Discount percent category total: " + intToAmount(subTotal));
                // Integer division truncates toward zero: a subtotal of 1999 cents at -10 percent
                // gives -199, not -200.
                discountTotal += (subTotal * discountPercent / 100);
            }

            // Not limited
            else {

                // calculateSubtotal also overwrites totalSubtotal and totalUnits as a side effect.
                calculateSubtotal();
                int subTotal = amountToInt(totalSubtotal);
                pos.syslog("Discount percent order total: " + totalSubtotal);
                discountTotal += (subTotal * discountPercent / 100);
            }
        }

        int discountAmount = amountToInt(db.discount.amount);
        if (discountAmount != 0) {
            discountTotal += discountAmount;
        }

        // db.ticketline is refilled here, so after the insert it describes the discount line
        // rather than the last line summed.
        db.ticketline.ticket_id = db.ticket.id;
        db.ticketline.product_id = db.discount.product_id;
        db.ticketline.tax_type_id = db.discount.tax_type_id;
        db.ticketline.units = 1;
        db.ticketline.price = intToAmount(discountTotal);
        db.ticketline.code = db.discount.code;
        db.ticketline.name = db.discount.name;
        db.ticketline.note = "";
        db.ticketline.printed = 0;
        db.ticketline.ticketline_id_parent = 0;

        db.insertTicketline();
    }

    /**
     * Applies the loaded discount to the loaded ticketline's unit price, not to price times units.
     * With CFG_GUI_DIS at "T" the line's own price is changed and the discount name goes into its
     * note; otherwise a separate discount line is added as a child of the item.
     */
    public void calculateDiscountItem() {

        pos.syslog("Calculating item discount");

        pos.syslog("Discount: " + db.discount.name);
        pos.syslog("Discount amount: " + db.discount.amount);
        pos.syslog("Discount percent: " + db.discount.percent);

        int discountTotal = 0;
        // For a unit price of 5.00 and a percent of -20 the discount is -100 cents, so the
        // in-place price becomes "4.00".
        int subTotal = amountToInt(db.ticketline.price);

        int discountPercent = Integer.parseInt(db.discount.percent);
        if (discountPercent != 0) {
            pos.syslog("Discount percent item total: " + subTotal);
            discountTotal += (subTotal * discountPercent / 100);
        }

        int discountAmount = amountToInt(db.discount.amount);
        if (discountAmount != 0) {
            discountTotal += discountAmount;
        }

        if (pos.preferences.getString("CFG_GUI_DIS","").equals("T")) {
            pos.syslog("Discount applied to item");
            db.ticketline.price = intToAmount(subTotal + discountTotal);
            db.ticketline.note = db.discount.name;
            db.updateTicketlineWhereId();
        }
        else {
            db.ticketline.ticket_id = db.ticket.id;
            db.ticketline.product_id = db.discount.product_id;
            db.ticketline.price = intToAmount(discountTotal);
            db.ticketline.code = db.discount.code;
            db.ticketline.name = db.discount.name;
            db.ticketline.note = "";
            db.ticketline.printed = 0;
            // The parent id is read from db.ticketline.id before the insert, while it still holds
            // the discounted item, which ties the discount line to that item so the iterative
            // update and delete methods carry it along.
            db.ticketline.ticketline_id_parent = db.ticketline.id;
            db.insertTicketline();
        }
    }

    /**
     * Record of one operator with a count; the constructor creates one instance, and nothing else
     * in this class reads or fills it. clone gives a shallow copy.
     */
    public class OperatorInvoiceCount implements Cloneable {
        int id;
        String login;
        String password;
        String name;
        int count;

        @Override
        protected Object clone() {
            try {
                return super.clone();
            }
            catch(Exception e) {
                return null;
            }
        }
    }
    public OperatorInvoiceCount operatorInvoiceCount;


    // Modes
    //***********************************************
    enum CameraMode {
        CAMERA_MODE_PICTURE,
        CAMERA_MODE_SCAN
    }
    /**
     * None of the mode fields in this section is read or set in this class.
     */
    public CameraMode cameraMode;

    enum ScanMode {
        SCAN_MODE_INVOICE,
        SCAN_MODE_INVENTORY,
        SCAN_MODE_CARD,
        SCAN_MODE_SERIAL
    }
    public ScanMode scanMode;

    enum OrderMode {
        ORDER_MODE_SCHEDULE,
        ORDER_MODE_SALES_ORDER
    }
    public OrderMode orderMode;

    enum InstantInventoryMode {
        INSTANT_INVENTORY_MODE_ADD,
        INSTANT_INVENTORY_MODE_REMOVE
    }
    public InstantInventoryMode instantInventoryMode;

    enum ScaleMode {
        SCALE_MODE_1G,
        SCALE_MODE_10G,
        SCALE_MODE_100G,
        SCALE_MODE_1KG
    }
    public ScaleMode scaleMode;

    enum ProductMode {
        PRODUCT_MODE_INVOICE,
        PRODUCT_MODE_FAST_ORDER
    }
    public ProductMode productMode;

    enum CustomerMode {
        CUSTOMER_MODE_INVOICE_CREATE,
        CUSTOMER_MODE_INVOICE_UPDATE,
        CUSTOMER_MODE_ORDER_UPDATE,
        CUSTOMER_MODE_PAYMENT_UPDATE,
        CUSTOMER_MODE_ADMIN,
        CUSTOMER_MODE_SCHEDULE,
        CUSTOMER_MODE_SCHEDULE_APPOINTMENTS,
        CUSTOMER_MODE_SALES_ORDER
    }
    public CustomerMode customerMode;

    enum CustomerAddress {
        CUSTOMER_ADDRESS_BILL,
        CUSTOMER_ADDRESS_SHIP
    }




    // Current states
    //***********************************************
    public int customer;

    /**
     * Seat given to the lines added by newTicketSchedule; init resets it to 1.
     */
    public int currentSeat;

    /**
     * These transaction and split-ticket fields are not read or set in this class.
     */
    public String accountAmount;
    public String accountTransaction;
    public String cardAmount;
    public String cardNumber;
    public String cardTransaction;
    public String loyaltyAmount;
    public String loyaltyTransaction;

    public String splitTicketCustomer;
    public int splitTicketFrom;
    public int splitTicketTo;

    /**
     * Not read or set in this class either.
     */
    public int waitlistCount;
    public int waitlistStatus;
}
