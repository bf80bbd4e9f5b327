/*
 * Dispatches on the byte variant: a Holder becomes one task, a map's values become an array of
 * tasks wrapped as one, and an array of Holders is emitted as a list. Holder and map reads run
 * inside captureTrace, which records around each read and returns the stored context.
 */
package unnamed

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

class SuspendingRunner(private val variant: Byte) : suspend (Collector, Any?) -> Unit {
    override suspend fun invoke(collector: Collector, argument: Any?) {
        // Every variant other than 0 and 1 takes the array path.
        when (variant.toInt()) {
            0 -> runHolder(collector, argument as Holder)
            1 -> runMap(collector, argument as Map<*, *>)
            else -> runArray(collector, argument as Array<Holder>)
        }
    }

    // Without a source the second value is wrapped together with a false flag.
    private suspend fun runHolder(collector: Collector, holder: Holder) {
        val source = holder.first as Preparable?
        val second = holder.second
        val task: Task = if (source == null) WrappedTask(Holder(false, second), 0)
            else SuspendableTask(captureTrace { source.read() }, second, 2)
        CoroutineUtils.emitAll(collector, task)
    }

    private suspend fun runMap(collector: Collector, map: Map<*, *>) {
        // An empty map wraps EmptyTasks.instance instead of building tasks.
        val task: Task = if (map.isEmpty()) WrappedTask(EmptyTasks.instance, 0)
            else WrappedTask(ListUtils.toList(map.values.map {
                val preparable = it as Preparable
                SuspendableTask(captureTrace { preparable.readValue() }, preparable, 3)
            }).toTypedArray<Task>(), 2)
        CoroutineUtils.emitAll(collector, task)
    }

    private suspend fun runArray(collector: Collector, holders: Array<Holder>) {
        val list = ArrayUtils.toList(holders)
        collector.emit(list)
    }
}
