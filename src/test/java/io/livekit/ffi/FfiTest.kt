/*
 * Exercises the Kotlin side of the FFI bindings against the native livekit_ffi library, loaded
 * through JNA. That library also exports test entry points that mint handles of a kind and count
 * the live ones. The tests check several contracts. Handle owners clone and free their own kind,
 * and the manager forwards calls and releases its handle on close. The converters round-trip
 * values and reject bad tags or leftover bytes, and call statuses turn into the right exceptions.
 * Each callback vtable reaches its delegate through a handle map and reports a delegate's
 * exception in the status instead of throwing it.
 */
package io.livekit.ffi

import com.sun.jna.Library
import com.sun.jna.Memory
import com.sun.jna.Native
import com.sun.jna.ptr.IntByReference
import java.nio.charset.StandardCharsets.UTF_8
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog
import unnamed.*

// Test-only entry points of the native stand-in: handles that Rust would hand out, and a count.
interface StubNative : Library {
    // Mints a handle of the given kind. live_handles counts that kind's handles not yet freed,
    // which is how the tests observe clones and frees.
    fun livekit_ffi_stub_new_handle(kind: Int): Long
    fun livekit_ffi_stub_live_handles(kind: Int): Int
}

/**
 * Kind numbers passed to the test entry points; each owner type is checked against its own kind.
 */
private const val BYTE_READER = 1
private const val TEXT_READER = 2
private const val TEXT_WRITER = 3
private const val MANAGER = 4

@RunWith(RobolectricTestRunner::class)
class FfiTest {
    /**
     * JNA resolves the library by name, so livekit_ffi must be on its library path when the tests
     * run.
     */
    private val stub = Native.load("livekit_ffi", StubNative::class.java)
    /**
     * Scratch space passed as the out-parameter of callbacks that return nothing; the tests never
     * read it.
     */
    private val out = Memory(8)

    private fun live(kind: Int) = stub.livekit_ffi_stub_live_handles(kind)

    /**
     * Writes UTF-8 bytes straight into a fresh buffer with no length prefix. Callbacks take string
     * arguments in this form, and error texts are read back the same way.
     */
    private fun raw(text: String) = text.toByteArray(UTF_8).let { bytes ->
        RustBufferUtils.alloc(bytes.size.toLong()).also { it.asByteBuffer().put(bytes) }
    }

    /**
     * Lowers a value into a buffer and lifts it back, so equality shows that writing and reading
     * agree.
     */
    private fun <T> roundTrip(converter: FfiConverter, value: T): Any? =
        converter.lift(FfiConverterUtils.lower(converter, value))

    /**
     * Reads the status's error buffer as a string, which is the text a failing callback left
     * there.
     */
    private fun errorText(status: UniffiRustCallStatus) = StringConverter.INSTANCE.readFromRustBuffer(status.error_buf)

    @Test
    fun managerForwardsCallsAndReleasesItsHandleOnClose() {
        // Counts are compared with the starting value because handles of a kind can outlive
        // earlier tests.
        val before = live(MANAGER)
        // Constructing the manager creates exactly one native manager handle.
        val manager = RemoteDataTrackManager(object : FfiObject {}, TrackOptions("dados", "canal", true))
        assertEquals(before + 1, live(MANAGER))
        manager.handlePacketReceived(byteArrayOf(1, 2))
        manager.handleSfuJoinResponse(byteArrayOf(3))
        manager.handleSfuParticipantUpdate(byteArrayOf(4), "você")
        manager.handleSubscriberHandles(byteArrayOf())
        manager.resendSubscriptionUpdates()
        // each call's cloned handle was consumed by the native side
        assertEquals(before + 1, live(MANAGER))

        // close and destroy together bring the count back. A later call is not forwarded and does
        // not throw; it logs the message checked below.
        manager.close()
        manager.destroy()
        assertEquals(before, live(MANAGER))
        manager.handlePacketReceived(byteArrayOf(5))
        assertTrue(ShadowLog.getLogs().any { it.msg == "RemoteDataTrackManager object has already been destroyed" })
    }

