// Replacement for the fleet web server (tests and local runs): HTTPS on localhost, login/session, /ajax dispatch, images.
package info.obvobex.startrackwebservices.stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.Security;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * A small working fleet web server for the app's http/Api: POST /login.php, GET/POST /ajax/*.php and /images/*.
 * State comes from seed.json on the class path and lives in memory; see /work/shared/notes/server.md for the contract.
 * <p>
 * Key material: the PKCS12 file named by the system property {@code stubserver.keystore} (default
 * {@code target/stub-server.p12}, made by the pom with keytool), password {@code stubserver.keystore.password}
 * (default "stubserver").
 */
public final class StubServer {

    /** The seeded account (seed.json): client id (the name "demo" is accepted too), user and password. */
    public static final String CLIENT = "1001";
    public static final String USER = "jdoe";
    public static final String PASSWORD = "secret";

    private static final String COOKIE = "PHPSESSID";
    private static final String SEED = "/info/obvobex/startrackwebservices/stubserver/seed.json";

    private final FleetState state;
    private final Map<String, FleetState.Session> sessions = new ConcurrentHashMap<String, FleetState.Session>();
    private final SecureRandom random = new SecureRandom();
    private final Set<String> failing = ConcurrentHashMap.newKeySet();
    private HttpsServer server;
    private ExecutorService executor;

    public StubServer() {
        try {
            state = new FleetState(new JSONObject(new String(readAll(StubServer.class.getResourceAsStream(SEED)),
                    StandardCharsets.UTF_8)),
                    System.currentTimeMillis() / 1000);
        } catch (Exception e) {
            throw new IllegalStateException("cannot load " + SEED, e);
        }
    }

    /** A new server with the seed state, listening on localhost:{@code port} (0 = a free port). */
    public static StubServer start(int port) {
        StubServer s = new StubServer();
        s.listen(port);
        return s;
    }

    /** Starts listening on 127.0.0.1:{@code port} (0 = a free port). */
    public synchronized void listen(int port) {
        try {
            String file = System.getProperty("stubserver.keystore", "target/stub-server.p12");
            char[] password = System.getProperty("stubserver.keystore.password", "stubserver").toCharArray();
            if (!new File(file).isFile()) {
                throw new IllegalStateException("no key store " + file + " (mvn test-compile makes it)");
            }
            KeyStore ks = KeyStore.getInstance("PKCS12");
            InputStream in = new FileInputStream(file);
            try {
                ks.load(in, password);
            } finally {
                in.close();
            }
            // the JDK's own provider, whatever a test framework installs first (e.g. Conscrypt)
            KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509", "SunJSSE");
            kmf.init(ks, password);
            SSLContext ssl = SSLContext.getInstance("TLS", "SunJSSE");
            ssl.init(kmf.getKeyManagers(), null, null);
            initJsse(ssl);
            server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
            server.setHttpsConfigurator(new HttpsConfigurator(ssl));
            executor = Executors.newCachedThreadPool(new ThreadFactory() {
                @Override
                public Thread newThread(Runnable r) {
                    Thread t = new Thread(r, "stub-server");
                    t.setDaemon(true);
                    return t;
                }
            });
            server.setExecutor(executor);
            server.createContext("/", new HttpHandler() {
                @Override
                public void handle(HttpExchange exchange) throws IOException {
                    serve(exchange);
                }
            });
            server.start();
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new IllegalStateException("cannot start the stub server", e);
        }
    }

    /**
     * Lets the JDK's TLS set up its tables with the JDK's own crypto providers. Robolectric puts Conscrypt first
     * among the providers, and the JDK's TLS classes then fail to initialise (Conscrypt rejects binary-field EC
     * curves) when they are first used inside a Robolectric test: the server's handshakes would all fail.
     */
    private static void initJsse(SSLContext ssl) {
        synchronized (Security.class) {
            Provider[] providers = Security.getProviders();
            Provider first = providers.length > 0 && !providers[0].getName().startsWith("SUN") ? providers[0] : null;
            if (first != null) {
                Security.removeProvider(first.getName());
            }
            try {
                ssl.createSSLEngine();
            } finally {
                if (first != null) {
                    Security.insertProviderAt(first, 1);
                }
            }
        }
    }

