// STAND-IN, not production code: the VPN-server side of the stand-in for the app's backend and VPN
// servers, used by tests and the start host. For each entry of data/servers.json it opens a real
// TLS listener on 127.0.0.1 (ephemeral port) that completes a TLS handshake and then closes, so
// the app's ping measures a real handshake. It builds the vless:// / ss:// links that /sub/<id> serves.
package standin.backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import javax.net.ssl.SSLContext;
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

    /** One stand-in VPN server: its tag and link, and the TLS handshakes its listener completed. */
    public static final class Server {
        public final String tag, link;
        public final AtomicInteger handshakes = new AtomicInteger();

        Server(String tag, String link) {
            this.tag = tag; this.link = link;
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
            Server s = new Server(tag, link);
            if (listener != null) listen(listener, s, port);
            out.add(s);
        }
        return out;
    }

    private static void listen(SSLServerSocket listener, Server s, int port) {
        Thread t = new Thread(() -> {
            while (!listener.isClosed()) {
                try (SSLSocket sock = (SSLSocket) listener.accept()) {
                    sock.setSoTimeout(5000);
                    sock.startHandshake();
                    s.handshakes.incrementAndGet();
                } catch (IOException | RuntimeException ignored) {
                    // client gave up (e.g. did not trust the cert) or went away: nothing to do
                }
            }
        }, "standin-vpn-" + port);
        t.setDaemon(true);
        t.start();
    }
}
