/*
 * Stand-in for the web portal (portal.example), which can't be reached here: an HTTPS server on
 * 127.0.0.1:443 that answers GET /menu-items.php with the menu JSON read from the given file at each
 * request, prints each request's X-CARPAPP-* headers, and answers 404 for other paths.
 * Its certificate for portal.example is made with keytool on its first start in STATE_DIR, which then
 * also holds truststore.p12 (password changeit) for the JVM that runs the app.
 *
 * Run: java stubs/portal/PortalServer.java STATE_DIR MENU_JSON
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.List;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class PortalServer {
    static final String HOST = "portal.example";
    static final char[] PASSWORD = "changeit".toCharArray();

    public static void main(String[] args) throws Exception {
        File dir = new File(args[0]);
        Path menu = Path.of(args[1]);
        File keyStore = new File(dir, "portal.p12");
        if (!keyStore.exists()) {
            dir.mkdirs();
            File cert = new File(dir, "portal.cer");
            File trustStore = new File(dir, "truststore.p12");
            trustStore.delete();
            keytool("-genkeypair", "-alias", "portal", "-keyalg", "RSA", "-keysize", "2048", "-validity", "365",
                    "-dname", "CN=" + HOST, "-ext", "SAN=dns:" + HOST, "-storetype", "PKCS12",
                    "-keystore", keyStore.getPath(), "-storepass", "changeit");
            keytool("-exportcert", "-rfc", "-alias", "portal", "-keystore", keyStore.getPath(), "-storepass", "changeit",
                    "-file", cert.getPath());
            keytool("-importcert", "-noprompt", "-alias", "portal", "-file", cert.getPath(), "-storetype", "PKCS12",
                    "-keystore", trustStore.getPath(), "-storepass", "changeit");
        }

        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(keyStore)) {
            ks.load(in, PASSWORD);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, PASSWORD);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);

        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/", exchange -> {
            try {
                handle(exchange, menu);
            } finally {
                exchange.close();
            }
        });
        server.start();
        System.out.println("portal stand-in: https://" + HOST + "/menu-items.php from " + menu);
    }

    static void handle(HttpExchange exchange, Path menu) throws IOException {
        StringBuilder line = new StringBuilder(exchange.getRequestMethod() + " " + exchange.getRequestURI());
        for (Map.Entry<String, List<String>> h : exchange.getRequestHeaders().entrySet()) {
            if (h.getKey().toUpperCase().startsWith("X-CARPAPP-"))
                line.append("\n  ").append(h.getKey().toUpperCase()).append(": ").append(String.join(",", h.getValue()));
        }
        System.out.println(line);

        int status = 200;
        byte[] body;
        if (!"GET".equals(exchange.getRequestMethod()) || !"/menu-items.php".equals(exchange.getRequestURI().getPath())) {
            status = 404;
            body = "not found".getBytes();
        } else {
            try {
                body = Files.readAllBytes(menu);
                exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            } catch (IOException e) {
                status = 500;
                body = ("menu unreadable: " + e).getBytes();
            }
        }
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    static void keytool(String... args) throws Exception {
        String[] cmd = new String[args.length + 1];
        cmd[0] = Path.of(System.getProperty("java.home"), "bin", "keytool").toString();
        System.arraycopy(args, 0, cmd, 1, args.length);
        Process p = new ProcessBuilder(cmd).inheritIO().start();
        if (p.waitFor() != 0)
            throw new IllegalStateException("keytool failed: " + String.join(" ", args));
    }
}