    public synchronized int getPort() {
        return server.getAddress().getPort();
    }

    /** "localhost:PORT", the form the app's server setting takes. */
    public String host() {
        return "localhost:" + getPort();
    }

    public synchronized void stop() {
        if (server != null) {
            server.stop(0);
            executor.shutdownNow();
            server = null;
        }
    }

    // ---------------------------------------------------------------- state access for tests (copies)

    /** A vehicle as in fsupdate (keys id, vd, y, x, h, s, r, d, p, sd, t, rpid, rpt, did, statId, b). */
    public JSONObject vehicle(long id) {
        return (JSONObject) read("vehicle", String.valueOf(id));
    }

    /** A driver as in drivers.php?l=1 (keys i, fn, ln, m, p, l, le, vi, vd). */
    public JSONObject driver(long id) {
        return (JSONObject) read("driver", String.valueOf(id));
    }

    /** A reference point by name (case-insensitive) as in refpoints.php, or null. */
    public JSONObject refPoint(String name) {
        return (JSONObject) read("refpoint", name);
    }

    /** All alerts, newest first. */
    public JSONArray alerts() {
        return (JSONArray) read("alerts", null);
    }

    /** A vehicle's command history, newest first (keys i, d, c, u, q, s, plus cmd and vid). */
    public JSONArray commandHistory(long vehicleId) {
        return (JSONArray) read("cmdHist", String.valueOf(vehicleId));
    }

    /** Saved tickets (keys id, vid (-1 = none), u, d, comment, screenshotBytes). */
    public JSONArray tickets() {
        return (JSONArray) read("tickets", null);
    }

    /** Simulation: a new report of a vehicle (appended to its newest trip); returns the new trip point id. */
    public long report(long vehicleId, double lat, double lon, double speedKmh, int heading, int reason) {
        try {
            return state.report(state.client(0), vehicleId, lat, lon, speedKmh, heading, reason);
        } catch (Exception e) {
            throw new IllegalArgumentException(e);
        }
    }

    /** Simulation: from now on the /ajax path (e.g. "/ajax/fsupdate.php") answers with a failure. */
    public void failRequests(String path) {
        failing.add(path);
    }

    /** Simulation: a new alert (vehicleId -1 = system alert); returns its id. */
    public long addAlert(long vehicleId, int ruleId, String message) {
        try {
            return state.addAlert(state.client(0), vehicleId, ruleId, message);
        } catch (Exception e) {
            throw new IllegalArgumentException(e);
        }
    }

    private Object read(String kind, String key) {
        try {
            return state.read(state.client(0), kind, key);
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new IllegalArgumentException(e);
        }
    }

    // ---------------------------------------------------------------- HTTP

