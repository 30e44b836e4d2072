// Stand-in for the gomobile "go.Seq" class of the libv2ray VPN core (the real native
// core cannot be had). Used for tests and the start host only.
package go;

public final class Seq {
    private static volatile Object context;

    private Seq() {}

    /** Keeps the given (Android) context; nothing else is done with it. */
    public static void setContext(Object ctx) {
        context = ctx;
    }
}
