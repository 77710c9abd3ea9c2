// Stand-in for a network receipt/order printer (raw TCP, as on port 9100). It listens on
// 127.0.0.1, keeps what each connection sends as one job and writes it to a file per job
// (job-1.txt, job-2.txt, ...) in the given folder: printable text as is, every other byte shown
// as <1B>. It answers the ESC/POS status request DLE EOT n with the offline-cause byte of its
// state (cover open, paper out). Run: java stubs.PrinterServer <port> <folder>
package stubs;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

public class PrinterServer {
    // the raw printing port; the seed settings point the receipt printer at 127.0.0.1:9100
    public static final int PORT = 9100;

    private final ServerSocket server;
    private final Path dir;
    private final List<String> jobs = new ArrayList<>();
    private volatile boolean coverOpen, paperOut;

    private PrinterServer(int port, Path dir) throws IOException {
        this.dir = dir;
        Files.createDirectories(dir);
        server = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
        Thread thread = new Thread(this::accept, "PrinterServer");
        thread.setDaemon(true);
        thread.start();
    }

    // port 0 takes a free port, see port()
    public static PrinterServer start(int port, Path dir) throws IOException {
        return new PrinterServer(port, dir);
    }

    public int port() {
        return server.getLocalPort();
    }

    public void stop() throws IOException {
        server.close();
    }

    public void setCoverOpen(boolean coverOpen) {
        this.coverOpen = coverOpen;
    }

    public void setPaperOut(boolean paperOut) {
        this.paperOut = paperOut;
    }

    // The jobs received so far, as written to their files.
    public synchronized List<String> jobs() {
        return new ArrayList<>(jobs);
    }

    // Waits up to 5 seconds for count jobs, then returns the jobs received.
    public synchronized List<String> jobs(int count) throws InterruptedException {
        long end = System.currentTimeMillis() + 5000;
        while (jobs.size() < count && System.currentTimeMillis() < end) {
            wait(Math.max(1, end - System.currentTimeMillis()));
        }
        return jobs();
    }

    private void accept() {
        while (!server.isClosed()) {
            try {
                // one connection at a time, as a printer takes them, so jobs keep their order
                receive(server.accept());
            } catch (IOException e) {
                // closed by stop()
            }
        }
    }

    private void receive(Socket socket) {
        ByteArrayOutputStream job = new ByteArrayOutputStream();
        try (Socket s = socket) {
            InputStream in = s.getInputStream();
            OutputStream out = s.getOutputStream();
            int b, last = -1, beforeLast = -1;
            while ((b = in.read()) != -1) {
                job.write(b);
                // Any byte after DLE EOT gets the offline-cause byte, and the pair is matched
                // anywhere in the stream, even inside other commands' data. An ESC/POS printer
                // reads n to choose the status: 1 printer status, 2 offline cause, 3 error cause,
                // 4 paper sensor. So only n = 2 is answered as a printer would answer it.
                if (beforeLast == 0x10 && last == 0x04) {
                    // offline cause: bits 1 and 4 always set, 2 cover open, 5 stopped by paper end
                    out.write(0x12 | (coverOpen ? 0x04 : 0) | (paperOut ? 0x20 : 0));
                    out.flush();
                }
                beforeLast = last;
                last = b;
            }
        } catch (IOException e) {
            // keep what arrived before the error
        }
        if (job.size() > 0) {
            record(job.toByteArray());
        }
    }

    private synchronized void record(byte[] bytes) {
        StringBuilder text = new StringBuilder();
        for (byte b : bytes) {
            int c = b & 0xFF;
            if (c == '\n' || (c >= 0x20 && c < 0x7F)) text.append((char) c);
            else text.append(String.format("<%02X>", c));
        }
        jobs.add(text.toString());
        try {
            Files.write(dir.resolve("job-" + jobs.size() + ".txt"), text.toString().getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            System.err.println("PrinterServer: " + e);
        }
        notifyAll();
    }

    public static void main(String[] args) throws Exception {
        PrinterServer server = start(Integer.parseInt(args[0]), Paths.get(args[1]));
        System.out.println("PrinterServer listening on 127.0.0.1:" + server.port() + ", jobs in " + args[1]);
        Thread.currentThread().join();
    }
}