    @Test
    fun handleOwnersCloneAndFreeTheirOwnKind() {
        val readersBefore = live(TEXT_READER)
        val reader = TextStreamReaderHandle(stub.livekit_ffi_stub_new_handle(TEXT_READER))
        // A clone is a new handle value, and both handles count as live.
        val clone = reader.cloneHandle()
        assertNotEquals(reader.handle, clone)
        assertEquals(readersBefore + 2, live(TEXT_READER))
        reader.close()
        // The second close does nothing: the count drops by one, not two.
        reader.close()
        // The clone was never closed, so it stays live.
        assertEquals(readersBefore + 1, live(TEXT_READER))
        // Cloning from handle 0 throws InternalFfiException.
        assertThrows(InternalFfiException::class.java) { TextStreamReaderHandle(0).cloneHandle() }

        val byteReaders = live(BYTE_READER)
        val writers = live(TEXT_WRITER)
        // Each owner frees a handle of its own kind, returning that kind's count to where it
        // started.
        ByteStreamReaderHandle(stub.livekit_ffi_stub_new_handle(BYTE_READER)).close()
        TextStreamWriter(stub.livekit_ffi_stub_new_handle(TEXT_WRITER)).close()
        assertEquals(byteReaders, live(BYTE_READER))
        assertEquals(writers, live(TEXT_WRITER))
    }

    @Test
    fun convertersRoundTripTheirValues() {
        // Variants that carry a payload must keep it. Non-ASCII text makes the UTF-8 byte length
        // differ from the character count, so a length written in characters would break the read.
        val options = TrackOptions("nome", "rótulo", true, TrackDescriptor("d", TrackKindCustom("x")), LoggerConfigCustom("y"))
        assertEquals(options, roundTrip(TrackOptionsConverter.INSTANCE, options))
        val plain = TrackOptions("a", "", false, TrackDescriptor("d", TrackKindSeventh), LoggerConfigThird)
        assertEquals(plain, roundTrip(TrackOptionsConverter.INSTANCE, plain))
        // The two-argument constructor fills the remaining fields with defaults, and those must
        // round-trip too.
        assertEquals(TrackOptions("a", "b"), roundTrip(TrackOptionsConverter.INSTANCE, TrackOptions("a", "b")))
        assertEquals(TrackDescriptor("ü", TrackKindSecond), roundTrip(TrackDescriptorConverter.INSTANCE, TrackDescriptor("ü", TrackKindSecond)))

        val record = RoomRecord("sala", mapOf("k" to "v"), arrayListOf("i"), "desc", Kind.VIDEO, 3, null,
            listOf("t1", "t2"), true, false, "nota")
        assertEquals(record, roundTrip(RecordConverter.INSTANCE, record))
        // The second record leaves empty or null where the first was set, and sets the one field
        // the first left null, so both present and absent optionals are covered.
        val empty = RoomRecord("", emptyMap(), arrayListOf(), null, null, null, "t", emptyList(), null, null, null)
        assertEquals(empty, roundTrip(RecordConverter.INSTANCE, empty))

        // ttl is wrapped in a LongHolder; the optional is checked both when set to 60 and when
        // null.
        val info = DataTrackInfo("sid", "nome", 9L, LongHolder(60), StringMap(1).apply { put("a", "b") }, "pub", "text/plain",
            TrackState.PUBLISHED)
        val read = roundTrip(DataTrackInfoConverter.INSTANCE, info) as DataTrackInfo
        assertEquals(listOf("sid", "nome", 9L, 60L, mapOf("a" to "b"), "pub", "text/plain", TrackState.PUBLISHED),
            listOf(read.sid, read.name, read.pubHandle, read.ttl!!.value, read.attributes, read.publisherIdentity, read.mimeType, read.state))
        // A null ttl lifts back as null, not as an empty holder.
        assertEquals(null, (roundTrip(DataTrackInfoConverter.INSTANCE, info.copy(ttl = null)) as DataTrackInfo).ttl)

        // Error variants with fields keep them, and fieldless ones keep their type.
        val paired = roundTrip(ManagerErrorConverter.INSTANCE, PairedStateError(TrackState.PUBLISHED, TrackState.UNPUBLISHED)) as PairedStateError
        assertEquals(listOf(TrackState.PUBLISHED, TrackState.UNPUBLISHED), listOf(paired.localState, paired.remoteState))
        assertEquals("falhou", (roundTrip(ManagerErrorConverter.INSTANCE, ProtocolError("falhou")) as ProtocolError).message)
        assertTrue(roundTrip(ManagerErrorConverter.INSTANCE, BusyError()) is BusyError)
        assertEquals(ErrorValue("erro"), roundTrip(ErrorConverter.INSTANCE, ErrorValue("erro")))
        assertEquals(listOf(TrackKindFirst, TrackKindEighth), roundTrip(EnumListConverter.INSTANCE, listOf(TrackKindFirst, TrackKindEighth)))
        assertEquals(FfiEnum.SECOND, roundTrip(EnumConverter.INSTANCE, FfiEnum.SECOND))
        assertEquals(listOf("a", "b"), roundTrip(ListConverter, listOf("a", "b")))
        assertArrayEquals(byteArrayOf(1, 2), roundTrip(ByteArrayConverter, byteArrayOf(1, 2)) as ByteArray)
        // The string lifter reads a buffer written by the byte-array converter, so the two agree
        // on layout.
        assertEquals("texto", RustBufferStringLifter.INSTANCE.invoke(FfiConverterUtils.lower(ByteArrayConverter, "texto".toByteArray())))
        assertEquals("ação", roundTrip(StringConverter.INSTANCE, "ação"))
        // The thunks turn a lowered buffer back into its value when invoked; their first argument
        // is passed as null here.
        assertArrayEquals(byteArrayOf(3), RustBufferBytesThunk(null, FfiConverterUtils.lower(ByteArrayConverter, byteArrayOf(3))).invoke() as ByteArray)
        assertEquals(listOf("c"), RustBufferListThunk(null, FfiConverterUtils.lower(ListConverter, listOf("c"))).invoke())
    }

