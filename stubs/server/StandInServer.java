/*
 * Stand-in for the servers the app names, which can't be had here: one plain-JDK HTTP server on
 * localhost. The app's URLs stay as written; the JVM's proxy properties (useProxy) send their
 * hosts here. It answers proxy-form requests (absolute URI in the request line) itself, by host,
 * and for the HTTPS sign-in host takes CONNECT and speaks TLS with a keytool-made certificate for
 * www.teachersite.example. Replies are computed from the files of stubs/server/data, copied at
 * start to <standin.dir>/data (a test may change them there, see file(); with a file
 * download_pause_ms.txt there, or the system property standin.download_pause_ms, replies over
 * 4 KB go out in 4 KB pieces that far apart, so a download can be watched and cancelled):
 * - POST http://ebook.publisher.example/platform/mobile/version: the app version, version.txt.
 * - POST https://www.teachersite.example/member/signInPedagogicalApp.do, form userId, userPwd:
 *   {"signin":"Y","gadata":[{dimension1..dimension10, metric1}]} for a line of users.txt (id,
 *   password, dimension1..dimension10, metric1, tab separated), else {"signin":"N","gadata":[]}.
 * - GET http://ebook.example/android/checkapk.jsp: apk_version_code (android/version_code.txt),
 *   apk_path and apk_length of the .apk in android/; GET http://ebook.example/android/<x>.apk: it.
 * - POST http://{ebook.textbook-vendor.example, ebook.textbooks.example, content.example}
 *   /platform/checkUpdate.jsp?cmd=ebook|extension|ref_common|data&tbcode=..&chapter=..&version=:
 *   {"latest_version":..,"update_list":[{"version":..,"download_url":..},..]}, oldest first, from
 *   the packages ContentMaker builds at start into <standin.dir>/www/contents/<tbcode>/
 *   (ebook_<v>.zip, ch<chapter>_<v>.zip, wordbook_<v>.zip, refcommon_<v>.zip); GET of a
 *   download_url (http://<host>/contents/<tbcode>/<file>.zip) gives that zip. With the system
 *   property standin.newer_after_download=true, the newest version of a package is listed only
 *   after an older one has been downloaded, as if it came out later (the update paths can then
 *   be seen from the start).
 * start(port) (0 = a free port) returns the port; useProxy() points this JVM's proxy and trust
 * store properties at it; stop(). The trust store must be named before the JVM's first TLS use:
 * a JVM that starts this server is started with -Djavax.net.ssl.trustStore=<standin.dir>/tls/trust.p12
 * -Djavax.net.ssl.trustStorePassword=standin -Djavax.net.ssl.trustStoreType=PKCS12.
 * System properties: standin.data (default stubs/server/data), standin.dir (default target/standin).
 * main([port]) serves until the process ends.
 */
package server;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Stream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;

public final class StandInServer {

    static final String TLS_HOST = "www.teachersite.example";
    static final String PASSWORD = "standin";
    static final List<String> CONTENT_HOSTS = List.of("ebook.textbook-vendor.example", "ebook.textbooks.example", "content.example");

    private static ServerSocket serverSocket;
    private static SSLContext tls;
    private static Path dir;
    private static final Set<String> downloaded = ConcurrentHashMap.newKeySet();

    private StandInServer() {
    }

    public static void main(String[] args) throws Exception {
        int port = start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.out.println("stand-in server on port " + port + ", trust store " + trustStore());
        Thread.currentThread().join();
    }

