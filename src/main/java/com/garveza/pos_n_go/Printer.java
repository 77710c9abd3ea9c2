/*
 * Turns text into one byte job and delivers it. print wraps the text in init, cut and, if asked,
 * pulse, and encodes it; send opens a TCP socket, checks the status byte when the model asks for
 * it, and writes the job. Subclasses replace the command methods, the status pair, send or print
 * itself. The justify, line and truncate helpers build the fixed-width lines that the Print
 * classes put together, each ending in a newline.
 */
package com.garveza.pos_n_go;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.Charset;

/**
 * The generic network receipt printer. It takes ESC/POS commands, sent raw over TCP to the
 * configured address "host" or "host:port" (port 9100 when none is given). The network models
 * extend it and change only the command bytes; the built-in printers change how the text goes
 * out. print and drawer return 0 ok, -1 connect, -2 send, -10 cover open or -20 paper out.
 */
public class Printer {
    protected MainActivity pos;
    protected static final String ESC = "\u001B", GS = "\u001D";
    private static final int PORT = 9100;
    /**
     * Milliseconds, for the connect and for each read of the status reply.
     */
    private static final int TIMEOUT = 5000;
    /**
     * A single-byte code page; characters it cannot map become the charset's replacement byte when
     * the job is encoded.
     */
    private static final Charset CHARSET = Charset.forName("IBM437");
    private String CR = "\n";

    public Printer(MainActivity pos) {
        this.pos = pos;
    }

    // Command bytes of the model. The flag of print pulses the drawer port: on a receipt printer
    // it opens the cash drawer, on an order printer it sounds the buzzer wired to that port.
    protected String init() {
        return ESC + "@";
    }

    protected String boldOn() {
        // emphasized, double height and double width
        return ESC + "!" + (char) 0x38;
    }

    protected String boldOff() {
        return ESC + "!" + (char) 0;
    }

    protected String cut() {
        // feed 4 lines, then partial cut
        return ESC + "d" + (char) 4 + GS + "V" + (char) 1;
    }

    protected String pulse() {
        // drawer port pin 2, 100 ms on, 200 ms off
        return ESC + "p" + (char) 0 + (char) 50 + (char) 100;
    }

    // The status request sent before a job, or null when the model is not asked.
    protected String statusRequest() {
        return null;
    }

    // 0, -10 or -20 from the byte the printer answers to statusRequest.
    protected int status(int reply) {
        return 0;
    }

    /**
     * Prints text, then cuts. A null text prints nothing and succeeds. A non-zero flag also
     * pulses the drawer port.
     */
    public int print(String address, String text, int flag) {
        if (text == null) return 0;
        String job = init() + text + cut();
        // The pulse is sent after the cut command, at the end of the job.
        if (flag != 0) job = job + pulse();
        return send(address, job.getBytes(CHARSET));
    }

    public int drawer(String address) {
        return send(address, (init() + pulse()).getBytes(CHARSET));
    }

    protected int send(String address, byte[] job) {
        Socket socket = new Socket();
        try {
            String host = address;
            int port = PORT;
            // lastIndexOf splits at the final colon: "host:9101" gives host "host" and port 9101,
            // while "host" keeps 9100. A colon at index 0 is not split, and a non-numeric port
            // throws inside the try, giving -1.
            int colon = address.lastIndexOf(':');
            if (colon > 0) {
                host = address.substring(0, colon);
                port = Integer.parseInt(address.substring(colon + 1));
            }
            socket.connect(new InetSocketAddress(host, port), TIMEOUT);
            // Without a read timeout, the status read below could block the task indefinitely; a
            // timeout comes up as an IOException and gives -2.
            socket.setSoTimeout(TIMEOUT);
        } catch (Exception e) {
            pos.syslog("Printer connect error " + address);
            close(socket);
            return -1;
        }
        try {
            OutputStream out = socket.getOutputStream();
            String request = statusRequest();
            if (request != null) {
                out.write(request.getBytes(CHARSET));
                out.flush();
                // One byte is read. End of stream (-1) returns -2, and a non-zero status returns
                // before the job is written, so nothing prints.
                int reply = socket.getInputStream().read();
                if (reply < 0) return -2;
                int status = status(reply);
                if (status != 0) return status;
            }
            out.write(job);
            out.flush();
            return 0;
        } catch (IOException e) {
            pos.syslog("Printer send error " + address);
            return -2;
        } finally {
            // Runs on every return inside the try, the status returns included, so the socket is
            // closed on every path after connect.
            close(socket);
        }
    }

    private void close(Socket socket) {
        try {
            socket.close();
        } catch (IOException ignored) {
        }
    }

    public String justifyLeft(String text, int width) {
        return truncate(text, width) + CR;
    }

    // An empty text gives no line, so unset headers and footers leave no gap.
    public String justifyCenter(String text, int width) {
        if (text.length() == 0) return "";
        text = truncate(text, width);
        // Left padding only: "ABC" at width 42 gets (42 - 3) / 2 = 19 spaces in front and none
        // after.
        return line(' ', (width - text.length()) / 2) + text + CR;
    }

    public String justifyLeftRight(String left, String right, int width) {
        right = truncate(right, width);
        // The right text gets its space first and the left keeps at least one gap: width 10 with
        // "Total due" and "12.50" gives "Tota", one space, then "12.50".
        left = truncate(left, Math.max(width - right.length() - 1, 0));
        return left + line(' ', width - left.length() - right.length()) + right + CR;
    }

    public String bold(String line) {
        return boldOn() + line + boldOff();
    }

    public String line(int width) {
        return line('-', width) + CR;
    }

    public String line(char c, int count) {
        StringBuilder line = new StringBuilder();
        for (int i = 0; i < count; i++) line.append(c);
        return line.toString();
    }

    public String feed() {
        return CR + CR;
    }

    /**
     * The attribute of the current pos.db.ticketline, indented: attribute 1 is a serial number,
     * 2, 4, 8 and 16 a weight in grams. "" when the line has none.
     */
    public String itemAttribute(int width) {
        pos.db.ticketlineAttribute.ticketline_id = pos.db.ticketline.id;
        // Only the first attribute row loaded for the line is used.
        if (pos.db.selectTicketlineAttributeWhereTicketlineId() != 0) return "";
        String value = pos.db.ticketlineAttribute.value;
        // Every attribute from 2 through 16 gets " g": value "250" with attribute 4 gives six
        // spaces, then "250 g".
        if (pos.db.ticketlineAttribute.attribute >= 2 && pos.db.ticketlineAttribute.attribute <= 16) value = value + " g";
        return String.format("%-6s%s", "", truncate(value, width - 6));
    }

    public static String truncate(String s, int max) {
        // Math.max turns a negative max into "" instead of an exception; a string no longer than
        // max comes back unchanged.
        if (s.length() > max) return s.substring(0, Math.max(max, 0));
        return s;
    }
}