    // A buffer holding the given ints, for layouts no converter writes.
    private fun ints(vararg values: Int) =
        RustBufferUtils.alloc(4L * values.size).also { b -> val bytes = b.asByteBuffer(); values.forEach { bytes.putInt(it) } }

    @Test
    fun invalidTagsAndLeftoverBytesAreRejected() {
        // Each buffer is one the converter cannot accept, either because of an unknown tag or
        // count, or because bytes remain after the value. The lift must throw rather than return a
        // partial value.
        assertThrows(IllegalStateException::class.java) { EnumListConverter.INSTANCE.lift(ints(1, 0)) }
        assertThrows(IllegalStateException::class.java) { ManagerErrorConverter.INSTANCE.lift(ints(16)) }
        assertThrows(IllegalStateException::class.java) { ErrorConverter.INSTANCE.lift(ints(2)) }
        assertThrows(IllegalStateException::class.java) { TrackDescriptorConverter.INSTANCE.lift(ints(0, 10)) }
        // Byte arrays fail with a RuntimeException, a wider type than the other cases check.
        assertThrows(RuntimeException::class.java) { ByteArrayConverter.lift(ints(0, 7)) }
    }

    @Test
    fun failingCallStatusThrowsTheMappedError() {
        val status = UniffiRustCallStatus()
        // A fresh status has code 0, so the check returns without throwing.
        CallStatusChecker.checkCallStatus(NullErrorHandler, status)
        // With code 1, the handler decides the exception: MANAGER_ERROR lifts the error buffer to
        // a TimeoutError and throws it.
        status.code = 1
        status.error_buf = FfiConverterUtils.lower(ManagerErrorConverter.INSTANCE, TimeoutError())
        assertThrows(TimeoutError::class.java) { CallStatusChecker.checkCallStatus(ErrorHandlers.MANAGER_ERROR, status) }
        // NullErrorHandler has no error type to lift, so a code-1 status becomes
        // InternalFfiException with a fixed message.
        val unexpected = assertThrows(InternalFfiException::class.java) { CallStatusChecker.checkCallStatus(NullErrorHandler, status) }
        assertEquals("Unexpected CALL_ERROR", unexpected.message)
        // Code 2 carries raw UTF-8 text, which becomes the InternalFfiException message.
        status.code = 2
        status.error_buf = raw("pânico")
        assertEquals("pânico", assertThrows(InternalFfiException::class.java) {
            CallStatusChecker.checkCallStatus(NullErrorHandler, status) }.message)
    }

