/*
 * Stand-in for the back-office host's online shop and stock requests (com.garveza.pos_n_go.HostShop
 * and HostInventory), kept in the HostServer store:
 *  - "shop" rows: shop_id, status (0 new, 1 taken), timestamp, customer name, reference, email,
 *    ship address 1 and 2, city, postal, province, country, then 4 units per line: product_id,
 *    units, price, note;
 *  - "stock" rows: product_id, units in stock (none counts as 0).
 * shopget answers the new orders, their lines as the app's ticketlines (TAB between fields, GS
 * between lines), 100 when there are none; shopupdate FS shop_id FS status sets an order's status,
 * refused when the order is unknown or already taken.
 * inventorycount FS (product_id US units) RS ... sets the stock of the counted products;
 * inventoryinstant FS product_id FS units adds units (negative when sold) to a product's stock,
 * refused when the stock would go below 0.
 */
package stubs;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

class HostServerShop {
    static final String RS = HostServer.RS;
    static final String US = HostServer.US;
    static final String GS = String.valueOf((char) 29);

    static String answer(HostServer server, String login, String[] f) {
        switch (f[0]) {
            case "shopget":
                List<String> records = new ArrayList<>();
                for (String[] order : server.rows("shop")) {
                    if (!order[1].equals("0"))
                        continue;
                    List<String> lines = new ArrayList<>();
                    for (int i = 12; i + 4 <= order.length; i += 4)
                        lines.add(String.join("\t", Arrays.copyOfRange(order, i, i + 4)));
                    records.add(String.join(US, Arrays.copyOf(order, 12)) + US + String.join(GS, lines));
                }
                return records.isEmpty() ? HostServer.reply(100, "") : HostServer.reply(0, String.join(RS, records));
            case "shopupdate":
                String[] order = f.length < 3 ? null : find(server, "shop", f[1]);
                if (order == null)
                    return HostServer.reply(1, "Unknown online order");
                if (!order[1].equals("0") && !f[2].equals("0"))
                    return HostServer.reply(2, "The online order was already taken");
                order[1] = f[2];
                server.put("shop", order);
                return HostServer.reply(0, f[1]);
            case "inventorycount":
                if (f.length < 2)
                    return HostServer.reply(1, "Missing fields");
                String[] counts = f[1].split(RS, -1);
                for (String count : counts) {
                    String[] units = count.split(US, -1);
                    server.put("stock", units[0], String.valueOf(Integer.parseInt(units[1])));
                }
                return HostServer.reply(0, String.valueOf(counts.length));
            case "inventoryinstant":
                if (f.length < 3)
                    return HostServer.reply(1, "Missing fields");
                String[] stock = find(server, "stock", f[1]);
                int units = (stock == null ? 0 : Integer.parseInt(stock[1])) + Integer.parseInt(f[2]);
                if (units < 0)
                    return HostServer.reply(2, "Out of stock");
                server.put("stock", f[1], String.valueOf(units));
                return HostServer.reply(0, String.valueOf(units));
            default:
                return HostServer.reply(1, "Unknown request " + f[0]);
        }
    }

    static String[] find(HostServer server, String table, String key) {
        for (String[] row : server.rows(table)) {
            if (row[0].equals(key))
                return row;
        }
        return null;
    }
}
