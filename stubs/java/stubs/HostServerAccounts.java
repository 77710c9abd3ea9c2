/*
 * Stand-in for the back-office host's clock, gift card, customer account, loyalty, sent-receipt and
 * merchant boarding services (the exchanges of HostClock, HostCard, HostAccount, HostLoyalty,
 * HostReceipt and HostBoard), kept in stubs.HostServer's store:
 *  - clock: id, LOGIN, operator_id, date, clock_in, clock_out, hours (clock_out empty while in);
 *  - giftcard: card, name, balance; gifttrans: id, card, LOGIN, operator_id, time, trans_type, amount, balance;
 *  - account: customer_id, name, balance, credit limit;
 *    accounttrans: id, customer_id, LOGIN, operator_id, time, P(ayment)|C(harge), amount, balance;
 *  - loyalty: customer_id, card, points (a point per whole 1.00 of subtotal earned, 100 points are 1.00);
 *    loyaltytrans: id, customer_id, LOGIN, operator_id, time, E(arn)|R(edeem), amount, points, balance;
 *  - sent: id, LOGIN, then the salesorder message's fields (mode, destination, ..., customer_id);
 *  - merchant: LOGIN, then the boarding form; boarding also adds its terminal (the first free LOGIN
 *    from T1001 + the terminal count), its registration and the settings of LOGIN "board".
 * Amounts are decimal text with two places. Refusals: 2 unknown card, customer, operator or
 * address; 3 not allowed in this state (balance, limit, punch).
 */
package stubs;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.Duration;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

class HostServerAccounts {
    static final List<String> OPS = Arrays.asList("clockin", "clockout", "clocklist", "giftbalance",
            "giftincrement", "giftdecrement", "accountbalance", "accountpayment", "accountcharge",
            "loyaltyearn", "loyaltybalance", "loyaltyredeem", "salesorder", "board");

    static final BigDecimal POINT = new BigDecimal("0.01");

    static String answer(HostServer server, String login, String[] f) {
        try {
            if (f[0].equals("board"))
                return board(server, f);
            if (login == null)
                return HostServer.reply(1, "Not logged in");
            if (f[0].startsWith("clock"))
                return clock(server, login, f[0], f[1]);
            if (f[0].startsWith("gift"))
                return gift(server, login, f);
            if (f[0].startsWith("account"))
                return account(server, login, f);
            if (f[0].startsWith("loyalty"))
                return loyalty(server, login, f);
            return send(server, login, f);
        } catch (ArrayIndexOutOfBoundsException | NumberFormatException | ArithmeticException e) {
            return HostServer.reply(1, "Invalid request " + f[0]);
        }
    }

    private static String clock(HostServer server, String login, String op, String operator_id) {
        if (op.equals("clocklist")) {
            List<String> records = new ArrayList<>();
            for (String[] c : server.rows("clock")) {
                if (c[1].equals(login) && c[5].isEmpty())
                    records.add(name(server, c[2]) + HostServer.US + c[3] + HostServer.US + c[4]);
            }
            if (records.isEmpty())
                return HostServer.reply(100, "Nobody is clocked in");
            return HostServer.reply(0, String.join(HostServer.RS, records));
        }
        if (name(server, operator_id) == null)
            return HostServer.reply(2, "Unknown operator " + operator_id);
        String[] open = null;
        for (String[] c : server.rows("clock")) {
            if (c[1].equals(login) && c[2].equals(operator_id) && c[5].isEmpty())
                open = c;
        }
        LocalDateTime now = LocalDateTime.now().withSecond(0).withNano(0);
        String time = now.format(DateTimeFormatter.ofPattern("HH:mm"));
        if (op.equals("clockin")) {
            if (open != null)
                return HostServer.reply(3, "Already clocked in since " + open[3] + " " + open[4]);
            server.put("clock", next(server, "clock"), login, operator_id, now.toLocalDate().toString(), time, "", "");
            return HostServer.reply(0, "");
        }
        if (open == null)
            return HostServer.reply(3, "Not clocked in");
        LocalDateTime in = LocalDateTime.parse(open[3] + "T" + open[4]);
        open[5] = time;
        open[6] = new BigDecimal(Duration.between(in, now).toMinutes()).divide(new BigDecimal(60), 2, RoundingMode.HALF_UP).toPlainString();
        server.put("clock", open);
        // The shift report: this operator's punches of the day the shift began
        List<String> records = new ArrayList<>();
        for (String[] c : server.rows("clock")) {
            if (c[1].equals(login) && c[2].equals(operator_id) && c[3].equals(open[3]) && !c[5].isEmpty())
                records.add(c[3] + HostServer.US + c[4] + HostServer.US + c[5] + HostServer.US + c[6]);
        }
        return HostServer.reply(0, String.join(HostServer.RS, records));
    }

