package unnamed;

import kotlinx.coroutines.CoroutineScope;

/** A coroutine scope that lives as long as the process. */
public interface ServiceScope extends CoroutineScope {
}
