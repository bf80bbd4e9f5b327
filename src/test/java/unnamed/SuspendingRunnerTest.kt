/*
 * Feeds different inputs to SuspendingRunner and records every emission through a FlowCollector
 * into one shared list, then compares the list with expected task objects. The number given to the
 * runner differs per test, and both calls in a test append to the same list, so emission order
 * matters.
 */
package unnamed

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Test

class SuspendingRunnerTest {
    private val emitted = mutableListOf<Any?>()
    private val collector = FlowCollector<Any?> { emitted.add(it) }

    @Test
    fun holderBecomesOneTracedTask() = runBlocking {
        val source = Preparable("a")
        SuspendingRunner(0)(collector, Holder(source, "b"))
        SuspendingRunner(0)(collector, Holder(null, "b"))
        // A Preparable first value yields a SuspendableTask traced with that Preparable's own
        // value "a"; a null first value yields a WrappedTask around Holder(false, "b") instead.
        // Recording must be off afterwards.
        assertEquals(listOf(SuspendableTask(TraceContext(source, "a"), "b", 2), WrappedTask(Holder(false, "b"), 0)), emitted)
        assertFalse(TracingState.recording.get())
    }

    @Test
    fun mapValuesBecomeOneWrappedArrayOfTasks() = runBlocking {
        val first = Preparable(1)
        val second = Preparable(2)
        SuspendingRunner(1)(collector, linkedMapOf("x" to first, "y" to second))
        SuspendingRunner(1)(collector, emptyMap<String, Preparable>())
        val wrapped = emitted[0] as WrappedTask
        assertEquals(2, wrapped.kind)
        // linkedMapOf keeps insertion order, so x's task comes before y's. Keys are dropped, and
        // each Preparable's value feeds its TraceContext.
        assertEquals(listOf(SuspendableTask(TraceContext(first, 1), first, 3), SuspendableTask(TraceContext(second, 2), second, 3)),
            (wrapped.value as Array<*>).toList())
        assertSame(EmptyTasks.instance, (emitted[1] as WrappedTask).value)
    }

    @Test
    fun arrayOfHoldersIsEmittedAsAList() = runBlocking {
        SuspendingRunner(5)(collector, arrayOf(Holder(1, 2), Holder(3, 4)))
        assertEquals(listOf(listOf(Holder(1, 2), Holder(3, 4))), emitted)
    }
}
