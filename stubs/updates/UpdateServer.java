/*
 * Stand-in for the app's update server, which these machines can't reach. It serves one folder
 * over HTTPS on 127.0.0.1:443 under /downloads/hacos/: latest.json describes the newest
 * HACOS-x.y.z.apk in the folder by version, file name, size and lowercase SHA-256 of the real file,
 * the APK files themselves are served as they are, and anything else is 404. Its certificate, for
 * updates.example, is made with keytool on first start in target/stub.p12, the file that the app's
 * JVM is told to trust; stubs/hosts points updates.example at 127.0.0.1.
 *
 * Run from the project folder, as root for port 443: java stubs/updates/UpdateServer.java FOLDER
 */
package updates;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.HexFormat;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class UpdateServer {
    public static final File KEYS = new File("target/stub.p12");
    private static final String PATH = "/downloads/hacos/";
    private static final String PASSWORD = "changeit";
    private static final Pattern APK = Pattern.compile("HACOS-([0-9]+(\\.[0-9]+){1,3})\\.apk");

    private UpdateServer() {}

    public static void main(String[] args) throws Exception {
        start(new File(args[0]));
        System.out.println("Serving " + args[0] + " at https://updates.example" + PATH);
    }

    /** Starts serving folder; stop the returned server to take it down. */
    public static HttpsServer start(File folder) throws Exception {
        if (!KEYS.isFile()) {
            KEYS.getAbsoluteFile().getParentFile().mkdirs();
            int made = new ProcessBuilder("keytool", "-genkeypair", "-alias", "stub",
                    "-keyalg", "RSA", "-validity", "3650", "-dname", "CN=updates.example",
                    "-ext", "SAN=dns:updates.example", "-keystore", KEYS.getPath(),
                    "-storetype", "PKCS12", "-storepass", PASSWORD)
                    .inheritIO().start().waitFor();
            if (made != 0) throw new IOException("keytool failed");
        }
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(KEYS)) {
            keys.load(in, PASSWORD.toCharArray());
        }
        KeyManagerFactory factory =
                KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        factory.init(keys, PASSWORD.toCharArray());
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(factory.getKeyManagers(), null, null);

        HttpsServer server = HttpsServer.create(
                new InetSocketAddress(InetAddress.getLoopbackAddress(), 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext(PATH, exchange -> {
            try {
                String name = exchange.getRequestURI().getPath().substring(PATH.length());
                File file = new File(folder, name);
                byte[] body = name.equals("latest.json") ? latest(folder)
                        : APK.matcher(name).matches() && file.isFile()
                        ? Files.readAllBytes(file.toPath()) : null;
                if (body == null) {
                    exchange.sendResponseHeaders(404, -1);
                } else {
                    exchange.sendResponseHeaders(200, body.length);
                    exchange.getResponseBody().write(body);
                }
            } catch (Exception error) {
                exchange.sendResponseHeaders(500, -1);
            } finally {
                exchange.close();
            }
        });
        server.start();
        return server;
    }

    /** The android entry for the newest APK in folder, or null when it holds none. */
    private static byte[] latest(File folder) throws Exception {
        File newest = null;
        String version = null;
        File[] files = folder.listFiles();
        for (File file : files == null ? new File[0] : files) {
            Matcher name = APK.matcher(file.getName());
            if (name.matches() && (version == null || compare(name.group(1), version) > 0)) {
                newest = file;
                version = name.group(1);
            }
        }
        if (newest == null) return null;
        byte[] bytes = Files.readAllBytes(newest.toPath());
        String sha256 = HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(bytes));
        return String.format("{\"android\":{\"version\":\"%s\",\"file\":\"%s\",\"size\":%d,"
                + "\"sha256\":\"%s\"}}", version, newest.getName(), bytes.length, sha256)
                .getBytes(StandardCharsets.UTF_8);
    }

    /** Numeric parts left to right, the shorter version padded with zeros. */
    private static int compare(String a, String b) {
        String[] x = a.split("\\.");
        String[] y = b.split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int order = Integer.compare(i < x.length ? Integer.parseInt(x[i]) : 0,
                    i < y.length ? Integer.parseInt(y[i]) : 0);
            if (order != 0) return order;
        }
        return 0;
    }
}
