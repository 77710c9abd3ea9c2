/*
 * Stand-in for the app-update server that com.garveza.pos_n_go.HostUpdateApp downloads from
 * (https://updates.example/download/app_mobile.apk, so port 443 of the host updates.example).
 *
 * HTTPS on 127.0.0.1 with the certificate stubs/update/server.p12 (for updates.example, signed by
 * the test CA stubs/update/ca.crt). It asks for a client certificate and takes only one the test
 * CA signed (stubs/update/trust.p12), like the key in res/raw/posngo_2065.p12, then answers
 * PATH with the bytes of the file it was given. GET and POST are both taken: Android's
 * HttpURLConnection sends a GET with doOutput set as POST. See stubs/update/README.txt.
 *
 * Run: java stubs.UpdateServer [port] [file]
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsParameters;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.concurrent.atomic.AtomicInteger;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.TrustManagerFactory;

public class UpdateServer {
    public static final int PORT = 443;
    public static final String PATH = "/download/app_mobile.apk";
    static final Path DIR = Paths.get("stubs/update");
    static final char[] SERVER_PASSWORD = "update-server".toCharArray();
    static final char[] TRUST_PASSWORD = "update-trust".toCharArray();

    private final HttpsServer server;
    private final Path file;
    private final AtomicInteger served = new AtomicInteger();

    private UpdateServer(int port, Path file) throws IOException, GeneralSecurityException {
        this.file = file;
        // The first provider's TLS: under Robolectric that is Conscrypt, with which the JDK's own fails
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(load(DIR.resolve("server.p12"), SERVER_PASSWORD), SERVER_PASSWORD);
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(load(DIR.resolve("trust.p12"), TRUST_PASSWORD));
        SSLContext ctx = SSLContext.getInstance("TLS");
        ctx.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);

        server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ctx) {
            @Override
            public void configure(HttpsParameters params) {
                // As SSLParameters: the server applies a plain setNeedClientAuth, then clears it by setWantClientAuth
                SSLParameters ssl = getSSLContext().getDefaultSSLParameters();
                ssl.setNeedClientAuth(true);
                params.setSSLParameters(ssl);
            }
        });
        server.createContext("/", this::handle);
        server.start();
    }

    private static KeyStore load(Path path, char[] password) throws IOException, GeneralSecurityException {
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(path)) {
            ks.load(in, password);
        }
        return ks;
    }

    public static UpdateServer start(int port, Path file) throws IOException, GeneralSecurityException {
        return new UpdateServer(port, file);
    }

    public void stop() {
        server.stop(0);
    }

    public int port() {
        return server.getAddress().getPort();
    }

    /** Requests answered with the file. */
    public int served() {
        return served.get();
    }

    private void handle(HttpExchange ex) throws IOException {
        String method = ex.getRequestMethod();
        try (InputStream body = ex.getRequestBody()) {
            body.readAllBytes();
        }
        if (!ex.getRequestURI().getPath().equals(PATH)) {
            ex.sendResponseHeaders(404, -1);
        } else if (!method.equals("GET") && !method.equals("POST")) {
            ex.sendResponseHeaders(405, -1);
        } else {
            byte[] bytes = Files.readAllBytes(file);
            ex.getResponseHeaders().set("Content-Type", "application/vnd.android.package-archive");
            ex.sendResponseHeaders(200, bytes.length);
            try (OutputStream out = ex.getResponseBody()) {
                out.write(bytes);
            }
            served.incrementAndGet();
        }
        ex.close();
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : PORT;
        Path file = Paths.get(args.length > 1 ? args[1] : "app_mobile.apk");
        UpdateServer update = start(port, file);
        System.out.println("Update stand-in listening on 127.0.0.1:" + update.port() + " serving " + file);
        Thread.currentThread().join();
    }
}
