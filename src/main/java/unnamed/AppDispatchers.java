package unnamed;

public final class AppDispatchers {
    /** The app's dispatcher for network and disk work. */
    public static final BaseDispatcher ioDispatcher = CoroutineDispatchers.IO;

    private AppDispatchers() {
    }
}
