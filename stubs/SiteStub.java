// SiteStub: a stand-in for the remote descriptor/resource/update site and stats receiver of IWS,
// for local runs and tests. JDK classes only; run as a single-file source program:
//
//     java stubs/SiteStub.java <port> <folder> [<keystore-file>]
//
// - HTTPS on 127.0.0.1:<port>; GET/HEAD serve files below <folder>, with an ETag (404 when missing
//   or outside it).
// - POST /report: the (gzipped) JSON body is stored as <folder>/reports/report-<n>.json.
// - Key and certificate come from <keystore-file> (PKCS12, password "changeit"), default
//   <folder>/../site-keystore.p12; when that file does not exist it is generated with keytool.
// - A truststore "iws_cacerts" (PKCS12, password "changeit", trusted entry "site") holding only the
//   certificate is written next to the keystore; copy it to <internal>/config/iws_cacerts so the
//   launcher trusts this site.

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.KeyStore;
import java.util.concurrent.Executors;
import java.util.zip.GZIPInputStream;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * main loads the PKCS12 key (generating it with keytool first if the file is absent), exports its
 * certificate as a truststore, and starts a loopback HTTPS server on a cached thread pool whose
 * one handler dispatches by method to serveFile or storeReport. root and the report counter are
 * static state shared by all request threads. Each report is written to a temp file and then
 * numbered and moved under a class lock, so concurrent posts get distinct names.
 */
public class SiteStub {
    private static final char[] PASSWORD = "changeit".toCharArray();

    private static Path root;
    private static int nextReport = 1;

    public static void main(String[] args) throws Exception {
        if (args.length < 2 || args.length > 3) {
            System.err.println("usage: java stubs/SiteStub.java <port> <folder> [<keystore-file>]");
            System.exit(2);
        }
        int port = Integer.parseInt(args[0]);
        root = Path.of(args[1]).toAbsolutePath().normalize();
        Path parent = root.getParent() != null ? root.getParent() : root;
        Path keystore = args.length == 3 ? Path.of(args[2]).toAbsolutePath().normalize()
                : parent.resolve("site-keystore.p12");
        if (!Files.exists(keystore)) {
            generateKeystore(keystore);
        }
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(keystore)) {
            ks.load(in, PASSWORD);
        }
        writeTruststore(ks, keystore.resolveSibling("iws_cacerts"));

        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, PASSWORD);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);

        HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", SiteStub::handle);
        server.start();
        System.out.println("SiteStub listening on https://localhost:" + port + "/ serving " + root);
    }

    private static void generateKeystore(Path keystore) throws IOException, InterruptedException {
        if (keystore.getParent() != null) {
            Files.createDirectories(keystore.getParent());
        }
        String keytool = Path.of(System.getProperty("java.home"), "bin", "keytool").toString();
        Process p = new ProcessBuilder(keytool, "-genkeypair", "-alias", "site", "-keyalg", "RSA",
                "-keysize", "2048", "-validity", "3650", "-dname", "CN=localhost",
                "-ext", "SAN=dns:localhost,ip:127.0.0.1", "-storetype", "PKCS12",
                "-storepass", "changeit", "-keypass", "changeit", "-keystore", keystore.toString())
                .redirectErrorStream(true).start();
        String output = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        if (p.waitFor() != 0) {
            throw new IOException("keytool failed: " + output);
        }
    }

    private static void writeTruststore(KeyStore ks, Path file) throws Exception {
        KeyStore trust = KeyStore.getInstance("PKCS12");
        trust.load(null, null);
        trust.setCertificateEntry("site", ks.getCertificate(ks.aliases().nextElement()));
        try (OutputStream out = Files.newOutputStream(file)) {
            trust.store(out, PASSWORD);
        }
    }

    private static void handle(HttpExchange ex) {
        String method = ex.getRequestMethod();
        String path = ex.getRequestURI().getPath();
        int status = 500;
        try {
            if (method.equals("POST")) {
                status = path.equals("/report") ? storeReport(ex) : 404;
                ex.sendResponseHeaders(status, -1);
            } else if (method.equals("GET") || method.equals("HEAD")) {
                status = serveFile(ex, path, method.equals("HEAD"));
            } else {
                status = 405;
                ex.sendResponseHeaders(status, -1);
            }
        } catch (Exception e) {
            System.out.println("error on " + method + " " + path + ": " + e);
            try {
                ex.sendResponseHeaders(500, -1);
            } catch (IOException ignored) {
                // headers were already sent
            }
        } finally {
            ex.close();
            System.out.println(method + " " + path + " " + status);
        }
    }

    private static int serveFile(HttpExchange ex, String path, boolean head) throws IOException {
        Path file;
        try {
            file = root.resolve(path.replaceFirst("^/+", "")).normalize();
        } catch (InvalidPathException e) {
            file = null;
        }
        if (file == null || !file.startsWith(root) || !Files.isRegularFile(file)) {
            ex.sendResponseHeaders(404, -1);
            return 404;
        }
        long length = Files.size(file);
        ex.getResponseHeaders().set("Content-Type", contentType(file.getFileName().toString()));
        // as a real server does, so the launcher sees whether a cached file is still current
        ex.getResponseHeaders().set("ETag", "\"" + length + "-" + Files.getLastModifiedTime(file).toMillis() + "\"");
        if (head) {
            ex.getResponseHeaders().set("Content-Length", Long.toString(length));
            ex.sendResponseHeaders(200, -1);
        } else {
            ex.sendResponseHeaders(200, length == 0 ? -1 : length);
            try (OutputStream out = ex.getResponseBody()) {
                Files.copy(file, out);
            }
        }
        return 200;
    }

    private static String contentType(String name) {
        String lower = name.toLowerCase();
        if (lower.endsWith(".xml")) {
            return "text/xml";
        } else if (lower.endsWith(".json")) {
            return "application/json";
        } else if (lower.endsWith(".txt")) {
            return "text/plain";
        } else if (lower.endsWith(".html") || lower.endsWith(".htm")) {
            return "text/html";
        }
        return "application/octet-stream";
    }

    private static int storeReport(HttpExchange ex) throws IOException {
        byte[] body;
        try (InputStream in = ex.getRequestBody()) {
            body = in.readAllBytes();
        }
        if (body.length >= 2 && (body[0] & 0xff) == 0x1f && (body[1] & 0xff) == 0x8b) {
            try (InputStream in = new GZIPInputStream(new ByteArrayInputStream(body))) {
                body = in.readAllBytes();
            } catch (IOException e) {
                return 400;
            }
        }
        Path dir = root.resolve("reports");
        Files.createDirectories(dir);
        Path tmp = Files.createTempFile(dir, "report-", ".tmp");
        Files.write(tmp, body);
        synchronized (SiteStub.class) {
            Path target;
            do {
                target = dir.resolve(String.format("report-%05d.json", nextReport++));
            } while (Files.exists(target));
            Files.move(tmp, target, StandardCopyOption.ATOMIC_MOVE);
        }
        return 200;
    }
}
