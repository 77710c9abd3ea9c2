/*
 * Keeps one TCP connection to the back-office host and exchanges length-prefixed UTF-8 messages
 * over it. connect must succeed before send or receive, because it opens the socket and sets up
 * the stream pair those two share. login is one send followed by one receive, and it splits the
 * reply on FS into a code and a text. disconnect closes the socket and clears the streams. After
 * that, send returns -2 and receive returns null until the next connect.
 */
package com.garveza.pos_n_go;

import android.content.SharedPreferences;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

public class Host {
    /*
    Connection to the back-office host.
    Every message is framed as a 4-byte big-endian length followed by its UTF-8 bytes,
    so the empty message (end of upload, next batch) can travel too.

    Return codes:
    0 = Success
    -1 = Error connect
    -2 = Error send
    -3 = Error receive
    -4 = Error invalid data
    Any other code is the host's own refusal, with its text in hostmessage.
     */

    private MainActivity pos;
    /**
     * Null whenever no connection is open; set only by connect and cleared by disconnect, together
     * with input and output.
     */
    private Socket socket;
    private DataInputStream input;
    private DataOutputStream output;

    /**
     * Used unless the stored host name carries its own port.
     */
    private int port = 7070;
    private int connectTimeout = 5000;
    /**
     * Milliseconds one blocking read may wait; past that the read throws and receive returns null.
     */
    private int readTimeout = 60000;

    /**
     * Set by login from the reply's second field, on success as well as on refusal.
     */
    public String hostmessage;

    public final char FS = (char)28;
    // 28 = File Seperator

    public Host(MainActivity pos) {
        this.pos = pos;
    }

    public int connect() {
        String hostname;
        int hostport = port;

        // The host name, else the region server chosen in promptServer
        hostname = pos.preferences.getString("HOST", "");
        // An empty HOST falls back to URL, and that value is written to HOST so later connects
        // read it directly.
        if (hostname.equals("")) {
            hostname = pos.preferences.getString("URL", "na1.register.example");
            SharedPreferences.Editor editor = pos.preferences.edit();
            editor.putString("HOST", hostname);
            editor.apply();
        }

        try {
            // HOST may name a port as host:port
            if (hostname.indexOf(':') > 0) {
                hostport = Integer.parseInt(hostname.substring(hostname.indexOf(':') + 1));
                hostname = hostname.substring(0, hostname.indexOf(':'));
            }
            socket = new Socket();
            socket.connect(new InetSocketAddress(hostname, hostport), connectTimeout);
            socket.setSoTimeout(readTimeout);
            input = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
            output = new DataOutputStream(socket.getOutputStream());
        } catch (IOException | IllegalArgumentException e) {
            pos.syslog("Host connect " + hostname + ": " + e.getMessage());
            // Leaves no half-open socket or stale streams behind a failed connect.
            disconnect();
            return -1;
        }

        return 0;
    }

    public void disconnect() {
        if (socket != null) {
            try {
                socket.close();
            } catch (IOException ignored) {
            }
        }
        socket = null;
        input = null;
        output = null;
    }

    public int login(String serial, String login, String full) {
        String message;

        if (send("login" + FS + serial + FS + login + FS + full) != 0)
            return -2;

        message = receive();
        if (message == null)
            return -3;
        // The -1 limit keeps trailing empty fields: "0<FS>" splits into "0" and "", so a success
        // with an empty text still has two fields.
        String[] fields = message.split(String.valueOf(FS), -1);
        if (fields.length < 2) {
            pos.syslog("Login insufficient fields");
            return -4;
        }
        // "OK" or the host's warning, else the reason of the refusal
        hostmessage = fields[1];
        if (!fields[0].equals("0")) {
            pos.syslog(hostmessage);
            try {
                // A numeric refusal code becomes the result; a code that is not a number becomes
                // -4.
                return Integer.parseInt(fields[0]);
            } catch (NumberFormatException e) {
                return -4;
            }
        }

        return 0;
    }

    public int send(String message) {
        byte[] buffer = message.getBytes(StandardCharsets.UTF_8);
        return send(buffer, buffer.length);
    }

    public int send(byte[] buffer, int length) {
        if (output == null)
            return -2;
        try {
            // writeInt sends the length as four big-endian bytes, so an empty message is exactly
            // four zero bytes.
            output.writeInt(length);
            output.write(buffer, 0, length);
            output.flush();
        } catch (IOException e) {
            pos.syslog("Host send: " + e.getMessage());
            return -2;
        }
        return 0;
    }

    public String receive() {
        if (input == null)
            return null;
        try {
            // readFully waits for the whole announced length. A stream that ends early throws
            // EOFException, and a read past readTimeout throws SocketTimeoutException; both give
            // null.
            byte[] buffer = new byte[input.readInt()];
            input.readFully(buffer);
            return new String(buffer, StandardCharsets.UTF_8);
        } catch (IOException e) {
            pos.syslog("Host receive: " + e.getMessage());
            return null;
        }
    }
}
