/*
 * Stand-in for the back-office host's customer requests (com.garveza.pos_n_go.HostCustomer),
 * answered from the HostServer store:
 *  - "customer" rows: customer_id, name, reference, email, notes, alert, balance, dollar_balance,
 *    bill address 1, 2, city, postal, province, country, ship address (same six); a customer
 *    record on the wire is these 20 units, the balances taken from the customer's "account" and
 *    "loyalty" rows (HostServerAccounts) where there are;
 *  - "customerpicture" rows: picture name ("<id>" or "<id>_<n>"), Base64 of the JPEG bytes;
 *  - "delivery" rows: delivery_id, customer_id, description, ship address;
 *  - past tickets from the uploaded "ticket" (id, operator_id, customer_id, date, time, status)
 *    and "ticketline" (id, ticket_id, product_id, units, price) rows.
 * Replies are code FS payload: 0 ok, 100 nothing to list, 1 refused with its text.
 */
package stubs;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

class HostServerCustomer {
    static final String RS = HostServer.RS;
    static final String US = HostServer.US;

    static String answer(HostServer server, String login, String[] f) {
        String[] c;
        List<String> records = new ArrayList<>();
        switch (f[0]) {
            case "customerlookupid":
            case "customerlookupname":
                // The phone is looked for in the reference, the name in the name, in any case
                boolean phone = f[0].equals("customerlookupid");
                for (String[] row : server.rows("customer")) {
                    if (!f[1].isEmpty() && (phone ? row[2] : row[1].toLowerCase()).contains(phone ? f[1] : f[1].toLowerCase()))
                        records.add(record(server, row));
                }
                return records.isEmpty() ? HostServer.reply(1, "No customer found") : HostServer.reply(0, String.join(RS, records));
            case "customerget":
                c = find(server, "customer", f[1]);
                return c == null ? unknown(f[1]) : HostServer.reply(0, record(server, c));
            case "customercreate":
                c = new String[20];
                Arrays.fill(c, "");
                c[0] = String.valueOf(nextId(server, "customer"));
                c[6] = "0.00";
                c[7] = "0.00";
                return save(server, c, f, 1, 1, 5);
            case "customerupdate":
                return save(server, find(server, "customer", f[1]), f, 2, 1, 5);
            case "customerbillpost":
                return save(server, find(server, "customer", f[1]), f, 2, 8, 6);
            case "customershippost":
                return save(server, find(server, "customer", f[1]), f, 2, 14, 6);
            case "customerticket":
                for (String[] t : server.rows("ticket")) {
                    if (t[2].equals(f[1]) && t[5].equals("1")) {
                        String[] operator = find(server, "operator", t[1]);
                        records.add(t[0] + US + t[3].substring(0, 4) + "-" + t[3].substring(4, 6) + "-" + t[3].substring(6)
                                + " " + t[4].substring(0, 2) + ":" + t[4].substring(2, 4) + US
                                + (operator == null ? "" : operator[3]) + US + subtotal(server, t[0]));
                    }
                }
                return records.isEmpty() ? HostServer.reply(100, "") : HostServer.reply(0, String.join(RS, records));
            case "customerticketline":
                for (String[] line : server.rows("ticketline")) {
                    if (line[1].equals(f[1])) {
                        String[] product = find(server, "product", line[2]);
                        records.add((product == null ? "" : product[2]) + US + line[3] + US + line[4]);
                    }
                }
                return records.isEmpty() ? HostServer.reply(100, "") : HostServer.reply(0, String.join(RS, records));
            case "customerpictureget":
                c = find(server, "customerpicture", f[1]);
                return c == null ? HostServer.reply(100, "") : HostServer.reply(0, c[1]);
            case "customerpicturepost":
                if (find(server, "customer", f[1].split("_")[0]) == null)
                    return unknown(f[1].split("_")[0]);
                server.put("customerpicture", f[1], f[2]);
                return HostServer.reply(0, f[1]);
            case "customerdelivery":
                c = find(server, "customer", f[1]);
                if (c == null)
                    return unknown(f[1]);
                String id = String.valueOf(nextId(server, "delivery"));
                server.put("delivery", id, f[1], f[2], String.join(" ", Arrays.copyOfRange(c, 14, 20)).trim());
                return HostServer.reply(0, id);
            default:
                return HostServer.reply(1, "Unknown request " + f[0]);
        }
    }

    /** Copies count request fields from field "from" into the customer's units at "at", keeps and returns the record. */
    static String save(HostServer server, String[] c, String[] f, int from, int at, int count) {
        if (c == null)
            return unknown(f[1]);
        if (f.length < from + count)
            return HostServer.reply(1, "Missing fields");
        System.arraycopy(f, from, c, at, count);
        server.put("customer", c);
        return HostServer.reply(0, record(server, c));
    }

    /** The customer's 20 units, with the account balance and the loyalty points' worth. */
    static String record(HostServer server, String[] c) {
        String[] units = c.clone();
        String[] account = find(server, "account", c[0]);
        String[] loyalty = find(server, "loyalty", c[0]);
        if (account != null)
            units[6] = account[2];
        if (loyalty != null)
            units[7] = new java.math.BigDecimal(loyalty[2]).movePointLeft(2).toPlainString();
        return String.join(US, units);
    }

    static String unknown(String id) {
        return HostServer.reply(1, "Unknown customer " + id);
    }

    static String[] find(HostServer server, String table, String key) {
        for (String[] row : server.rows(table)) {
            if (row[0].equals(key))
                return row;
        }
        return null;
    }

    static int nextId(HostServer server, String table) {
        int id = 0;
        for (String[] row : server.rows(table))
            id = Math.max(id, Integer.parseInt(row[0]));
        return id + 1;
    }

    /** Sum of units times price of the ticket's lines, as d.dd. */
    static String subtotal(HostServer server, String ticket) {
        long cents = 0;
        for (String[] line : server.rows("ticketline")) {
            if (line[1].equals(ticket))
                cents += Long.parseLong(line[3]) * Math.round(Double.parseDouble(line[4]) * 100);
        }
        return String.format("%s%d.%02d", cents < 0 ? "-" : "", Math.abs(cents) / 100, Math.abs(cents) % 100);
    }
}