    @Test
    fun remoteDataTrackVTableCallsItsDelegate() {
        val got = mutableListOf<Any>()
        // insert returns the handle that the vtable callbacks use to look up this delegate.
        val handle = RemoteDataTrackManagerDelegateRegistry.handleMap.insert(object : RemoteDataTrackDelegate {
            override fun onSignalRequest(request: ByteArray) { got.add(request.toList()) }
            override fun onTrackPublished(track: PublishedRemoteDataTrack) { got += track.handle }
            override fun onTrackUnpublished(sid: String) { if (sid == "falha") throw IllegalStateException("ruim"); got += sid }
        })
        // The table is built from the callback singletons, in the order of its fields.
        val table = UniffiVTableCallbackInterfaceRemoteDataTrackManagerDelegate(
            `uniffiCallbackInterfaceRemoteDataTrackManagerDelegate$uniffiFree`.INSTANCE,
            `uniffiCallbackInterfaceRemoteDataTrackManagerDelegate$uniffiClone`.INSTANCE,
            `uniffiCallbackInterfaceRemoteDataTrackManagerDelegate$onSignalRequest`.INSTANCE,
            `uniffiCallbackInterfaceRemoteDataTrackManagerDelegate$onTrackPublished`.INSTANCE,
            `uniffiCallbackInterfaceRemoteDataTrackManagerDelegate$onTrackUnpublished`.INSTANCE)
        val status = UniffiRustCallStatus()
        table.onSignalRequest.callback(handle, FfiConverterUtils.lower(ByteArrayConverter, byteArrayOf(7)), out, status)
        // The published track arrives as a bare handle number, and the delegate sees it as
        // track.handle.
        table.onTrackPublished.callback(handle, 42L, out, status)
        table.onTrackUnpublished.callback(handle, raw("sid1"), out, status)
        assertEquals(listOf(listOf<Byte>(7), 42L, "sid1"), got)
        // One status is shared by the three successful calls, and its code stays 0.
        assertEquals(0, status.code.toInt())

        // The delegate's exception is caught rather than thrown across the boundary: the status
        // gets code 2, and the exception's toString goes into its error buffer.
        table.onTrackUnpublished.callback(handle, raw("falha"), out, status)
        assertEquals(2, status.code.toInt())
        assertEquals("java.lang.IllegalStateException: ruim", errorText(status))

        // The clone is a second handle to the same delegate. Freeing the first handle leaves the
        // clone usable, while the freed handle is gone from the map, so get throws.
        val clone = table.uniffiClone.callback(handle)
        table.uniffiFree.callback(handle)
        table.onTrackPublished.callback(clone, 1L, out, UniffiRustCallStatus())
        assertEquals(1L, got.last())
        assertThrows(InternalFfiException::class.java) { RemoteDataTrackManagerDelegateRegistry.handleMap.get(handle) }
    }

