// Stand-in for the operator's IMPS gateway, for local runs and tests: the TCP CIR listener. A client
// connects, sends "HELO <id>" (its session id, or its user id) and gets "OK"; whenever something is
// queued for that session the server writes "WVCI 1.1 <id>" so the client polls (for the Messenger's
// sessions "WVCI 1.1 <its ClientID>", the network it signed in on). "PING" gets "OK".
package gateway;

import java.io.*;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.util.*;

final class CirServer implements Closeable {

    private final ServerSocket server;
    private final Map<Socket, String> clients = Collections.synchronizedMap(new LinkedHashMap<>());

    CirServer(InetAddress address, int port) throws IOException {
        server = new ServerSocket(port, 50, address);
        Thread t = new Thread(this::accept, "cir-accept");
        t.setDaemon(true);
        t.start();
    }

    int port() { return server.getLocalPort(); }

    private void accept() {
        while (!server.isClosed()) {
            try {
                Socket s = server.accept();
                Thread t = new Thread(() -> serve(s), "cir-client");
                t.setDaemon(true);
                t.start();
            } catch (IOException e) {
                // closed
            }
        }
    }

    private void serve(Socket s) {
        try (s; BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8))) {
            for (String line; (line = in.readLine()) != null; ) {
                line = line.trim();
                if (line.regionMatches(true, 0, "HELO ", 0, 5)) {
                    clients.put(s, line.substring(5).trim());
                    write(s, "OK");
                } else if (line.equalsIgnoreCase("PING")) write(s, "OK");
            }
        } catch (IOException e) {
            // client gone
        } finally {
            clients.remove(s);
        }
    }

    private static void write(Socket s, String line) {
        try {
            synchronized (s) {
                OutputStream out = s.getOutputStream();
                out.write((line + "\r\n").getBytes(StandardCharsets.UTF_8));
                out.flush();
            }
        } catch (IOException e) {
            // the reader thread sees the broken connection
        }
    }

    /** Tells every connection that said HELO with this session's id (or its user's id) to poll. */
    void notify(ImpsState.Session session) {
        List<Map.Entry<Socket, String>> targets;
        synchronized (clients) { targets = new ArrayList<>(clients.entrySet()); }
        for (Map.Entry<Socket, String> e : targets) {
            String id = e.getValue();
            if (id.equals(session.id) || ImpsState.norm(id).equals(session.user.id)) write(e.getKey(), "WVCI 1.1 " + (session.client != null ? session.client : id));
        }
    }

    @Override
    public void close() throws IOException {
        server.close();
        synchronized (clients) {
            for (Socket s : clients.keySet()) s.close();
        }
    }
}
