package unnamed

import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.launch

/**
 * Коллектор, который при каждом новом значении отменяет задачу,
 * запущенную для предыдущего значения, дожидается её завершения
 * и запускает 'block' для нового значения.
 */
class ScopedFlowCollector(
    private val jobHolder: Ref.ObjectRef<Job?>,
    private val context: CoroutineScope,
    private val block: suspend FlowCollector<Any?>.(Any?) -> Unit,
    private val collector: FlowCollector<Any?>
) : FlowCollector<Any?> {

    override suspend fun emit(value: Any?) {
        val lastBlockJob = jobHolder.element

        lastBlockJob?.let { job ->
            val ex = ChildCancelledException("Child of the scoped flow was cancelled")
            job.cancel(ex)
            // Joining first means the previous block has finished cancelling before the next one
            // starts, so blocks never overlap.
            job.join()
        }

        val newJob = context.launch { collector.block(value) }
        // Only the latest job is kept, and the next emit cancels it.
        jobHolder.element = newJob
    }
}
