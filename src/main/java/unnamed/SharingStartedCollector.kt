/*
 * Turns a subscription count into sharing commands: any positive count emits START, while zero
 * emits STOP and then waits.
 */
package unnamed

import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.SharingCommand

class SharingStartedCollector(val owner: kq0) {
    suspend operator fun invoke(collector: FlowCollector<SharingCommand>, subscriptionCount: Int) {
        if (subscriptionCount > 0) {
            collector.emit(SharingCommand.START)
        } else {
            delay(0L)
            collector.emit(SharingCommand.STOP)
            // After this wait, STOP_AND_RESET_REPLAY_CACHE is emitted only if the Long.MAX_VALUE
            // delay ever completes.
            delay(Long.MAX_VALUE)
            collector.emit(SharingCommand.STOP_AND_RESET_REPLAY_CACHE)
        }
    }
}
