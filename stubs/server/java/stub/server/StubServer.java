// Stands in for the app's HTTP servers: one server for every *.example host the app names (they
// resolve to 127.0.0.1 through stubs/hosts), HTTP and HTTPS, on 127.0.0.1 only. It answers
// mobile_api.php (GET ?param= or POST form field param), get_region.php, placeholder images
// (/img/…, /image/mount/…, /face/UID.jpg|png), app packages (/apk/NAME, from the data folder's
// apk/) and plain pages for the web links (index.php, apps/…).
// Started by the start command (main) or in-process by tests (start → stop()); it starts the
// show-protocol server (ShowServer) and the RTMP server (RtmpServer) beside them.
package stub.server;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONObject;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import stub.server.ServerState.Account;

public final class StubServer {
    /** One API command: the reply to a decoded request. */
    interface Command {
        JSONObject run(Request r) throws Exception;
    }

    private static final char[] STORE_PASSWORD = "changeit".toCharArray();
    private static final Pattern FACE = Pattern.compile("/face/([0-9]+)\\.(jpg|png)");

    private final ServerState state;
    private final Map<String, Command> commands = new HashMap<String, Command>();
    private final HomeCommands home;
    private final ExecutorService pool;
    private HttpServer http;
    private HttpsServer https;
    private ShowServer show;
    private RtmpServer rtmp;

