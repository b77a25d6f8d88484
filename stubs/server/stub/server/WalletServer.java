// Stand-in for the wallet app's backend (which can't be had here): its HTTP server.
package stub.server;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeSet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * STAND-IN for the wallet app's backend, which can't be had here. A plain JDK HTTP server on
 * 127.0.0.1:18089 (the app's R.string.api_domain) that answers every "api/<name>" path the app
 * calls (R.string.api_<name>), with replies computed from the request and an in-memory state
 * (users, sessions, accounts and balances, transactions, requests, vouchers, parcels, inbox ...;
 * see {@link State}). Reference data (billers, banks, states, products ...) comes from the one
 * data file stubs/data/wallet-data.json. The outside services behind the backend (online-banking
 * payment page, human-check page, face match, card enrolment page, TV pages) are plain pages of
 * this same server ({@link Pages}).
 *
 * Sessions: login and registration answer "Set-Cookie: JSESSIONID=..."; the calls of a logged-in
 * user read the cookie and answer 401 without a valid one.
 * OTPs: the app sends generateOtp(pin) = 6-digit HMAC-SHA1 TOTP over 30 s steps whose key is the
 * UTF-8 bytes of (secret + PIN), the secret being what registration / secret reset answered
 * (see {@link State#otpMatches}).
 *
 * Use: {@code try (WalletServer s = WalletServer.start()) { ... }} (each start has a fresh state);
 * {@code main} starts it until killed. The data file seeds two users: demo@example.com (PIN 123456,
 * OTP secret DEMOSECRETDEMOSE, verified, wallet + prepaid card + enrolled Visa, bank accounts, a
 * QuickRedit loan) and friend@example.com (PIN 654321, secret FRIENDSECRETFRND).
 * Test helpers (nothing of the app calls them):
 * - {@link #state()}: read or prepare users, balances, sessions ({@code synchronized (state)});
 *   e.g. a user's {@code selfie} and {@code extraAuth} make the next login ask for the selfie check;
 * - {@code State.lastCode(mobileOrUserId)} or GET /test/sms?mobile=... (or userID=...): the last
 *   SMS code "sent";
 * - POST /test/merchant_scan {token, amount, merchant}: a merchant scans the app's payment QR
 *   (ScanQRPay token or card QR token) and is paid; the reply carries the push text and msgId;
 * - POST /test/voucher_redeem {token}: a merchant scans a voucher redeem QR;
 * - {@code state().requests}: every request received (path, method and params), in order;
 *   {@link #lastRequest(String)} the last one to a path.
 */
public final class WalletServer implements AutoCloseable {

    public static final int PORT = 18089;
    public static final String BASE = "http://127.0.0.1:" + PORT + "/";

    /** One server call: path, method, params (query and form body merged), cookie session. */
    public interface Api {
        Reply handle(Call c) throws Exception;
    }

    private final HttpServer http;
    private final ExecutorService pool;
    private final State state;
    private final Map<String, Api> routes = new HashMap<>();

    private WalletServer(State state) throws IOException {
        this.state = state;
        AuthApi.register(this);
        HomeApi.register(this);
        MoneyApi.register(this);
        ServicesApi.register(this);
        Pages.register(this);
        http = bind();
        pool = Executors.newFixedThreadPool(4, r -> {
            Thread t = new Thread(r, "wallet-server");
            t.setDaemon(true);
            return t;
        });
        http.setExecutor(pool);
        http.createContext("/", this::serve);
        http.start();
    }

    /** Binds the port; while another run (another test JVM) holds it, waits up to 90 s for it. */
    private static HttpServer bind() throws IOException {
        long end = System.currentTimeMillis() + 90_000;
        while (true) {
            try {
                return HttpServer.create(new InetSocketAddress("127.0.0.1", PORT), 0);
            } catch (java.net.BindException e) {
                if (System.currentTimeMillis() > end) {
                    throw e;
                }
                try {
                    Thread.sleep(200);
                } catch (InterruptedException ie) {
                    Thread.currentThread().interrupt();
                    throw e;
                }
            }
        }
    }

    /** Starts a server with a fresh state loaded from the data file. */
    public static WalletServer start() {
        try {
            return new WalletServer(State.load());
        } catch (IOException e) {
            throw new IllegalStateException("cannot start the server stand-in on port " + PORT, e);
        }
    }

    /** The server's in-memory state (tests read and prepare it). */
    public State state() {
        return state;
    }

    @Override
    public void close() {
        http.stop(0);
        pool.shutdownNow();
    }

    public static void main(String[] args) throws Exception {
        WalletServer s = start();
        System.out.println("wallet server stand-in on " + BASE + " (" + s.routes.size() + " paths)");
        Thread.currentThread().join();
    }

    // ------------------------------------------------------------------ routing

    /** Registers the handler of R.string.api_{name}, i.e. the path "api/{name}". */
    void api(String name, Api api) {
        routes.put("api/" + name, api);
    }

    /** Same as {@link #api}, for a call that needs a logged-in user (401 without the cookie). */
    void userApi(String name, Api api) {
        routes.put("api/" + name, c -> {
            c.user();
            return api.handle(c);
        });
    }

    /** Registers a page or file path (no leading slash); a path ending in "/" matches a prefix. */
    void page(String path, Api api) {
        routes.put(path, api);
    }

    /** The params of the last request to this path (e.g. "api/login"; with "path" and "method"), or null. */
    public Map<String, String> lastRequest(String path) {
        synchronized (state) {
            for (int i = state.requests.size() - 1; i >= 0; i--) {
                if (state.requests.get(i).get("path").equals(path)) {
                    return new LinkedHashMap<>(state.requests.get(i));
                }
            }
            return null;
        }
    }

    /** The names of the api paths served (for the report and the README). */
    public TreeSet<String> apiNames() {
        TreeSet<String> names = new TreeSet<>();
        for (String k : routes.keySet()) {
            if (k.startsWith("api/")) {
                names.add(k.substring(4));
            }
        }
        return names;
    }

    private Api find(String path) {
        Api a = routes.get(path);
        if (a != null) {
            return a;
        }
        String best = null;
        for (String k : routes.keySet()) {
            if (k.endsWith("/") && path.startsWith(k) && (best == null || k.length() > best.length())) {
                best = k;
            }
        }
        return best == null ? null : routes.get(best);
    }

    private void serve(HttpExchange ex) throws IOException {
        Reply reply;
        try {
            String path = ex.getRequestURI().getRawPath();
            path = URLDecoder.decode(path.startsWith("/") ? path.substring(1) : path, StandardCharsets.UTF_8);
            Call call = new Call(this, ex, path);
            Api api = find(path);
            synchronized (state) {
                Map<String, String> entry = new LinkedHashMap<>();
                entry.put("path", path);
                entry.put("method", call.method);
                entry.putAll(call.params);
                state.requests.add(entry);
                reply = api == null ? Reply.status(404, "Not found: /" + path) : api.handle(call);
            }
        } catch (Unauthorized e) {
            reply = Reply.status(401, e.getMessage());
        } catch (Exception e) {
            e.printStackTrace();
            reply = Reply.status(500, "System Encounter an Error: " + e);
        }
        Headers h = ex.getResponseHeaders();
        h.set("Content-Type", reply.type);
        h.set("Connection", "close");
        for (Map.Entry<String, String> e : reply.headers.entrySet()) {
            h.set(e.getKey(), e.getValue());
        }
        byte[] body = reply.body;
        ex.sendResponseHeaders(reply.status, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            try (OutputStream out = ex.getResponseBody()) {
                out.write(body);
            }
        }
        ex.close();
    }

    // ------------------------------------------------------------------ request and reply

    /** Thrown by {@link Call#user()} when the call has no valid session cookie: answered 401. */
    public static final class Unauthorized extends RuntimeException {
        private static final long serialVersionUID = 1L;

        Unauthorized(String m) {
            super(m);
        }
    }

    public static final class Call {
        public final String method;
        public final String path;
        public final Map<String, String> params = new LinkedHashMap<>();
        public final String sessionId;
        final State st;
        final HttpExchange ex;

        Call(WalletServer server, HttpExchange ex, String path) throws IOException {
            this.ex = ex;
            this.st = server.state;
            this.path = path;
            this.method = ex.getRequestMethod();
            parseForm(ex.getRequestURI().getRawQuery(), params);
            String type = ex.getRequestHeaders().getFirst("Content-Type");
            byte[] raw = readAll(ex.getRequestBody());
            if (raw.length > 0 && (type == null || type.startsWith("application/x-www-form-urlencoded"))) {
                parseForm(new String(raw, StandardCharsets.UTF_8), params);
            }
            String sid = null;
            for (String cookie : ex.getRequestHeaders().getOrDefault("Cookie", java.util.List.of())) {
                for (String part : cookie.split(";")) {
                    String p = part.trim();
                    if (p.startsWith("JSESSIONID=")) {
                        sid = p.substring("JSESSIONID=".length());
                    }
                }
            }
            this.sessionId = sid;
        }

        /** A param, "" when missing. */
        public String p(String name) {
            String v = params.get(name);
            return v == null ? "" : v;
        }

        /** The logged-in user of this call's cookie, or 401. */
        public State.User user() {
            State.User u = st.sessionUser(sessionId);
            if (u == null) {
                throw new Unauthorized("Session expired. Please log in again.");
            }
            return u;
        }

        /** The logged-in user or null. */
        public State.User userOrNull() {
            return st.sessionUser(sessionId);
        }

        private static byte[] readAll(InputStream in) throws IOException {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            in.transferTo(out);
            return out.toByteArray();
        }

        static void parseForm(String s, Map<String, String> into) {
            if (s == null || s.isEmpty()) {
                return;
            }
            for (String pair : s.split("&")) {
                if (pair.isEmpty()) {
                    continue;
                }
                int eq = pair.indexOf('=');
                String k = eq < 0 ? pair : pair.substring(0, eq);
                String v = eq < 0 ? "" : pair.substring(eq + 1);
                into.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
            }
        }
    }

    public static final class Reply {
        int status = 200;
        String type = "text/plain; charset=utf-8";
        byte[] body = new byte[0];
        final Map<String, String> headers = new LinkedHashMap<>();

        public static Reply text(String s) {
            Reply r = new Reply();
            r.body = s.getBytes(StandardCharsets.UTF_8);
            return r;
        }

        public static Reply json(Object v) {
            Reply r = text(Json.write(v));
            r.type = "application/json; charset=utf-8";
            return r;
        }

        public static Reply html(String s) {
            Reply r = text(s);
            r.type = "text/html; charset=utf-8";
            return r;
        }

        public static Reply bytes(String type, byte[] b) {
            Reply r = new Reply();
            r.type = type;
            r.body = b;
            return r;
        }

        /** An error (or other) status with a plain-text body. */
        public static Reply status(int code, String text) {
            Reply r = text(text);
            r.status = code;
            return r;
        }

        public static Reply redirect(String location) {
            Reply r = html("<a href=\"" + location + "\">continue</a>");
            r.status = 302;
            r.headers.put("Location", location);
            return r;
        }

        public Reply code(int status) {
            this.status = status;
            return this;
        }

        public Reply header(String k, String v) {
            headers.put(k, v);
            return this;
        }

        /** Adds the session cookie of a new login. */
        public Reply session(String sessionId) {
            return header("Set-Cookie", "JSESSIONID=" + sessionId + "; Path=/; HttpOnly");
        }
    }

    static final SecureRandom RANDOM = new SecureRandom();
}
