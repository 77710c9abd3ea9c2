// Stand-in for the card payment terminal that the Pay* modules reach at CFG_PAY_TRM (host:port).
// It listens on 127.0.0.1 and answers one line per connection, fields separated by FS (0x1C):
//   SALE amount ticket tender login [credential] -> 0 reference tip   (approved, into the batch)
//                                                   or code text      (an amount told to decline)
//                                                   or nothing        (an amount told to stay silent)
//   SETTLE [credential]                          -> 0 count total     (and the batch is cleared)
//   REPRINT [credential]                         -> 0 reference       (prints the last slip again)
//                                                   or 1 text         (no slip yet)
// Run: java stubs.PaymentTerminal <port>
package stubs;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class PaymentTerminal {
    public static final int PORT = 7075;
    static final String FS = "\u001c";

    private final ServerSocket server;
    private final Map<String, String> declines = new ConcurrentHashMap<>();
    private final Set<String> silents = ConcurrentHashMap.newKeySet();
    private final List<String> batch = new ArrayList<>();
    private final List<String> slips = new ArrayList<>();
    private String last;
    private int reference = 100000;

    private PaymentTerminal(int port) throws IOException {
        server = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
        Thread thread = new Thread(this::accept, "PaymentTerminal");
        thread.setDaemon(true);
        thread.start();
    }

    public static PaymentTerminal start(int port) throws IOException {
        return new PaymentTerminal(port);
    }

    public void stop() throws IOException {
        server.close();
    }

    // A sale of this amount (as sent, e.g. "12.50") is declined with this text and code 5.
    public void decline(String amount, String text) {
        declines.put(amount, text);
    }

    // A sale of this amount is never answered.
    public void silent(String amount) {
        silents.add(amount);
    }

    // The approved sales since the last settlement: "reference amount ticket tender login".
    public synchronized List<String> batch() {
        return new ArrayList<>(batch);
    }

    // The slips printed again by REPRINT.
    public synchronized List<String> slips() {
        return new ArrayList<>(slips);
    }

    private void accept() {
        while (!server.isClosed()) {
            try {
                Socket socket = server.accept();
                Thread thread = new Thread(() -> serve(socket), "PaymentTerminal-connection");
                thread.setDaemon(true);
                thread.start();
            } catch (IOException e) {
                // closed by stop()
            }
        }
    }

    private void serve(Socket socket) {
        try (Socket s = socket) {
            String line = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8)).readLine();
            if (line == null) return;
            String answer = answer(line.split(FS, -1));
            if (answer == null) {
                // leave the sale unanswered until the caller gives up
                while (s.getInputStream().read() != -1) { }
                return;
            }
            OutputStream out = s.getOutputStream();
            out.write((answer + "\n").getBytes(StandardCharsets.UTF_8));
            out.flush();
        } catch (IOException e) {
            // the caller went away
        }
    }

    private synchronized String answer(String[] f) {
        switch (f[0]) {
            case "SALE":
                if (f.length < 5) return "9" + FS + "Bad request";
                if (silents.contains(f[1])) return null;
                if (declines.containsKey(f[1])) return "5" + FS + declines.get(f[1]);
                String ref = String.valueOf(++reference);
                batch.add(ref + " " + f[1] + " " + f[2] + " " + f[3] + " " + f[4]);
                last = "SALE " + f[3] + " " + f[1] + " TICKET " + f[2] + " REF " + ref;
                return "0" + FS + ref + FS + "0.00";
            case "SETTLE":
                BigDecimal total = BigDecimal.ZERO;
                for (String sale : batch) total = total.add(new BigDecimal(sale.split(" ")[1]));
                String settled = "0" + FS + batch.size() + FS + total.setScale(2).toPlainString();
                batch.clear();
                return settled;
            case "REPRINT":
                if (last == null) return "1" + FS + "No slip to print";
                slips.add(last);
                return "0" + FS + last.substring(last.lastIndexOf(' ') + 1);
            default:
                return "9" + FS + "Bad request";
        }
    }

    public static void main(String[] args) throws Exception {
        start(Integer.parseInt(args[0]));
        System.out.println("PaymentTerminal listening on 127.0.0.1:" + args[0]);
        Thread.currentThread().join();
    }
}