    private StubServer(ServerState state) {
        this.state = state;
        new AccountCommands(state).addTo(commands);
        home = new HomeCommands(state);
        home.addTo(commands);
        new ShopCommands(state).addTo(commands);
        pool = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "stub-server-http");
            t.setDaemon(true);
            return t;
        });
    }

    /**
     * Starts on the ports of the system properties stub.server.httpPort/httpsPort (80/443), with
     * the sample folder of stub.server.sample (stubs/server/data). keyStore null: HTTP only.
     */
    public static StubServer start(File dataDir, File keyStore) throws IOException {
        return start(new File(System.getProperty("stub.server.sample", "stubs/server/data")), dataDir, keyStore,
                Integer.getInteger("stub.server.httpPort", 80), Integer.getInteger("stub.server.httpsPort", 443));
    }

    /**
     * sampleDir: the catalogue, images and first accounts; dataDir: where the state is kept (made
     * from the sample when it holds none). Port 0 picks a free port (see httpPort()/httpsPort()).
     */
    public static StubServer start(File sampleDir, File dataDir, File keyStore, int httpPort, int httpsPort)
            throws IOException {
        StubServer s = new StubServer(new ServerState(sampleDir, dataDir));
        InetAddress lo = InetAddress.getLoopbackAddress();
        try {
            s.http = HttpServer.create(new InetSocketAddress(lo, httpPort), 50);
            s.http.createContext("/", s::handle);
            s.http.setExecutor(s.pool);
            if (keyStore != null) {
                s.https = HttpsServer.create(new InetSocketAddress(lo, httpsPort), 50);
                s.https.setHttpsConfigurator(new HttpsConfigurator(sslContext(keyStore)));
                s.https.createContext("/", s::handle);
                s.https.setExecutor(s.pool);
            }
        } catch (IOException e) {
            s.stop();
            throw e;
        }
        s.http.start();
        if (s.https != null) {
            s.https.start();
        }
        // The show protocol (-Dstub.server.showPort, else $RCSHOW_PORT or 7788) and RTMP
        // (-Dstub.server.rtmpPort, 1935); port 0 picks a free port for the show protocol.
        int rtmpPort = Integer.getInteger("stub.server.rtmpPort", RtmpServer.DEFAULT_PORT);
        try {
            s.rtmp = RtmpServer.start(new File(System.getProperty("stub.server.media", "stubs/server/media")), rtmpPort);
            s.show = ShowServer.start(s.state, Integer.getInteger("stub.server.showPort", ShowServer.defaultPort()), rtmpPort);
        } catch (IOException e) {
            s.stop();
            throw e;
        }
        System.out.println("[stub-server] http 127.0.0.1:" + s.httpPort()
                + (s.https != null ? ", https 127.0.0.1:" + s.httpsPort() : "") + ", data " + dataDir);
        return s;
    }

    private static SSLContext sslContext(File keyStore) throws IOException {
        try (InputStream in = new FileInputStream(keyStore)) {
            KeyStore ks = KeyStore.getInstance("JKS");
            ks.load(in, STORE_PASSWORD);
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(ks, STORE_PASSWORD);
            SSLContext ctx = SSLContext.getInstance("TLS");
            ctx.init(kmf.getKeyManagers(), null, null);
            return ctx;
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            throw new IOException("key store " + keyStore + ": " + e, e);
        }
    }

    public ServerState state() {
        return state;
    }

    public int httpPort() {
        return http.getAddress().getPort();
    }

    public int showPort() {
        return show.port();
    }

    /** -1 when started without a key store. */
    public int httpsPort() {
        return https == null ? -1 : https.getAddress().getPort();
    }

    public void stop() {
        if (show != null) {
            show.stop();
        }
        if (rtmp != null) {
            rtmp.stop();
        }
        if (http != null) {
            http.stop(0);
        }
        if (https != null) {
            https.stop(0);
        }
        pool.shutdownNow();
        state.saveIfChanged();
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            String host = String.valueOf(ex.getRequestHeaders().getFirst("Host"));
            byte[] body = readAll(ex.getRequestBody());
            Matcher face = FACE.matcher(path);
            if (path.endsWith("/mobile_api.php")) {
                api(ex, new Request(host, path, ex.getRequestURI().getRawQuery(), new String(body, StandardCharsets.ISO_8859_1)));
            } else if (path.endsWith("/get_region.php")) {
                send(ex, 200, "application/json; charset=utf-8", home.region().toString().getBytes(StandardCharsets.UTF_8));
            } else if (face.matches()) {
                face(ex, Long.parseLong(face.group(1)));
            } else if (path.startsWith("/img/")) {
                file(ex, new File(state.sampleDir, "img"), path.substring("/img/".length()));
            } else if (path.startsWith("/image/mount/")) {
                file(ex, new File(state.sampleDir, "img/mount"), path.substring("/image/mount/".length()));
            } else if (path.startsWith("/apk/")) {
                file(ex, new File(state.dataDir, "apk"), path.substring("/apk/".length()));
            } else if (path.endsWith(".php") || path.endsWith("/")) {
                page(ex, host, path);
            } else {
                send(ex, 404, "text/plain; charset=utf-8", ("no such file: " + path + "\n").getBytes(StandardCharsets.UTF_8));
            }
        } catch (Exception e) {
            System.out.println("[stub-server] " + ex.getRequestURI() + ": " + e);
            send(ex, 500, "text/plain; charset=utf-8", (e + "\n").getBytes(StandardCharsets.UTF_8));
        } finally {
            ex.close();
        }
    }

    private void api(HttpExchange ex, Request r) throws Exception {
        JSONObject reply;
        String cmd = r.decoded == null ? null : r.cmd();
        Command c = cmd == null ? null : commands.get(cmd);
        if (r.decoded == null) {
            reply = Request.put(Request.result(AccountCommands.BAD_REQUEST), "info", "no param");
        } else if (c == null) {
            reply = Request.put(Request.result(AccountCommands.BAD_REQUEST), "info", "unknown cmd " + cmd);
        } else {
            synchronized (state) {
                reply = c.run(r);
                state.saveIfChanged();
            }
        }
        System.out.println("[stub-server] " + r.host + " " + (r.decoded == null ? "(no param)" : r.describe())
                + " -> result " + reply.optInt("result"));
        send(ex, 200, "application/json; charset=utf-8", reply.toString().getBytes(StandardCharsets.UTF_8));
    }

    /** An uploaded head photo, else the singer cover, else the default face. */
    private void face(HttpExchange ex, long uid) throws IOException {
        File photo = new File(state.dataDir, "faces/" + uid + ".jpg");
        if (photo.isFile()) {
            send(ex, 200, "image/jpeg", Files.readAllBytes(photo.toPath()));
            return;
        }
        Account a = state.account(uid);
        String img = a != null && !a.cover.isEmpty() ? a.cover : "default_face.png";
        file(ex, new File(state.sampleDir, "img"), img);
    }

    private void file(HttpExchange ex, File root, String name) throws IOException {
        File f = new File(root, name).getCanonicalFile();
        if (!f.getPath().startsWith(root.getCanonicalPath() + File.separator) || !f.isFile()) {
            send(ex, 404, "text/plain; charset=utf-8", ("no such file: " + name + "\n").getBytes(StandardCharsets.UTF_8));
            return;
        }
        String type = name.endsWith(".png") ? "image/png" : name.endsWith(".jpg") ? "image/jpeg" : "application/octet-stream";
        send(ex, 200, type, Files.readAllBytes(f.toPath()));
    }

    /** The web links (share, pay, apps/egg…): a page naming what was asked for and who asks. */
    private void page(HttpExchange ex, String host, String path) throws IOException {
        Map<String, String> q = Request.fields(ex.getRequestURI().getRawQuery());
        Account a = null;
        try {
            a = state.byToken(Long.parseLong(q.getOrDefault("uid", "0")), q.get("token"));
        } catch (NumberFormatException e) {
            // no user
        }
        String html = "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + esc(host + path)
                + "</title></head><body><h3>" + esc(host + path) + "</h3><p>"
                + esc(a == null ? "Not signed in." : "Signed in as " + a.nick + " (" + a.uid + "), " + a.coins + " coins.")
                + "</p><p>This page has no content on this server.</p></body></html>";
        send(ex, 200, "text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8));
    }

    private static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) > 0) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    /**
     * The start command. Arguments key=value, each defaulting to the system property
     * stub.server.KEY and then: data=target/stub-data, keystore=target/stub-server.jks,
     * sample=stubs/server/data, httpPort=80, httpsPort=443. Runs until killed.
     */
    public static void main(String[] args) throws Exception {
        Map<String, String> opt = new HashMap<String, String>();
        for (String a : args) {
            int eq = a.indexOf('=');
            if (eq <= 0) {
                System.err.println("usage: StubServer [data=DIR] [keystore=FILE] [sample=DIR] [httpPort=N] [httpsPort=N]");
                System.exit(2);
            }
            opt.put(a.substring(0, eq), a.substring(eq + 1));
        }
        String[][] defaults = {{"data", "target/stub-data"}, {"keystore", "target/stub-server.jks"},
                {"sample", "stubs/server/data"}, {"httpPort", "80"}, {"httpsPort", "443"}};
        for (String[] d : defaults) {
            opt.putIfAbsent(d[0], System.getProperty("stub.server." + d[0], d[1]));
        }
        final StubServer s = start(new File(opt.get("sample")), new File(opt.get("data")), new File(opt.get("keystore")),
                Integer.parseInt(opt.get("httpPort")), Integer.parseInt(opt.get("httpsPort")));
        final CountDownLatch done = new CountDownLatch(1);
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            s.stop();
            done.countDown();
        }));
        done.await();
    }
}
