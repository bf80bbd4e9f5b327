/*
 * Dispatches on the byte variant: a Holder becomes one task, a map's values become an array of
 * tasks wrapped as one, and an array of Holders is emitted as a list. Holder and map reads run
 * inside captureTrace, which records around each read and returns the stored context.
 */
package unnamed

import kotlinx.coroutines.flow.FlowCollector

// Runs the action with recording switched on and returns the context it recorded.
private inline fun captureTrace(action: () -> Unit): TraceContext {
    return try {
        TracingState.recording.set(true)
        action()
        TracingState.captured.get() as TraceContext
    } finally {
        // Resetting in finally means a throwing action leaves no captured context and no recording
        // switched on for the next call.
        TracingState.captured.set(null)
        TracingState.recording.set(false)
    }
}

class SuspendingRunner(private val variant: Byte) : suspend (FlowCollector<Any?>, Any?) -> Unit {
    override suspend fun invoke(collector: FlowCollector<Any?>, argument: Any?) {
        // Every variant other than 0 and 1 takes the array path.
        when (variant.toInt()) {
            0 -> runHolder(collector, argument as Holder)
            1 -> runMap(collector, argument as Map<*, *>)
            else -> runArray(collector, argument as Array<Holder>)
        }
    }

    // Without a source the second value is wrapped together with a false flag.
    private suspend fun runHolder(collector: FlowCollector<Any?>, holder: Holder) {
        val source = holder.first as Preparable?
        val second = holder.second
        val task: Task = if (source == null) WrappedTask(Holder(false, second), 0)
            else SuspendableTask(captureTrace { source.read() }, second, 2)
        CoroutineUtils.emitAll(collector, task)
    }

    private suspend fun runMap(collector: FlowCollector<Any?>, map: Map<*, *>) {
        // An empty map wraps EmptyTasks.instance instead of building tasks.
        val task: Task = if (map.isEmpty()) WrappedTask(EmptyTasks.instance, 0)
            else WrappedTask(map.values.map {
                val preparable = it as Preparable
                SuspendableTask(captureTrace { preparable.readValue() }, preparable, 3)
            }.toList().toTypedArray<Task>(), 2)
        CoroutineUtils.emitAll(collector, task)
    }

    private suspend fun runArray(collector: FlowCollector<Any?>, holders: Array<Holder>) {
        val list = holders.toList()
        collector.emit(list)
    }
}