    private void serve(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getRawPath();
            Map<String, String> query = form(ex.getRequestURI().getRawQuery());
            if (path.startsWith("/images/")) {
                image(ex, path);
                return;
            }
            Map<String, String> body = "POST".equals(ex.getRequestMethod())
                    ? form(new String(readAll(ex.getRequestBody()), StandardCharsets.UTF_8))
                    : new HashMap<String, String>();
            String sessionId = cookie(ex);
            if (path.equals("/login.php")) {
                if (sessionId != null) {
                    sessions.remove(sessionId);
                }
                FleetState.Session s = state.login(trim(body.get("client")), trim(body.get("username")),
                        trim(body.get("password")));
                if (s == null) {
                    json(ex, FleetState.fail("invalid credentials"));
                    return;
                }
                byte[] b = new byte[16];
                random.nextBytes(b);
                StringBuilder id = new StringBuilder();
                for (byte x : b) {
                    id.append(String.format("%02x", x & 0xff));
                }
                sessions.put(id.toString(), s);
                ex.getResponseHeaders().add("Set-Cookie", COOKIE + "=" + id + "; Path=/; HttpOnly; Secure");
                json(ex, new JSONObject().put("success", true));
            } else if (path.startsWith("/ajax/")) {
                FleetState.Session s = sessionId == null ? null : sessions.get(sessionId);
                if (s == null) {
                    json(ex, FleetState.fail("not logged in"));
                    return;
                }
                if (failing.contains(path)) {
                    json(ex, FleetState.fail("simulated failure"));
                    return;
                }
                JSONObject r;
                try {
                    r = state.handle(s, path, query, body);
                } catch (Exception e) {
                    r = FleetState.fail(String.valueOf(e));
                }
                json(ex, r);
            } else {
                ex.sendResponseHeaders(404, -1);
            }
        } catch (Exception e) {
            ex.sendResponseHeaders(500, -1);
        } finally {
            ex.close();
        }
    }

    private void image(HttpExchange ex, String path) throws Exception {
        byte[] bytes = state.upload(path);
        String ext = path.substring(path.lastIndexOf('.') + 1).toLowerCase();
        if (bytes == null && (path.equals("/images/logo.gif") || state.knownImage(path))) {
            bytes = placeholder(ext.equals("jpg") ? "jpeg" : ext, path);
        }
        if (bytes == null) {
            ex.sendResponseHeaders(404, -1);
            return;
        }
        ex.getResponseHeaders().set("Content-Type", "image/" + (ext.equals("jpg") ? "jpeg" : ext));
        send(ex, bytes);
    }

    /** A small image of one colour (derived from the path) with a border, in gif, png or jpeg. */
    private static byte[] placeholder(String format, String seed) throws IOException {
        boolean jpeg = format.equals("jpeg");
        BufferedImage img = new BufferedImage(48, 48, jpeg ? BufferedImage.TYPE_INT_RGB : BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = img.createGraphics();
        g.setColor(Color.getHSBColor((seed.hashCode() & 0xff) / 255f, 0.5f, 0.9f));
        g.fillRect(0, 0, 48, 48);
        g.setColor(Color.DARK_GRAY);
        g.drawRect(0, 0, 47, 47);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        if (!ImageIO.write(img, format, out)) {
            throw new IOException("no writer for " + format);
        }
        return out.toByteArray();
    }

    private static void json(HttpExchange ex, JSONObject o) throws IOException {
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        send(ex, o.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, byte[] bytes) throws IOException {
        ex.sendResponseHeaders(200, bytes.length);
        OutputStream out = ex.getResponseBody();
        out.write(bytes);
        out.close();
    }

    private static String cookie(HttpExchange ex) {
        if (ex.getRequestHeaders().get("Cookie") == null) {
            return null;
        }
        for (String header : ex.getRequestHeaders().get("Cookie")) {
            for (String part : header.split(";")) {
                String p = part.trim();
                if (p.startsWith(COOKIE + "=")) {
                    return p.substring(COOKIE.length() + 1);
                }
            }
        }
        return null;
    }

    /** Form decoding ("+" is a space); a value that is not valid %-encoding is taken as it is. */
    private static Map<String, String> form(String s) {
        Map<String, String> r = new HashMap<String, String>();
        if (s == null) {
            return r;
        }
        for (String pair : s.split("&")) {
            if (pair.length() == 0) {
                continue;
            }
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq);
            String v = eq < 0 ? "" : pair.substring(eq + 1);
            r.put(decode(k), decode(v));
        }
        return r;
    }

    private static String decode(String s) {
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (IllegalArgumentException e) {
            return s;
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String trim(String s) {
        return s == null ? "" : s.trim();
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) {
            out.write(buf, 0, n);
        }
        in.close();
        return out.toByteArray();
    }

    /** Standalone: {@code main [port]} (default 8443); runs until the process is stopped. */
    public static void main(String[] args) throws InterruptedException {
        final StubServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 8443);
        System.out.println("stub fleet server on https://" + s.host() + "  (client " + CLIENT + " or \"demo\", user "
                + USER + ", password " + PASSWORD + ")");
        final CountDownLatch done = new CountDownLatch(1);
        Runtime.getRuntime().addShutdownHook(new Thread() {
            @Override
            public void run() {
                s.stop();
                done.countDown();
            }
        });
        done.await();
    }
}