    @Test
    fun participantVTableAnswersThroughItsOutParameters() {
        val handle = RemoteParticipantRegistryDelegateRegistry.handleMap.insert(object : RemoteParticipantDelegate {
            // Returns a value for one identity and throws for every other.
            override fun remoteClientProtocol(identity: String) = if (identity == "ana") 7 else throw IllegalArgumentException(identity)
            override fun remoteCapabilities(identity: String) = listOf("$identity:video")
            override fun remoteIdentities() = listOf("ana", "bia")
        })
        val table = UniffiVTableCallbackInterfaceRemoteParticipantRegistryDelegate(
            `uniffiCallbackInterfaceRemoteParticipantRegistryDelegate$uniffiFree`.INSTANCE,
            `uniffiCallbackInterfaceRemoteParticipantRegistryDelegate$uniffiClone`.INSTANCE,
            `uniffiCallbackInterfaceRemoteParticipantRegistryDelegate$remoteClientProtocol`.INSTANCE,
            `uniffiCallbackInterfaceRemoteParticipantRegistryDelegate$remoteCapabilities`.INSTANCE,
            `uniffiCallbackInterfaceRemoteParticipantRegistryDelegate$remoteIdentities`.INSTANCE)
        val status = UniffiRustCallStatus()
        // Callbacks with a result write it into an out-parameter instead of returning it: an
        // IntByReference for the int, a RustBuffer.ByValue for lists.
        val protocol = IntByReference()
        table.remoteClientProtocol.callback(handle, raw("ana"), protocol, status)
        assertEquals(7, protocol.value)
        val capabilities = RustBuffer.ByValue()
        table.remoteCapabilities.callback(handle, raw("ana"), capabilities, status)
        assertEquals(listOf("ana:video"), ListConverter.lift(capabilities))
        val identities = RustBuffer.ByValue()
        table.remoteIdentities.callback(handle, identities, status)
        assertEquals(listOf("ana", "bia"), ListConverter.lift(identities))
        assertEquals(0, status.code.toInt())

        // A throwing delegate reports through the status here as well.
        table.remoteClientProtocol.callback(handle, raw("zé"), protocol, status)
        assertEquals("java.lang.IllegalArgumentException: zé", errorText(status))
        // Freeing the handle drops the delegate from the map.
        table.uniffiFree.callback(handle)
    }

    @Test
    fun outgoingStreamVTableRunsItsDelegateAsAForeignFuture() {
        val got = mutableListOf<List<Byte>>()
        val handle = OutgoingDataStreamManagerDelegateRegistry.handleMap.insert(object : OutgoingDataStreamDelegate {
            override suspend fun onPacketsAvailable(packets: ByteArray) {
                // An empty packet array throws, so the second future fails.
                if (packets.isEmpty()) throw IllegalStateException("vazio")
                got += packets.toList()
            }
        })
        val table = UniffiVTableCallbackInterfaceOutgoingDataStreamManagerDelegate(
            `uniffiCallbackInterfaceOutgoingDataStreamManagerDelegate$uniffiFree`.INSTANCE,
            `uniffiCallbackInterfaceOutgoingDataStreamManagerDelegate$uniffiClone`.INSTANCE,
            `uniffiCallbackInterfaceOutgoingDataStreamManagerDelegate$onPacketsAvailable`.INSTANCE)
        // Results are gathered under a lock because completions may arrive from other threads; the
        // latch waits for both.
        val results = mutableListOf<Pair<Long, Int>>()
        val done = CountDownLatch(2)
        val complete = object : UniffiForeignFutureCompleteVoid {
            override fun callback(callbackData: Long, status: UniffiRustCallStatus) {
                synchronized(results) { results += callbackData to status.code.toInt() }
                done.countDown()
            }
        }
        val dropped = UniffiForeignFutureDroppedCallbackStruct()
        // Each call passes its own callbackData, 1 or 2, which comes back with the completion so
        // the two results can be told apart. The dropped struct is filled in with a handle and a
        // free callback for the running future.
        table.onPacketsAvailable.callback(handle, FfiConverterUtils.lower(ByteArrayConverter, byteArrayOf(9)), complete, 1L, dropped)
        table.onPacketsAvailable.callback(handle, FfiConverterUtils.lower(ByteArrayConverter, byteArrayOf()), complete, 2L, UniffiForeignFutureDroppedCallbackStruct())
        assertTrue(done.await(5, TimeUnit.SECONDS))
        // Compared as a set because the two futures may finish in either order; the failing one
        // reports code 2.
        assertEquals(setOf(1L to 0, 2L to 2), results.toSet())
        assertEquals(listOf(listOf<Byte>(9)), got)

        // Calling the free callback removes the future from foreignFutureHandles.
        dropped.free.callback(dropped.handle)
        assertThrows(InternalFfiException::class.java) { FfiSupport.foreignFutureHandles.get(dropped.handle) }
    }

