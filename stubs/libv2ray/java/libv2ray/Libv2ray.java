// Stand-in for the libv2ray VPN core's entry points (the real native Xray core cannot be
// had). Used for tests and the start host only. It does not speak vless/shadowsocks:
// delay tests measure a plain TCP connect to the first outbound's server.
package libv2ray;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.net.InetSocketAddress;
import java.net.Socket;

public final class Libv2ray {
    private Libv2ray() {}

    /** Accepted and ignored: the stand-in needs no asset directory or key. */
    public static void initCoreEnv(String envPath, String key) {}

    public static String checkVersionX() {
        return "Lib v0.0.0-stub, Xray-core stand-in (no native core)";
    }

    /** TCP connect time in ms to the first outbound's server; RuntimeException if unreachable. */
    public static long measureOutboundDelay(String config, String testUrl) {
        JsonObject outbound = JsonParser.parseString(config).getAsJsonObject()
                .getAsJsonArray("outbounds").get(0).getAsJsonObject();
        JsonObject settings = outbound.getAsJsonObject("settings");
        JsonArray servers = settings.has("vnext") ? settings.getAsJsonArray("vnext")
                : settings.getAsJsonArray("servers");
        JsonObject server = servers.get(0).getAsJsonObject();
        String address = server.get("address").getAsString();
        int port = server.get("port").getAsInt();
        long start = System.nanoTime();
        try (Socket socket = new Socket()) {
            socket.connect(new InetSocketAddress(address, port), 5000);
        } catch (Exception e) {
            throw new RuntimeException("outbound " + address + ":" + port + " unreachable: " + e, e);
        }
        return Math.max(1, (System.nanoTime() - start) / 1_000_000);
    }

    public static CoreController newCoreController(CoreCallbackHandler handler) {
        return new CoreController(handler);
    }
}
