/*
 * Stand-in for the back-office host's appointment requests (com.garveza.pos_n_go.HostAppointment),
 * answered from the HostServer store:
 *  - "appointment" rows: appointment_id, operator_id, customer_id, date (yyyy-MM-dd), type, status,
 *    start, end (HH:MM), note, ticketlines;
 *  - the staff "schedule" rows (operator_id, operator_name, then start and end of each weekday from
 *    Monday) give the working hours that an availability search looks in, quarter-hour by quarter-hour;
 *  - operator and customer names come from the "operator" and "customer" rows.
 * Replies are code FS payload: 0 ok, 100 nothing to list, 1 refused with its text.
 */
package stubs;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

class HostServerAppointment {
    static final String RS = HostServer.RS;
    static final String US = HostServer.US;

    static String answer(HostServer server, String login, String[] f) {
        List<String[]> rows = new ArrayList<>();
        List<String> records = new ArrayList<>();
        switch (f[0]) {
            case "appointmentget":
                for (String[] a : day(server, f[1])) {
                    String[] customer = HostServerCustomer.find(server, "customer", a[2]);
                    records.add(a[0] + US + a[1] + US + operatorName(server, a[1]) + US + a[2] + US
                            + (customer == null ? "" : customer[1]) + US + (customer == null ? "" : customer[2]) + US
                            + String.join(US, Arrays.copyOfRange(a, 3, 10)));
                }
                return list(records);
            case "appointmentcreate":
                if (f.length < 10)
                    return HostServer.reply(1, "Missing fields");
                f[0] = String.valueOf(HostServerCustomer.nextId(server, "appointment"));
                server.put("appointment", Arrays.copyOf(f, 10));
                return HostServer.reply(0, f[0]);
            case "appointmentupdate":
                if (f.length < 11)
                    return HostServer.reply(1, "Missing fields");
                if (HostServerCustomer.find(server, "appointment", f[1]) == null)
                    return HostServer.reply(1, "Unknown appointment " + f[1]);
                server.put("appointment", Arrays.copyOfRange(f, 1, 11));
                return HostServer.reply(0, f[1]);
            case "appointmentdelete":
                if (HostServerCustomer.find(server, "appointment", f[1]) == null)
                    return HostServer.reply(1, "Unknown appointment " + f[1]);
                server.delete("appointment", f[1]);
                return HostServer.reply(0, f[1]);
            case "appointmentcustomer":
                for (String[] a : server.rows("appointment")) {
                    if (a[2].equals(f[1]))
                        rows.add(a);
                }
                rows.sort(Comparator.comparing((String[] a) -> a[3]).thenComparing(a -> minutes(a[6])));
                for (String[] a : rows)
                    records.add(a[3] + US + a[6] + US + operatorName(server, a[1]));
                return list(records);
            case "appointmentavailable":
                return list(available(server, f[1], f[2], minutes(f[3])));
            default:
                return HostServer.reply(1, "Unknown request " + f[0]);
        }
    }

    static String list(List<String> records) {
        return records.isEmpty() ? HostServer.reply(100, "") : HostServer.reply(0, String.join(RS, records));
    }

    /** The appointments of a date, by start time. */
    static List<String[]> day(HostServer server, String date) {
        List<String[]> rows = new ArrayList<>();
        for (String[] a : server.rows("appointment")) {
            if (a[3].equals(date))
                rows.add(a);
        }
        rows.sort(Comparator.comparing((String[] a) -> minutes(a[6])));
        return rows;
    }

    /**
     * The free starts of that length on that date, for one operator or any (0): within the
     * operator's hours for the weekday, clear of their appointments that are not canceled (4) or
     * no-show (5).
     */
    static List<String> available(HostServer server, String date, String operator, int duration) {
        List<String> records = new ArrayList<>();
        int weekday = LocalDate.parse(date).getDayOfWeek().getValue();
        for (String[] s : server.rows("schedule")) {
            if (!operator.equals("0") && !s[1].equals(operator))
                continue;
            String from = s[1 + 2 * weekday], to = s[2 + 2 * weekday];
            if (from.isEmpty() || to.isEmpty())
                continue;
            for (int t = minutes(from); t + duration <= minutes(to); t += 15) {
                boolean free = true;
                for (String[] a : day(server, date)) {
                    if (a[1].equals(s[1]) && !a[5].equals("4") && !a[5].equals("5")
                            && t < minutes(a[7]) && minutes(a[6]) < t + duration)
                        free = false;
                }
                if (free)
                    records.add(date + US + String.format("%02d:%02d", t / 60, t % 60) + US + s[2]);
            }
        }
        return records;
    }

    static int minutes(String time) {
        String[] hm = time.split(":");
        return Integer.parseInt(hm[0].trim()) * 60 + Integer.parseInt(hm[1].trim());
    }

    static String operatorName(HostServer server, String id) {
        String[] operator = HostServerCustomer.find(server, "operator", id);
        return operator == null ? "" : operator[3];
    }
}
