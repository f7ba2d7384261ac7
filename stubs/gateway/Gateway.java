// Stand-in for the operator's IMPS gateway, for local runs and tests: IMPS over HTTP POST in three
// bindings picked by the request's Content-Type (compact text, WBXML, XML) plus a TCP CIR listener, both
// on the loopback interface, over one in-memory ImpsState, so users of different bindings chat. The same
// port also stands in for the Yahoo JSON REST hosts (YahooRest: paths /config/... and /v1/..., optionally
// under /yahoo), whose users sign in to that same state. Start it with
//   java gateway.Gateway [--port 18080] [--cir-port 18081] [--users stubs/gateway/users.txt] [--log]
// or in-process with Gateway.start(httpPort, cirPort, users) and stop().
package gateway;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.*;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class Gateway {

    /** One wire format of IMPS over the shared state (compact text, WBXML, XML). */
    interface Binding {
        String contentType();
        boolean accepts(String contentType, byte[] body);
        byte[] handle(byte[] body);
        /** With the HTTP headers, for a binding that reads or sets cookies. */
        default byte[] handle(byte[] body, Headers request, Headers response) { return handle(body); }
        /** A body as text for the log. */
        default String show(byte[] body) { return new String(body, StandardCharsets.UTF_8).trim(); }
    }

    private final HttpServer http;
    private final CirServer cir;
    private final ExecutorService pool;
    private final List<Binding> bindings = new ArrayList<>();
    private final YahooRest yahoo;
    private volatile boolean log;

    private Gateway(int httpPort, int cirPort, Map<String, String> users) throws IOException {
        InetAddress loopback = InetAddress.getLoopbackAddress();
        ImpsState state = new ImpsState(users);
        cir = new CirServer(loopback, cirPort);
        state.onQueued(cir::notify);
        bindings.add(new CompactBinding(state, loopback.getHostAddress(), cir.port()));
        bindings.add(new CspBinding(state, loopback.getHostAddress(), cir.port(), true));
        bindings.add(new CspBinding(state, loopback.getHostAddress(), cir.port(), false));
        yahoo = new YahooRest(state);
        http = HttpServer.create(new InetSocketAddress(loopback, httpPort), 50);
        pool = Executors.newCachedThreadPool(r -> { Thread t = new Thread(r, "imps-http"); t.setDaemon(true); return t; });
        http.setExecutor(pool);
        http.createContext("/", this::exchange);
        http.start();
    }

    /** Starts a gateway on the loopback interface; port 0 picks a free port (see httpPort()/cirPort()). */
    public static Gateway start(int httpPort, int cirPort, Map<String, String> users) throws IOException {
        return new Gateway(httpPort, cirPort, users);
    }

    public void stop() {
        http.stop(0);
        pool.shutdownNow();
        try { cir.close(); } catch (IOException e) { /* already closed */ }
    }

    public int httpPort() { return http.getAddress().getPort(); }

    public int cirPort() { return cir.port(); }

    /** The POST URL for the client's setting 103. */
    public String url() { return "http://" + http.getAddress().getAddress().getHostAddress() + ":" + httpPort() + "/"; }

    /** The base URL of the Yahoo REST stand-in: the handlers append /config/pwtoken_get, /v1/session, ... */
    public String yahooUrl() { return url() + "yahoo"; }

    public Gateway logging(boolean on) { log = on; return this; }

    private void exchange(HttpExchange ex) throws IOException {
        try (ex) {
            if (YahooRest.accepts(ex.getRequestURI().getRawPath())) {
                yahoo.exchange(ex, log);
                return;
            }
            if (!ex.getRequestMethod().equals("POST")) { ex.sendResponseHeaders(405, -1); return; }
            byte[] body = ex.getRequestBody().readAllBytes();
            String type = ex.getRequestHeaders().getFirst("Content-Type");
            Binding b = bindings.stream().filter(x -> x.accepts(type, body)).findFirst().orElse(null);
            if (b == null) { ex.sendResponseHeaders(415, -1); return; }
            byte[] reply = b.handle(body, ex.getRequestHeaders(), ex.getResponseHeaders());
            if (log) System.err.println("> " + b.show(body) + "\n< " + b.show(reply));
            ex.getResponseHeaders().set("Content-Type", b.contentType());
            ex.sendResponseHeaders(200, reply.length == 0 ? -1 : reply.length);
            if (reply.length > 0) try (OutputStream out = ex.getResponseBody()) { out.write(reply); }
        } catch (RuntimeException e) {   // a fault of the stand-in itself: shown, and the client sees a 500
            e.printStackTrace();
            ex.sendResponseHeaders(500, -1);
        }
    }

    /** The values of the request's cookies of this name, in the order the Cookie header gives them. */
    static List<String> cookies(Headers request, String name) {
        List<String> values = new ArrayList<>();
        String v = request == null ? null : request.getFirst("Cookie");
        if (v != null) for (String part : v.split("[;,\\s]+")) if (part.startsWith(name + "=")) values.add(part.substring(name.length() + 1));
        return values;
    }

    /** Reads "user:password" lines; blank lines and lines starting with '#' are skipped. */
    public static Map<String, String> readUsers(Path file) throws IOException {
        Map<String, String> users = new LinkedHashMap<>();
        for (String line : Files.readAllLines(file, StandardCharsets.UTF_8)) {
            int colon = line.indexOf(':');
            if (line.isBlank() || line.trim().startsWith("#") || colon < 0) continue;
            users.put(line.substring(0, colon).trim(), line.substring(colon + 1).trim());
        }
        return users;
    }

    public static void main(String[] args) throws IOException {
        int port = 18080, cirPort = 18081;
        Path users = Path.of("stubs", "gateway", "users.txt");
        boolean log = false;
        for (int i = 0; i < args.length; i++) {
            switch (args[i]) {
                case "--port" -> port = Integer.parseInt(args[++i]);
                case "--cir-port" -> cirPort = Integer.parseInt(args[++i]);
                case "--users" -> users = Path.of(args[++i]);
                case "--log" -> log = true;
                default -> {
                    System.err.println("usage: gateway.Gateway [--port N] [--cir-port N] [--users FILE] [--log]");
                    System.exit(2);
                }
            }
        }
        if (!Files.isReadable(users)) {
            System.err.println("users file not found: " + users + " (give one with --users)");
            System.exit(2);
        }
        Map<String, String> accounts = readUsers(users);
        Gateway g = start(port, cirPort, accounts).logging(log);
        System.out.println("IMPS stand-in gateway: POST " + g.url() + " (application/vnd.wv.csp.sms, .wbxml, .xml), TCP CIR on "
                + InetAddress.getLoopbackAddress().getHostAddress() + ":" + g.cirPort() + ", Yahoo REST under " + g.yahooUrl()
                + ", accounts " + accounts.keySet());
    }
}
