/*
 * Stand-in for the back-office host server that the app reaches through
 * com.garveza.pos_n_go.Host (port 7070 of the host named by the HOST or URL setting).
 *
 * It keeps its own store, seeded from a data file (stubs/host-data.txt: one record a line,
 * the table name then its units, all TAB separated, '#' starts a comment), and does the
 * host's work from what the app sends:
 *  - registration: the message HostSync.register sends, ending with a code from the "code"
 *    table; the device is bound to that code's terminal and its LOGIN returned;
 *  - login FS serial FS LOGIN FS full: answers the terminal's login message ("OK" or a warning);
 *  - upload of ticket, ticketline, ticketlineattribute, taxline and payment in blocks
 *    (table FS batch FS records), kept in the store when the empty message ends the table;
 *  - download of each table in batches: "0 FS 1 FS records" (resets the table), then
 *    "0 FS 0 FS records" for each empty message, then "0 FS -1"; a table it does not hold
 *    (the empty name too, which an empty message outside a download or upload asks for) ends at once.
 *    After a login with full "0" (delta) a table comes down only when it changed since this
 *    terminal last had it.
 * Messages are framed as Host frames them: a 4-byte big-endian length, then UTF-8 bytes.
 * Replies are code FS text; refusals use codes outside -1..-4.
 *
 * Run: java stubs.HostServer [port] [data file]
 */
