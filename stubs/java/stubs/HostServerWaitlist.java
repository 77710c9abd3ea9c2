/*
 * Stand-in for the back-office host's waitlist requests (com.garveza.pos_n_go.HostWaitlist),
 * answered from the HostServer store's "waitlist" rows: waitlist_id, status (0 waiting,
 * 1 seated, 2 canceled), time added (ms), reference, name, count, note.
 * Each request is answered with the parties still waiting: waitlist_id, status, minutes waited,
 * reference, name, count, note; 100 when none wait.
 */
package stubs;

import java.util.ArrayList;
import java.util.List;

class HostServerWaitlist {
    static final String RS = HostServer.RS;
    static final String US = HostServer.US;

    static String answer(HostServer server, String login, String[] f) {
        switch (f[0]) {
            case "waitlistget":
                break;
            case "waitlistcreate":
                if (f.length < 5)
                    return HostServer.reply(1, "Missing fields");
                server.put("waitlist", String.valueOf(HostServerCustomer.nextId(server, "waitlist")), "0",
                        String.valueOf(System.currentTimeMillis()), f[1], f[2], f[3], f[4]);
                break;
            case "waitlistupdate":
                String[] party = HostServerCustomer.find(server, "waitlist", f[1]);
                if (party == null || f.length < 7)
                    return HostServer.reply(1, "Unknown party " + f[1]);
                server.put("waitlist", f[1], f[2], party[2], f[3], f[4], f[5], f[6]);
                break;
            default:
                return HostServer.reply(1, "Unknown request " + f[0]);
        }
        List<String> records = new ArrayList<>();
        for (String[] p : server.rows("waitlist")) {
            if (p[1].equals("0"))
                records.add(p[0] + US + p[1] + US + (System.currentTimeMillis() - Long.parseLong(p[2])) / 60000
                        + US + p[3] + US + p[4] + US + p[5] + US + p[6]);
        }
        return records.isEmpty() ? HostServer.reply(100, "") : HostServer.reply(0, String.join(RS, records));
    }
}