    @Test
    fun streamAndLocalTrackCallbacksReachTheirDelegates() {
        val got = mutableListOf<Any>()
        val incoming = IncomingDataStreamManagerDelegateRegistry.handleMap.insert(object : IncomingStreamDelegate {
            // Readers arrive as bare handle numbers wrapped in their owner type. The delegate
            // closes each one so its handle is freed.
            override fun onByteStreamOpened(reader: ByteStreamReaderHandle, topic: String) { got += "bytes:$topic"; reader.close() }
            override fun onTextStreamOpened(reader: TextStreamReaderHandle, topic: String) { got += "text:$topic"; reader.close() }
            override fun onStreamClosed(streamId: String, reason: String) { got += "$streamId:$reason" }
        })
        val status = UniffiRustCallStatus()
        `uniffiCallbackInterfaceIncomingDataStreamManagerDelegate$onByteStreamOpened`.INSTANCE
            .callback(incoming, stub.livekit_ffi_stub_new_handle(BYTE_READER), raw("arquivo"), out, status)
        `uniffiCallbackInterfaceIncomingDataStreamManagerDelegate$onTextStreamOpened`.INSTANCE
            .callback(incoming, stub.livekit_ffi_stub_new_handle(TEXT_READER), raw("chat"), out, status)
        `uniffiCallbackInterfaceIncomingDataStreamManagerDelegate$onStreamClosed`.INSTANCE
            .callback(incoming, raw("s1"), raw("fim"), out, status)
        // The clone still resolves to the delegate after the original handle is freed.
        val clone = `uniffiCallbackInterfaceIncomingDataStreamManagerDelegate$uniffiClone`.INSTANCE.callback(incoming)
        `uniffiCallbackInterfaceIncomingDataStreamManagerDelegate$uniffiFree`.INSTANCE.callback(incoming)
        assertTrue(IncomingDataStreamManagerDelegateRegistry.handleMap.get(clone) is IncomingStreamDelegate)

        val local = LocalDataTrackManagerDelegateRegistry.handleMap.insert(object : LocalTrackDelegate {
            override fun onSignalRequest(request: ByteArray) { got += "signal:${request.size}" }
            // Throws so the next call can check error reporting on the reused status.
            override fun onPacketsAvailable(packets: ByteArray) { throw IllegalStateException("cheio") }
        })
        `uniffiCallbackInterfaceLocalDataTrackManagerDelegate$onSignalRequest`.INSTANCE
            .callback(local, FfiConverterUtils.lower(ByteArrayConverter, byteArrayOf(1, 2)), out, status)
        assertEquals(listOf("bytes:arquivo", "text:chat", "s1:fim", "signal:2"), got)
        // The status is still 0 after four successful calls on it.
        assertEquals(0, status.code.toInt())
        `uniffiCallbackInterfaceLocalDataTrackManagerDelegate$onPacketsAvailable`.INSTANCE
            .callback(local, FfiConverterUtils.lower(ByteArrayConverter, byteArrayOf(3)), out, status)
        // The same status now holds the failure's code and text.
        assertEquals("java.lang.IllegalStateException: cheio", errorText(status))
    }
}