    // giftbalance FS operator_id FS card; giftincrement|giftdecrement FS operator_id FS card FS amount FS trans_type
    private static String gift(HostServer server, String login, String[] f) {
        String[] card = find(server, "giftcard", f[2]);
        if (card == null)
            return HostServer.reply(2, "Unknown gift card " + f[2]);
        if (f[0].equals("giftbalance"))
            return HostServer.reply(0, card[2]);
        BigDecimal amount = amount(f[3]);
        BigDecimal balance = new BigDecimal(card[2]);
        if (f[0].equals("giftdecrement")) {
            if (amount.compareTo(balance) > 0)
                return HostServer.reply(3, "Insufficient gift card balance " + card[2]);
            amount = amount.negate();
        }
        card[2] = balance.add(amount).toPlainString();
        server.put("giftcard", card);
        server.put("gifttrans", next(server, "gifttrans"), card[0], login, f[1], now(), f[4], amount.toPlainString(), card[2]);
        return HostServer.reply(0, card[1] + HostServer.FS + card[2]);
    }

    // accountbalance FS operator_id FS customer_id; accountpayment|accountcharge FS operator_id FS customer_id FS amount
    private static String account(HostServer server, String login, String[] f) {
        String[] account = find(server, "account", f[2]);
        if (account == null)
            return HostServer.reply(2, "No account for customer " + f[2]);
        if (f[0].equals("accountbalance"))
            return HostServer.reply(0, account[2]);
        BigDecimal amount = amount(f[3]);
        BigDecimal balance = new BigDecimal(account[2]);
        if (f[0].equals("accountpayment")) {
            amount = amount.negate();
        } else if (balance.add(amount).compareTo(new BigDecimal(account[3])) > 0) {
            return HostServer.reply(3, "Credit limit " + account[3] + " exceeded, balance " + account[2]);
        }
        account[2] = balance.add(amount).toPlainString();
        server.put("account", account);
        server.put("accounttrans", next(server, "accounttrans"), account[0], login, f[1], now(),
                f[0].equals("accountpayment") ? "P" : "C", amount.toPlainString(), account[2]);
        return HostServer.reply(0, account[1] + HostServer.FS + account[2]);
    }

