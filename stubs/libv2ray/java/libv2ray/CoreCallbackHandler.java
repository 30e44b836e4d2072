// Stand-in for the libv2ray VPN core's callback interface (the real native core cannot be
// had). Used for tests and the start host only.
package libv2ray;

public interface CoreCallbackHandler {
    long startup();

    long shutdown();

    long onEmitStatus(long status, String message);
}
