/*
 * Collects upstream through a collector that applies transform: kind 0 pairs fresh nh0 state with
 * xm over a yb upstream, and any other kind wraps the collector in hs and stops on that
 * collector's own AbortFlowException.
 */
package unnamed

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class ChainedFlow(
    val upstream: Flow<Any>,
    val transform: Function2<Any?, Any?, Any?>,
    val kind: Int
) : Flow<Any> {
    override suspend fun collect(collector: FlowCollector<Any>) {
        when (kind) {
            0 -> {
                // Created anew on each collect call, so separate collections never share it.
                val state = nh0()
                val sourceFlow = upstream as yb
                sourceFlow.collect(xm(state, collector, transform as uw))
            }
            else -> {
                val e = hs(1, transform, collector)
                try {
                    upstream.collect(e)
                } catch (abort: AbortFlowException) {
                    // Only the abort raised by this collector ends the flow quietly
                    if (abort.b !== e) throw abort
                }
            }
        }
    }
}
