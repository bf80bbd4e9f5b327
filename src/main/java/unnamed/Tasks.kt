/*
 * The values SuspendingRunner reads and emits: holders, preparable sources that record a trace
 * while tracing is on, and the tasks built from them.
 */
package unnamed

import kotlinx.coroutines.flow.FlowCollector

data class Holder(val first: Any?, val second: Any?)

// The context recorded around one read of a source.
data class TraceContext(val source: Preparable, val value: Any?)

object TracingState {
    @JvmField val recording: ThreadLocal<Boolean> = ThreadLocal.withInitial { false }
    @JvmField val captured: ThreadLocal<Any?> = ThreadLocal()
}

// A source whose reads are recorded while TracingState.recording is on.
open class Preparable(private val value: Any?) {
    fun read() = record(value)

    fun readValue() = record(value)

    private fun record(result: Any?): Any? {
        if (TracingState.recording.get()) TracingState.captured.set(TraceContext(this, result))
        return result
    }
}

sealed class Task
data class WrappedTask(val value: Any?, val kind: Int) : Task()
data class SuspendableTask(val context: TraceContext, val value: Any?, val kind: Int) : Task()

object EmptyTasks {
    @JvmField val instance = emptyArray<Task>()
}

object CoroutineUtils {
    suspend fun emitAll(collector: FlowCollector<Any?>, task: Task) = collector.emit(task)
}
