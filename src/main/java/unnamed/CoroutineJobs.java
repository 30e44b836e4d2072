package unnamed;

import kotlinx.coroutines.CompletableJob;
import kotlinx.coroutines.SupervisorKt;

public final class CoroutineJobs {
    private CoroutineJobs() {
    }

    /** SupervisorJob(): a failed child does not cancel its siblings. */
    public static CompletableJob newSupervisorJob() {
        return SupervisorKt.SupervisorJob(null);
    }
}
