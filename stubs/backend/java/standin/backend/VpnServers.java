// STAND-IN, not production code: the VPN-server side of the stand-in for the app's backend and VPN
// servers, used by tests and the start host. For each entry of data/servers.json it opens a real
// TLS listener on 127.0.0.1 (ephemeral port) that completes a TLS handshake and then closes, so
// the app's ping measures a real handshake. It builds the vless:// / ss:// links that /sub/<id> serves.
package standin.backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import javax.net.ssl.ExtendedSSLSession;
import javax.net.ssl.SNIHostName;
import javax.net.ssl.SNIMatcher;
import javax.net.ssl.SNIServerName;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLSocket;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

public final class VpnServers {
    private VpnServers() {}

    /** One stand-in VPN server: its tag, link and listener port, plus what its listener saw. */
    public static final class Server {
        public final String tag, type, link;
        public final int port;
        public final boolean down;
        /** TCP connections accepted / TLS handshakes completed by this listener. */
        public final AtomicInteger connections = new AtomicInteger(), handshakes = new AtomicInteger();
        /** SNI host name sent by the last client (null if it sent none). */
        public volatile String lastSni;

        Server(String tag, String type, String link, int port, boolean down) {
            this.tag = tag; this.type = type; this.link = link; this.port = port; this.down = down;
        }

        @Override public String toString() { return link; }
    }

    static List<Server> open(JsonArray entries, SSLContext ctx) throws IOException {
        List<Server> out = new ArrayList<>();
        InetAddress lo = InetAddress.getByName("127.0.0.1");
        for (JsonElement e : entries) {
            JsonObject o = e.getAsJsonObject();
            String tag = o.get("tag").getAsString(), type = o.get("type").getAsString();
            boolean down = o.has("down") && o.get("down").getAsBoolean();
            SSLServerSocket listener = null;
            int port;
            if (down) { // a port that nobody listens on
                try (ServerSocket tmp = new ServerSocket(0, 1, lo)) { port = tmp.getLocalPort(); }
            } else {
                listener = (SSLServerSocket) ctx.getServerSocketFactory().createServerSocket(0, 50, lo);
                port = listener.getLocalPort();
            }
            String frag = "#" + URLEncoder.encode(tag, StandardCharsets.UTF_8).replace("+", "%20");
            String link;
            if (type.equals("vless")) {
                link = "vless://" + o.get("uuid").getAsString() + "@127.0.0.1:" + port + "?" + o.get("params").getAsString() + frag;
            } else if (type.equals("ss")) {
                String user = o.get("method").getAsString() + ":" + o.get("password").getAsString();
                link = "ss://" + Base64.getUrlEncoder().withoutPadding().encodeToString(user.getBytes(StandardCharsets.UTF_8))
                        + "@127.0.0.1:" + port + frag;
            } else {
                throw new IllegalArgumentException("servers.json: unknown type " + type);
            }
            Server s = new Server(tag, type, link, port, down);
            if (listener != null) listen(listener, s);
            out.add(s);
        }
        return out;
    }

    private static void listen(SSLServerSocket listener, Server s) {
        SSLParameters p = listener.getSSLParameters();
        p.setSNIMatchers(List.of(new SNIMatcher(0) { // accept any SNI, remember it
            @Override public boolean matches(SNIServerName name) {
                s.lastSni = name instanceof SNIHostName h ? h.getAsciiName() : name.toString();
                return true;
            }
        }));
        listener.setSSLParameters(p);
        Thread t = new Thread(() -> {
            while (!listener.isClosed()) {
                try (SSLSocket sock = (SSLSocket) listener.accept()) {
                    s.connections.incrementAndGet();
                    s.lastSni = null;
                    sock.setSoTimeout(5000);
                    sock.startHandshake();
                    s.handshakes.incrementAndGet();
                    if (s.lastSni == null && sock.getSession() instanceof ExtendedSSLSession x && !x.getRequestedServerNames().isEmpty()) {
                        s.lastSni = ((SNIHostName) x.getRequestedServerNames().get(0)).getAsciiName();
                    }
                } catch (IOException | RuntimeException ignored) {
                    // client gave up (e.g. did not trust the cert) or went away: nothing to do
                }
            }
        }, "standin-vpn-" + s.port);
        t.setDaemon(true);
        t.start();
    }
}