    // loyaltybalance FS operator_id FS customer_id; loyaltyearn ... FS amount FS amount_tax; loyaltyredeem ... FS amount
    // Balance answers points FS value; earn and redeem answer card FS points FS points balance FS value
    private static String loyalty(HostServer server, String login, String[] f) {
        String[] member = find(server, "loyalty", f[2]);
        if (member == null && f[0].equals("loyaltyearn"))
            member = new String[] {f[2], "L" + f[2], "0"};
        if (member == null)
            return HostServer.reply(2, "No loyalty account for customer " + f[2]);
        int points = Integer.parseInt(member[2]);
        if (f[0].equals("loyaltybalance"))
            return HostServer.reply(0, points + HostServer.FS + value(points));
        BigDecimal amount = amount(f[3]);
        int change;
        if (f[0].equals("loyaltyearn")) {
            change = amount.setScale(0, RoundingMode.DOWN).intValueExact();
        } else {
            change = amount.divide(POINT).setScale(0, RoundingMode.UP).intValueExact();
            if (change > points)
                return HostServer.reply(3, "Insufficient loyalty balance " + value(points));
        }
        points += f[0].equals("loyaltyearn") ? change : -change;
        member[2] = String.valueOf(points);
        server.put("loyalty", member);
        server.put("loyaltytrans", next(server, "loyaltytrans"), member[0], login, f[1], now(),
                f[0].equals("loyaltyearn") ? "E" : "R", amount.toPlainString(), String.valueOf(change), member[2]);
        return HostServer.reply(0, member[1] + HostServer.FS + change + HostServer.FS + points + HostServer.FS + value(points));
    }

    // salesorder FS mode FS destination FS terminal FS operator FS timestamp FS items FS taxes FS payments FS total FS so_id FS customer_id
    private static String send(HostServer server, String login, String[] f) {
        if (f.length < 12)
            return HostServer.reply(1, "Invalid request " + f[0]);
        if (f[1].equals("email") ? !f[2].matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+") : !f[2].matches("\\+?[0-9]{7,15}"))
            return HostServer.reply(2, "Invalid " + (f[1].equals("email") ? "e-mail address " : "phone number ") + f[2]);
        String[] row = new String[f.length + 1];
        row[0] = next(server, "sent");
        row[1] = login;
        System.arraycopy(f, 1, row, 2, f.length - 1);
        server.put("sent", row);
        return HostServer.reply(0, "Sent to " + f[2]);
    }

    // board FS email FS name FS time_zone FS serial FS address FS city FS province FS country FS business_type FS tax_rate
    private static String board(HostServer server, String[] f) {
        if (!f[1].matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+"))
            return HostServer.reply(2, "Invalid e-mail address " + f[1]);
        for (String[] merchant : server.rows("merchant")) {
            if (merchant[1].equalsIgnoreCase(f[1]))
                return HostServer.reply(3, "A merchant is already boarded with " + f[1]);
        }
        int id = 1001 + server.rows("terminal").size();
        while (find(server, "terminal", "T" + id) != null)
            id++;
        String login = "T" + id;
        String[] row = new String[f.length];
        row[0] = login;
        System.arraycopy(f, 1, row, 1, f.length - 1);
        server.put("merchant", row);
        // LOGIN, message, TERMINAL, HEADER1-4, FOOTER1-4, TERMINAL_ID
        server.put("terminal", login, "OK", f[2], f[2], f[5], (f[6] + " " + f[7]).trim(), f[1], "Thank you!", "", "", "", String.valueOf(id));
        server.put("registration", login, f[4]);
        // The new terminal's settings: the seed's setting rows of LOGIN "board"
        for (String[] setting : server.rows("setting")) {
            if (setting[0].equals("board"))
                server.put("setting", login, setting[1], setting[2]);
        }
        return HostServer.reply(0, login);
    }

    private static String name(HostServer server, String operator_id) {
        String[] operator = find(server, "operator", operator_id);
        return operator == null ? null : operator[3];
    }

    private static String[] find(HostServer server, String table, String key) {
        for (String[] row : server.rows(table)) {
            if (row[0].equals(key))
                return row;
        }
        return null;
    }

    private static String next(HostServer server, String table) {
        return String.valueOf(server.rows(table).size() + 1);
    }

    private static BigDecimal amount(String text) {
        BigDecimal amount = new BigDecimal(text).setScale(2, RoundingMode.HALF_UP);
        if (amount.signum() < 0)
            throw new NumberFormatException(text);
        return amount;
    }

    private static String value(int points) {
        return POINT.multiply(new BigDecimal(points)).toPlainString();
    }

    private static String now() {
        return LocalDateTime.now().withNano(0).toString();
    }
}