    /** Copies the data, builds the packages and listens on the loopback address; returns the port. */
    public static synchronized int start(int port) throws Exception {
        if (serverSocket != null) {
            return serverSocket.getLocalPort();
        }
        dir = Paths.get(System.getProperty("standin.dir", "target/standin")).toAbsolutePath();
        Path data = dir.resolve("data");
        delete(data);
        delete(dir.resolve("www"));
        Path source = Paths.get(System.getProperty("standin.data", "stubs/server/data"));
        try (Stream<Path> files = Files.walk(source)) {
            for (Path f : (Iterable<Path>) files::iterator) {
                Path to = data.resolve(source.relativize(f).toString());
                if (Files.isDirectory(f)) {
                    Files.createDirectories(to);
                } else {
                    Files.copy(f, to, StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
        ContentMaker.make(data.toFile(), dir.resolve("www").toFile());
        tls = tlsContext(dir.resolve("tls"));
        final ServerSocket ss = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        serverSocket = ss;
        Thread t = new Thread(() -> {
            while (!ss.isClosed()) {
                try {
                    Socket s = ss.accept();
                    if (ss.isClosed()) {
                        // an accept already waiting when stop() closed the socket
                        s.close();
                        break;
                    }
                    Thread c = new Thread(() -> serve(s, null), "standin-connection");
                    c.setDaemon(true);
                    c.start();
                } catch (IOException e) {
                    // closed by stop()
                }
            }
        }, "standin");
        t.setDaemon(true);
        t.start();
        return ss.getLocalPort();
    }

    public static synchronized void stop() throws IOException {
        if (serverSocket != null) {
            serverSocket.close();
            serverSocket = null;
        }
    }

    /** Sets http(s).proxyHost/proxyPort to this server and the javax.net.ssl.trustStore properties. */
    public static synchronized void useProxy() {
        String host = InetAddress.getLoopbackAddress().getHostAddress();
        String port = String.valueOf(serverSocket.getLocalPort());
        for (String scheme : new String[] {"http", "https"}) {
            System.setProperty(scheme + ".proxyHost", host);
            System.setProperty(scheme + ".proxyPort", port);
        }
        System.setProperty("javax.net.ssl.trustStore", trustStore().toString());
        System.setProperty("javax.net.ssl.trustStorePassword", PASSWORD);
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
    }

    public static Path trustStore() {
        return Paths.get(System.getProperty("standin.dir", "target/standin")).toAbsolutePath().resolve("tls/trust.p12");
    }

    /** A file of the running server, e.g. file("data/version.txt") or file("www/contents/<CODE>/ch1_1.2.zip"). */
    public static Path file(String name) {
        return dir.resolve(name);
    }

    private static SSLContext tlsContext(Path tlsDir) throws Exception {
        Path key = tlsDir.resolve("server.p12");
        Path trust = tlsDir.resolve("trust.p12");
        if (!Files.exists(key) || !Files.exists(trust)) {
            delete(tlsDir);
            Files.createDirectories(tlsDir);
            Path cert = tlsDir.resolve("server.pem");
            keytool("-genkeypair", "-alias", "standin", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
                    "-dname", "CN=" + TLS_HOST, "-ext", "SAN=dns:" + TLS_HOST,
                    "-storetype", "PKCS12", "-keystore", key.toString(), "-storepass", PASSWORD);
            keytool("-exportcert", "-rfc", "-alias", "standin", "-keystore", key.toString(), "-storepass", PASSWORD,
                    "-file", cert.toString());
            keytool("-importcert", "-noprompt", "-alias", "standin", "-file", cert.toString(),
                    "-storetype", "PKCS12", "-keystore", trust.toString(), "-storepass", PASSWORD);
        }
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(key)) {
            ks.load(in, PASSWORD.toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, PASSWORD.toCharArray());
        SSLContext ctx = SSLContext.getInstance("TLS");
        ctx.init(kmf.getKeyManagers(), null, null);
        return ctx;
    }

    private static void keytool(String... args) throws Exception {
        List<String> cmd = new ArrayList<>();
        cmd.add(Paths.get(System.getProperty("java.home"), "bin", "keytool").toString());
        cmd.addAll(List.of(args));
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
        if (p.waitFor() != 0) {
            throw new IOException("keytool failed: " + cmd);
        }
    }

    private static void delete(Path path) throws IOException {
        if (Files.exists(path)) {
            try (Stream<Path> files = Files.walk(path)) {
                for (Path f : (Iterable<Path>) files.sorted(Comparator.reverseOrder())::iterator) {
                    Files.delete(f);
                }
            }
        }
    }

    /** One request per connection; a CONNECT turns the connection into TLS and serves that. */
    private static void serve(Socket socket, String tunnelHost) {
        try (Socket s = socket) {
            InputStream in = new BufferedInputStream(s.getInputStream());
            String line = readLine(in);
            if (line == null || line.isEmpty()) {
                return;
            }
            String[] request = line.split(" ");
            Map<String, String> headers = new HashMap<>();
            for (String h = readLine(in); h != null && !h.isEmpty(); h = readLine(in)) {
                int colon = h.indexOf(':');
                headers.put(h.substring(0, colon).trim().toLowerCase(Locale.ROOT), h.substring(colon + 1).trim());
            }
            OutputStream out = s.getOutputStream();
            if (request[0].equals("CONNECT")) {
                String host = request[1].substring(0, request[1].lastIndexOf(':'));
                out.write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
                out.flush();
                SSLSocket ssl = (SSLSocket) tls.getSocketFactory().createSocket(s, host, s.getPort(), true);
                ssl.setUseClientMode(false);
                serve(ssl, host);
                return;
            }
            int length = headers.containsKey("content-length") ? Integer.parseInt(headers.get("content-length")) : 0;
            String body = new String(in.readNBytes(length), StandardCharsets.UTF_8);
            String target = request[1];
            String host = tunnelHost != null ? tunnelHost : headers.getOrDefault("host", "");
            int scheme = target.indexOf("://");
            if (scheme >= 0) {
                target = target.substring(scheme + 3);
                int slash = target.indexOf('/');
                host = slash < 0 ? target : target.substring(0, slash);
                target = slash < 0 ? "/" : target.substring(slash);
            }
            if (host.indexOf(':') >= 0) {
                host = host.substring(0, host.indexOf(':'));
            }
            int q = target.indexOf('?');
            Object[] reply = handle(host.toLowerCase(Locale.ROOT), q < 0 ? target : target.substring(0, q),
                    params(q < 0 ? "" : target.substring(q + 1)), params(body));
            byte[] content = (byte[]) reply[2];
            out.write(("HTTP/1.1 " + reply[0] + "\r\nContent-Type: " + reply[1] + "\r\nContent-Length: " + content.length
                    + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
            Path pauseFile = file("data/download_pause_ms.txt");
            long pause = Files.exists(pauseFile) ? Long.parseLong(firstLine(pauseFile)) : Long.getLong("standin.download_pause_ms", 0);
            for (int off = 0; off < content.length && !request[0].equals("HEAD"); off += 4096) {
                out.write(content, off, Math.min(4096, content.length - off));
                if (pause > 0 && content.length > 4096) {
                    out.flush();
                    Thread.sleep(pause);
                }
            }
            out.flush();
        } catch (IOException | InterruptedException e) {
            // the client went away
        }
    }

    /** Returns {status line, content type, body}. */
    private static Object[] handle(String host, String path, Map<String, String> query, Map<String, String> form) throws IOException {
        Path data = dir.resolve("data");
        if (host.equals("ebook.publisher.example") && path.equals("/platform/mobile/version")) {
            return reply("text/plain; charset=utf-8", firstLine(data.resolve("version.txt")));
        }
        if (host.equals(TLS_HOST) && path.equals("/member/signInPedagogicalApp.do")) {
            return reply("application/json; charset=utf-8", signIn(data.resolve("users.txt"), form.get("userId"), form.get("userPwd")));
        }
        if (host.equals("ebook.example") && path.equals("/android/checkapk.jsp")) {
            try (Stream<Path> files = Files.list(data.resolve("android"))) {
                Path apk = files.filter(f -> f.toString().endsWith(".apk")).sorted().findFirst().get();
                return reply("text/plain; charset=utf-8", "apk_version_code=" + firstLine(data.resolve("android/version_code.txt"))
                        + "\napk_path=android/" + apk.getFileName() + "\napk_length=" + Files.size(apk) + "\n");
            }
        }
        if (host.equals("ebook.example") && path.startsWith("/android/") && path.endsWith(".apk")) {
            return file("application/vnd.android.package-archive", data.resolve(path.substring(1)));
        }
        if (CONTENT_HOSTS.contains(host) && path.equals("/platform/checkUpdate.jsp")) {
            return reply("application/json; charset=utf-8", checkUpdate(host, query));
        }
        if (CONTENT_HOSTS.contains(host) && path.startsWith("/contents/")) {
            downloaded.add(path.replaceFirst("_[^/]*$", ""));
            return file("application/zip", dir.resolve("www").resolve(path.substring(1)));
        }
        return new Object[] {"404 Not Found", "text/plain", new byte[0]};
    }

    private static String signIn(Path users, String id, String password) throws IOException {
        for (String line : Files.readAllLines(users, StandardCharsets.UTF_8)) {
            String[] c = line.split("\t");
            if (line.startsWith("#") || c.length < 13 || !c[0].equals(id) || !c[1].equals(password)) {
                continue;
            }
            StringBuilder entry = new StringBuilder();
            for (int i = 1; i <= 10; i++) {
                entry.append("\"dimension").append(i).append("\":").append(quote(c[i + 1])).append(',');
            }
            entry.append("\"metric1\":").append(quote(c[12]));
            return "{\"signin\":\"Y\",\"gadata\":[{" + entry + "}]}";
        }
        return "{\"signin\":\"N\",\"gadata\":[]}";
    }

    private static String checkUpdate(String host, Map<String, String> query) {
        String cmd = query.getOrDefault("cmd", "");
        String code = query.getOrDefault("tbcode", "");
        String name = cmd.equals("data") ? "ch" + Integer.parseInt(query.get("chapter"))
                : cmd.equals("extension") ? "wordbook" : cmd.equals("ref_common") ? "refcommon" : cmd;
        List<File> packages = new ArrayList<>();
        File[] zips = dir.resolve("www/contents").resolve(code).toFile().listFiles();
        for (File f : zips == null ? new File[0] : zips) {
            if (f.getName().startsWith(name + "_") && f.getName().endsWith(".zip")) {
                packages.add(f);
            }
        }
        packages.sort(Comparator.comparing(f -> new BigDecimal(version(f))));
        if (Boolean.getBoolean("standin.newer_after_download") && packages.size() > 1 && !downloaded.contains("/contents/" + code + "/" + name)) {
            packages.remove(packages.size() - 1);
        }
        StringBuilder list = new StringBuilder();
        for (File f : packages) {
            list.append(list.length() == 0 ? "" : ",").append("{\"version\":").append(quote(version(f)))
                    .append(",\"download_url\":").append(quote("http://" + host + "/contents/" + code + "/" + f.getName())).append('}');
        }
        String latest = packages.isEmpty() ? "" : version(packages.get(packages.size() - 1));
        return "{\"latest_version\":" + quote(latest) + ",\"update_list\":[" + list + "]}";
    }

    private static String version(File zip) {
        String n = zip.getName();
        return n.substring(n.lastIndexOf('_') + 1, n.length() - 4);
    }

    private static Object[] reply(String type, String body) {
        return new Object[] {"200 OK", type, body.getBytes(StandardCharsets.UTF_8)};
    }

    private static Object[] file(String type, Path f) throws IOException {
        return Files.isRegularFile(f) ? new Object[] {"200 OK", type, Files.readAllBytes(f)} : new Object[] {"404 Not Found", "text/plain", new byte[0]};
    }

    private static String firstLine(Path f) throws IOException {
        for (String line : Files.readAllLines(f, StandardCharsets.UTF_8)) {
            if (!line.trim().isEmpty() && !line.startsWith("#")) {
                return line.trim();
            }
        }
        return "";
    }

    private static Map<String, String> params(String s) {
        Map<String, String> rtn = new HashMap<>();
        for (String pair : s.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                rtn.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return rtn;
    }

    private static String quote(String s) {
        return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        for (int b = in.read(); b != '\n'; b = in.read()) {
            if (b < 0) {
                return line.size() == 0 ? null : line.toString(StandardCharsets.ISO_8859_1);
            }
            if (b != '\r') {
                line.write(b);
            }
        }
        return line.toString(StandardCharsets.ISO_8859_1);
    }
}