package stubs;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class HostServer {
    public static final int PORT = 7070;

    static final String FS = String.valueOf((char) 28);
    static final String RS = String.valueOf((char) 30);
    static final String US = String.valueOf((char) 31);

    // Records a download batch carries
    static final int BATCH = 5;

    static final List<String> DOWNLOAD = Arrays.asList("terminal", "operator", "schedule", "category",
            "product", "productattribute", "productmodgroup", "modgroup", "mod", "discount",
            "discountcategory", "screengroup", "screengroupproduct", "taxtype");
    static final List<String> UPLOAD = Arrays.asList("ticket", "ticketline", "ticketlineattribute",
            "taxline", "payment");
    // Tables whose rows are keyed by their first two units (the others by their first)
    static final List<String> PAIRS = Arrays.asList("productattribute", "productmodgroup",
            "discountcategory", "screengroupproduct", "setting");

    private final ServerSocket server;
    private final Set<Socket> clients = Collections.synchronizedSet(new java.util.HashSet<Socket>());

    // table -> rows; "terminal" rows are LOGIN, message, TERMINAL, HEADER1-4, FOOTER1-4, TERMINAL_ID;
    // "setting" rows LOGIN, key, value; "code" rows code, LOGIN; "registration" rows LOGIN, serial
    private final Map<String, List<String[]>> tables = new HashMap<>();
    // table -> stamp of its last change
    private final Map<String, Long> changed = new HashMap<>();
    // LOGIN -> table -> stamp of the table that terminal last downloaded
    private final Map<String, Map<String, Long>> synced = new HashMap<>();
    private long stamp = 1;

    private class Session {
        String login;
        boolean full;
        String downloading;
        long downloadStamp;
        Deque<String> batches = new ArrayDeque<>();
        String uploading;
        List<String[]> pending = new ArrayList<>();
    }

    private HostServer(int port, Path data) throws IOException {
        for (String line : Files.readAllLines(data, StandardCharsets.UTF_8)) {
            if (line.trim().isEmpty() || line.startsWith("#"))
                continue;
            String[] units = line.split("\t", -1);
            table(units[0]).add(Arrays.copyOfRange(units, 1, units.length));
        }
        for (String table : DOWNLOAD)
            changed.put(table, stamp);

        server = new ServerSocket();
        server.setReuseAddress(true);
        server.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
        Thread accept = new Thread(new Runnable() {
            public void run() {
                accept();
            }
        }, "HostServer");
        accept.setDaemon(true);
        accept.start();
    }

    public static HostServer start(int port, Path data) throws IOException {
        return new HostServer(port, data);
    }

    public void stop() {
        try {
            server.close();
        } catch (IOException ignored) {
        }
        synchronized (clients) {
            for (Socket client : clients) {
                try {
                    client.close();
                } catch (IOException ignored) {
                }
            }
        }
    }

    public int port() {
        return server.getLocalPort();
    }

    /** A copy of the rows of a table: catalog, terminal, setting, code, registration or uploaded sales. */
    public synchronized List<String[]> rows(String table) {
        List<String[]> copy = new ArrayList<>();
        for (String[] row : table(table))
            copy.add(row.clone());
        return copy;
    }

    /** Adds a row, or replaces the row with the same key; the table then counts as changed. */
    public synchronized void put(String table, String... units) {
        List<String[]> rows = table(table);
        String[] key = Arrays.copyOf(units, PAIRS.contains(table) ? 2 : 1);
        int i = 0;
        while (i < rows.size() && !Arrays.equals(Arrays.copyOf(rows.get(i), key.length), key))
            i++;
        if (i < rows.size())
            rows.set(i, units.clone());
        else
            rows.add(units.clone());
        touch(table);
    }

    /** Removes the rows whose first units are the key; the table then counts as changed. */
    public synchronized void delete(String table, String... key) {
        remove(table, key);
        touch(table);
    }

    private List<String[]> table(String table) {
        List<String[]> rows = tables.get(table);
        if (rows == null) {
            rows = new ArrayList<>();
            tables.put(table, rows);
        }
        return rows;
    }

    private void remove(String table, String[] key) {
        List<String[]> rows = table(table);
        for (int i = rows.size() - 1; i >= 0; i--) {
            if (rows.get(i).length >= key.length && Arrays.equals(Arrays.copyOf(rows.get(i), key.length), key))
                rows.remove(i);
        }
    }

    private String[] find(String table, String key) {
        for (String[] row : table(table)) {
            if (row[0].equals(key))
                return row;
        }
        return null;
    }

    private void touch(String table) {
        // Settings travel in the terminal record
        changed.put(table.equals("setting") ? "terminal" : table, ++stamp);
    }

    private void accept() {
        while (!server.isClosed()) {
            try {
                final Socket client = server.accept();
                clients.add(client);
                new Thread(new Runnable() {
                    public void run() {
                        serve(client);
                    }
                }, "HostServer client").start();
            } catch (IOException e) {
                // closed by stop()
            }
        }
    }

    private void serve(Socket client) {
        Session session = new Session();
        try {
            DataInputStream in = new DataInputStream(new BufferedInputStream(client.getInputStream()));
            DataOutputStream out = new DataOutputStream(client.getOutputStream());
            while (true) {
                byte[] message;
                try {
                    message = new byte[in.readInt()];
                } catch (EOFException e) {
                    break;
                }
                in.readFully(message);
                byte[] reply = answer(session, new String(message, StandardCharsets.UTF_8)).getBytes(StandardCharsets.UTF_8);
                out.writeInt(reply.length);
                out.write(reply);
                out.flush();
            }
        } catch (IOException ignored) {
        } finally {
            clients.remove(client);
            try {
                client.close();
            } catch (IOException ignored) {
            }
        }
    }

    static String reply(int code, String text) {
        return code + FS + text;
    }

    private synchronized String answer(Session s, String message) {
        String[] f = message.split(FS, -1);

        if (f[0].equals("login") && f.length == 4)
            return login(s, f[1], f[2], f[3]);
        if (HostServerAccounts.OPS.contains(f[0])) return HostServerAccounts.answer(this, s.login, f);
        if (s.login == null)
            return register(message);
        if (message.isEmpty())
            return s.downloading != null ? nextBatch(s) : s.uploading != null ? endUpload(s) : reply(0, "-1");
        if (f.length == 1 && DOWNLOAD.contains(f[0]))
            return download(s, f[0]);
        if (f.length == 3 && UPLOAD.contains(f[0]))
            return upload(s, f[0], f[1], f[2]);
        if (f[0].startsWith("customer")) return HostServerCustomer.answer(this, s.login, f);
        if (f[0].startsWith("appointment")) return HostServerAppointment.answer(this, s.login, f);
        if (f[0].startsWith("waitlist")) return HostServerWaitlist.answer(this, s.login, f);
        if (f[0].matches("so(get|create|update|delete)")) return HostServerSalesOrder.answer(this, s.login, f);
        if (f[0].startsWith("shop") || f[0].startsWith("inventory")) return HostServerShop.answer(this, s.login, f);
        // A table this host does not hold comes down as its end, no rows
        if (f.length == 1) return reply(0, "-1");
        return reply(1, "Unknown request " + f[0]);
    }

    private String register(String message) {
        for (String[] code : table("code")) {
            if (!code[0].isEmpty() && message.endsWith(code[0])) {
                // The serial is what stands before the code, after any field separator
                String serial = message.substring(0, message.length() - code[0].length());
                if (serial.endsWith(FS))
                    serial = serial.substring(0, serial.length() - 1);
                serial = serial.substring(serial.lastIndexOf(FS) + 1);
                remove("registration", new String[] {code[1]});
                table("registration").add(new String[] {code[1], serial});
                return reply(0, code[1]);
            }
        }
        return reply(2, "Invalid registration code");
    }

    private String login(Session s, String serial, String login, String full) {
        String[] terminal = find("terminal", login);
        if (terminal == null)
            return reply(1, "Unknown terminal " + login);
        s.login = login;
        s.full = full.equals("1");
        return reply(0, terminal[1]);
    }

    private String download(Session s, String table) {
        Map<String, Long> have = synced.get(s.login);
        if (have == null) {
            have = new HashMap<>();
            synced.put(s.login, have);
        }
        long now = changed.get(table);
        List<String> records = records(s.login, table);

        s.batches.clear();
        if (!s.full && have.containsKey(table) && have.get(table) >= now)
            return reply(0, "-1");
        if (records.isEmpty()) {
            have.put(table, now);
            return reply(0, "-1");
        }
        for (int i = 0; i < records.size(); i += BATCH) {
            s.batches.add(reply(0, (i == 0 ? "1" : "0") + FS
                    + String.join(RS, records.subList(i, Math.min(i + BATCH, records.size())))));
        }
        s.downloading = table;
        s.downloadStamp = now;
        return s.batches.poll();
    }

    private String nextBatch(Session s) {
        if (!s.batches.isEmpty())
            return s.batches.poll();
        synced.get(s.login).put(s.downloading, s.downloadStamp);
        s.downloading = null;
        return reply(0, "-1");
    }

    private List<String> records(String login, String table) {
        List<String> records = new ArrayList<>();
        if (table.equals("terminal")) {
            String[] t = find("terminal", login);
            List<String> parameters = new ArrayList<>();
            for (String[] setting : table("setting")) {
                if (setting[0].equals(login))
                    parameters.add(setting[1] + "=" + setting[2]);
            }
            // TERMINAL, HEADER1-4, FOOTER1-4, four unused, parameters, TERMINAL_ID
            records.add(String.join(US, Arrays.copyOfRange(t, 2, 11)) + US + US + US + US + US
                    + String.join("|", parameters) + US + t[11]);
        } else {
            for (String[] row : table(table))
                records.add(String.join(US, row));
        }
        return records;
    }

    private String upload(Session s, String table, String batch, String records) {
        if (batch.equals("1") || !table.equals(s.uploading)) {
            s.uploading = table;
            s.pending.clear();
        }
        for (String record : records.split(RS, -1))
            s.pending.add(record.split(US, -1));
        return reply(0, String.valueOf(s.pending.size()));
    }

    private String endUpload(Session s) {
        int count = s.pending.size();
        if (s.uploading != null)
            table(s.uploading).addAll(s.pending);
        s.uploading = null;
        s.pending = new ArrayList<>();
        return reply(0, String.valueOf(count));
    }

    public static void main(String[] args) throws IOException, InterruptedException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : PORT;
        Path data = Paths.get(args.length > 1 ? args[1] : "stubs/host-data.txt");
        HostServer host = start(port, data);
        System.out.println("Host stand-in listening on 127.0.0.1:" + host.port());
        Thread.currentThread().join();
    }
}
