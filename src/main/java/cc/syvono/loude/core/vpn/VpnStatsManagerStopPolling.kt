/*
 * Waits up to two seconds for the job to finish, returning null on timeout.
 */
package cc.syvono.loude.core.vpn

import kotlinx.coroutines.Job
import kotlinx.coroutines.withTimeoutOrNull

internal suspend fun stopPollingWithTimeout(job: Job): Unit? =
    withTimeoutOrNull(2000L) {
        job.join()
    }
