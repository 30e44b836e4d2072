package unnamed;

import kotlinx.coroutines.Dispatchers;

public final class CoroutineDispatchers {
    /** Dispatchers.IO. */
    public static final BaseDispatcher IO = new BaseDispatcher(Dispatchers.getIO());

    private CoroutineDispatchers() {
    }
}
