// Stand-in for the libv2ray VPN core's controller (the real native Xray core cannot be had).
// Used for tests and the start host only. startLoop opens a real SOCKS5 server (RFC 1928 +
// RFC 1929 username/password) on 127.0.0.1 at the first inbound's port, but it does NOT speak
// vless/shadowsocks: every CONNECT goes DIRECTLY to the requested target. There is no TUN
// device (fd is ignored). Relayed bytes are counted for queryStats.
package libv2ray;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

public final class CoreController {
    private final CoreCallbackHandler handler;
    private final Set<Socket> open = ConcurrentHashMap.newKeySet();
    private volatile Map<String, AtomicLong> counters = new ConcurrentHashMap<>();
    private volatile Set<String> tags = Set.of();
    private volatile ServerSocket listener;
    private volatile boolean running;
    private String user;
    private String pass;

    CoreController(CoreCallbackHandler handler) {
        this.handler = handler;
    }

    /** Starts the SOCKS5 listener and returns once it is bound; RuntimeException on failure. */
    public synchronized void startLoop(String config, int fd) {
        if (running) throw new RuntimeException("core is already running");
        try {
            String payload = new String(Base64.getDecoder().decode(config), StandardCharsets.UTF_8);
            String xray = JsonParser.parseString(payload).getAsJsonObject().get("configJSON").getAsString();
            JsonObject root = JsonParser.parseString(xray).getAsJsonObject();
            JsonObject inbound = root.getAsJsonArray("inbounds").get(0).getAsJsonObject();
            JsonObject settings = inbound.has("settings") ? inbound.getAsJsonObject("settings") : new JsonObject();
            Set<String> newTags = new LinkedHashSet<>();
            if (inbound.has("tag")) newTags.add(inbound.get("tag").getAsString());
            JsonArray outbounds = root.getAsJsonArray("outbounds");
            if (outbounds != null && outbounds.size() > 0 && outbounds.get(0).getAsJsonObject().has("tag")) {
                newTags.add(outbounds.get(0).getAsJsonObject().get("tag").getAsString());
            }
            user = null;
            pass = null;
            // Only the first account is kept, so any other account listed in the inbound is
            // refused, unlike Xray, which accepts every listed account.
            if (settings.has("accounts") && settings.getAsJsonArray("accounts").size() > 0) {
                JsonObject account = settings.getAsJsonArray("accounts").get(0).getAsJsonObject();
                user = account.get("user").getAsString();
                pass = account.get("pass").getAsString();
            }
            Map<String, AtomicLong> newCounters = new ConcurrentHashMap<>();
            for (String tag : newTags) {
                newCounters.put(tag + "|uplink", new AtomicLong());
                newCounters.put(tag + "|downlink", new AtomicLong());
            }
            ServerSocket server = new ServerSocket();
            server.setReuseAddress(true);
            try {
                server.bind(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), inbound.get("port").getAsInt()), 50);
            } catch (IOException e) {
                server.close();
                throw e;
            }
            counters = newCounters;
            tags = newTags;
            listener = server;
            running = true;
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new RuntimeException("startLoop failed: " + e, e);
        }
        Thread accept = new Thread(this::acceptLoop, "socks5-stub-accept");
        accept.setDaemon(true);
        accept.start();
        handler.startup();
        handler.onEmitStatus(0, "started");
    }

    /** Closes the listener and all relayed connections. Safe to call more than once. */
    public void stopLoop() {
        synchronized (this) {
            if (!running) return;
            running = false;
            closeQuietly(listener);
            for (Socket s : open) closeQuietly(s);
            open.clear();
        }
        handler.shutdown();
    }

    public boolean isRunning() {
        return running;
    }

    /** The running inbound's SOCKS account {user, pass} (what the TUN side would use), else null. */
    public String[] socksAccount() {
        return running && user != null ? new String[] {user, pass} : null;
    }

    /** Bytes counted since the previous query for (tag, direct), then resets; unknown → 0. */
    public long queryStats(String tag, String direct) {
        AtomicLong counter = counters.get(tag + "|" + direct);
        return counter == null ? 0 : counter.getAndSet(0);
    }

    private void acceptLoop() {
        ServerSocket server = listener;
        while (running && !server.isClosed()) {
            try {
                Socket client = server.accept();
                open.add(client);
                if (!running) closeQuietly(client);
                else daemon(() -> serve(client), "socks5-stub-conn");
            } catch (IOException e) {
                if (server.isClosed()) return;
            }
        }
    }

    private void serve(Socket client) {
        Socket target = null;
        try {
            client.setSoTimeout(30_000);
            DataInputStream in = new DataInputStream(client.getInputStream());
            OutputStream out = client.getOutputStream();
            if (in.readUnsignedByte() != 5) throw new IOException("not SOCKS5");
            byte[] methods = new byte[in.readUnsignedByte()];
            in.readFully(methods);
            int wanted = user == null ? 0 : 2;
            boolean offered = false;
            for (byte m : methods) offered |= m == wanted;
            out.write(new byte[] {5, (byte) (offered ? wanted : 0xFF)});
            if (!offered) throw new IOException("no acceptable auth method");
            if (wanted == 2) {
                in.readUnsignedByte(); // sub-negotiation version (1)
                String u = readString(in, in.readUnsignedByte());
                String p = readString(in, in.readUnsignedByte());
                boolean ok = user.equals(u) && pass.equals(p);
                out.write(new byte[] {1, (byte) (ok ? 0 : 1)});
                if (!ok) throw new IOException("bad credentials");
            }
            in.readUnsignedByte(); // version
            int cmd = in.readUnsignedByte();
            in.readUnsignedByte(); // reserved
            int atyp = in.readUnsignedByte();
            String host;
            if (atyp == 1 || atyp == 4) {
                byte[] addr = new byte[atyp == 1 ? 4 : 16];
                in.readFully(addr);
                host = InetAddress.getByAddress(addr).getHostAddress();
            } else if (atyp == 3) {
                host = readString(in, in.readUnsignedByte());
            } else {
                reply(out, 8);
                throw new IOException("bad address type");
            }
            int port = in.readUnsignedShort();
            // Only CONNECT is relayed here, unlike Xray's SOCKS inbound, which also serves UDP
            // ASSOCIATE when its settings enable udp.
            if (cmd != 1) {
                reply(out, 7);
                throw new IOException("only CONNECT is supported");
            }
            target = new Socket();
            open.add(target);
            try {
                target.connect(new InetSocketAddress(host, port), 10_000);
            } catch (IOException e) {
                reply(out, 5);
                throw e;
            }
            reply(out, 0);
            client.setSoTimeout(0);
            AtomicInteger done = new AtomicInteger();
            Socket t = target;
            daemon(() -> pump(client, t, "uplink", done), "socks5-stub-up");
            pump(t, client, "downlink", done);
        } catch (IOException | RuntimeException e) {
            closeQuietly(client);
            closeQuietly(target);
        }
    }

    private void pump(Socket from, Socket to, String direct, AtomicInteger done) {
        byte[] buf = new byte[16 * 1024];
        try {
            InputStream in = from.getInputStream();
            OutputStream out = to.getOutputStream();
            for (int n; (n = in.read(buf)) >= 0; ) {
                out.write(buf, 0, n);
                out.flush();
                // Every relayed byte is added to both the inbound tag and the first outbound tag,
                // whatever the routing or stats policy, unlike Xray, which counts an outbound only
                // for traffic routed through it.
                for (String tag : tags) {
                    AtomicLong c = counters.get(tag + "|" + direct);
                    if (c != null) c.addAndGet(n);
                }
            }
            to.shutdownOutput();
        } catch (IOException e) {
            closeQuietly(from);
            closeQuietly(to);
        }
        if (done.incrementAndGet() == 2) {
            closeQuietly(from);
            closeQuietly(to);
        }
    }

    private static String readString(DataInputStream in, int len) throws IOException {
        byte[] b = new byte[len];
        in.readFully(b);
        return new String(b, StandardCharsets.UTF_8);
    }

    private static void reply(OutputStream out, int code) throws IOException {
        out.write(new byte[] {5, (byte) code, 0, 1, 0, 0, 0, 0, 0, 0});
        out.flush();
    }

    private static void daemon(Runnable r, String name) {
        Thread t = new Thread(r, name);
        t.setDaemon(true);
        t.start();
    }

    private void closeQuietly(java.io.Closeable c) {
        if (c == null) return;
        if (c instanceof Socket) open.remove(c);
        try {
            c.close();
        } catch (IOException ignored) {
        }
    }
}
