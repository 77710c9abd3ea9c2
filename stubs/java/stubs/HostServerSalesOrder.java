/*
 * Stand-in for the back-office host's sales-order requests (com.garveza.pos_n_go.HostSalesOrder),
 * answered from the HostServer store:
 *  - "salesorder" rows: so_id, customer_id, timestamp, type, status, note, ticketlines, payments;
 *    soget, socreate, soupdate and sodelete answer with every order: so_id, customer_id, the
 *    customer's name, reference and e-mail, timestamp, type, status, note, ticketlines, payments.
 * The salesorder message (e-mail or SMS of an order) is HostServerAccounts' to serve.
 * Replies are code FS payload: 0 ok, 100 no orders, 1 refused with its text.
 */
package stubs;

import java.util.ArrayList;
import java.util.List;

class HostServerSalesOrder {
    static final String RS = HostServer.RS;
    static final String US = HostServer.US;

    static String answer(HostServer server, String login, String[] f) {
        String[] so;
        switch (f[0]) {
            case "soget":
                break;
            case "socreate":
                if (f.length < 7)
                    return HostServer.reply(1, "Missing fields");
                server.put("salesorder", String.valueOf(HostServerCustomer.nextId(server, "salesorder")),
                        f[1], f[2], f[3], f[4], f[5], f[6], "");
                break;
            case "soupdate":
                so = HostServerCustomer.find(server, "salesorder", f[1]);
                if (so == null || f.length < 7)
                    return HostServer.reply(1, "Unknown sales order " + f[1]);
                server.put("salesorder", f[1], f[2], so[2], f[3], f[4], f[5], f[6], so[7]);
                break;
            case "sodelete":
                if (HostServerCustomer.find(server, "salesorder", f[1]) == null)
                    return HostServer.reply(1, "Unknown sales order " + f[1]);
                server.delete("salesorder", f[1]);
                break;
            default:
                return HostServer.reply(1, "Unknown request " + f[0]);
        }
        List<String> records = new ArrayList<>();
        for (String[] o : server.rows("salesorder")) {
            String[] customer = HostServerCustomer.find(server, "customer", o[1]);
            records.add(o[0] + US + o[1] + US + (customer == null ? "" + US + US : customer[1] + US + customer[2] + US + customer[3])
                    + US + String.join(US, java.util.Arrays.copyOfRange(o, 2, 8)));
        }
        return records.isEmpty() ? HostServer.reply(100, "") : HostServer.reply(0, String.join(RS, records));
    }
}
