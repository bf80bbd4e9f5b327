/*
 * Plumbing shared by the converters, objects and callbacks of this package: the tables of
 * foreign handles, the call status check, the JNA callback types and the converters for byte
 * arrays, string lists and optional strings.
 */
package io.livekit.ffi

import com.sun.jna.Callback
import com.sun.jna.Pointer
import com.sun.jna.ptr.IntByReference
import java.nio.ByteBuffer
import java.nio.charset.CodingErrorAction
import kotlin.coroutines.Continuation
import kotlinx.coroutines.CancellationException
import unnamed.ByteBufferUtils
import unnamed.HandleMap
import unnamed.InternalFfiException
import unnamed.LocalTrackDelegate
import unnamed.OutgoingDataStreamDelegate
import unnamed.ThrowableUtils

object FfiSupport {
    @JvmField val foreignFutureHandles = HandleMap()
    @JvmField val continuationHandles = HandleMap()
}

object RemoteDataTrackManagerDelegateRegistry { @JvmField val handleMap = HandleMap() }
object OutgoingDataStreamManagerDelegateRegistry { @JvmField val handleMap = HandleMap() }
object RemoteParticipantRegistryDelegateRegistry { @JvmField val handleMap = HandleMap() }

// Incoming data stream manager delegates.
object IncomingDataStreamManagerDelegateRegistry { @JvmField val handleMap = HandleMap() }

// Local data track manager delegates.
object LocalDataTrackManagerDelegateRegistry { @JvmField val handleMap = HandleMap() }

object FfiConverterUtils {
    // Reads one value from the whole buffer and frees it; bytes left over mean the layouts differ.
    @JvmStatic
    fun lift(converter: FfiConverter, buffer: RustBuffer.ByValue): Any? {
        try {
            val bytes = buffer.asByteBuffer() ?: ByteBuffer.allocate(0)
            val value = converter.read(bytes)
            if (bytes.hasRemaining()) throw RuntimeException("junk remaining in buffer after lifting, something is very wrong!!")
            return value
        } finally {
            RustBufferUtils.free(buffer)
        }
    }

    @JvmStatic
    fun lower(converter: FfiConverter, value: Any?): RustBuffer.ByValue {
        val buffer = RustBufferUtils.alloc(converter.allocationSize(value))
        try {
            val bytes = buffer.asByteBuffer()
            converter.write(value, bytes)
            buffer.len = bytes.position().toLong()
            return buffer
        } catch (e: Throwable) {
            RustBufferUtils.free(buffer)
            throw e
        }
    }
}

object CallStatusChecker {
    @JvmStatic
    fun checkCallStatus(errorHandler: ErrorHandler, status: UniffiRustCallStatus) {
        when (status.code.toInt()) {
            0 -> return
            1 -> throw errorHandler.lift(status.error_buf) as Throwable
            2 -> throw InternalFfiException(
                if (status.error_buf.len > 0) StringConverter.INSTANCE.readFromRustBuffer(status.error_buf) else "Rust panic")
            else -> throw InternalFfiException("Unknown rust call status: ${status.code}")
        }
    }
}

// For calls that declare no error type: a code 1 status has nothing to lift.
object NullErrorHandler : ErrorHandler {
    override fun lift(errorBuf: RustBuffer.ByValue): Any = throw InternalFfiException("Unexpected CALL_ERROR")
}

// Bytes as a 4-byte length and the bytes themselves.
object ByteArrayConverter : FfiConverter {
    override fun allocationSize(value: Any?) = 4L + (value as ByteArray).size
    override fun write(value: Any?, buffer: ByteBuffer) {
        val bytes = value as ByteArray
        buffer.putInt(bytes.size)
        buffer.put(bytes)
    }
    override fun read(buffer: ByteBuffer): Any = ByteArray(buffer.getInt()).also { buffer.get(it) }
}

// Strings as a 4-byte count and each string length-prefixed.
object ListConverter : FfiConverter {
    override fun allocationSize(value: Any?) = 4L + (value as List<*>).sumOf { 4L + 3L * (it as String).length }
    override fun write(value: Any?, buffer: ByteBuffer) {
        val list = value as List<*>
        buffer.putInt(list.size)
        for (item in list) StringConverter.INSTANCE.writeString(item as String, buffer)
    }
    override fun read(buffer: ByteBuffer): java.util.ArrayList<String> =
        java.util.ArrayList<String>().apply { repeat(buffer.getInt()) { add(StringConverter.INSTANCE.read(buffer) as String) } }
}

object OptionalStringConverter {
    fun writeOptional(value: String?, buffer: ByteBuffer) {
        if (value == null) {
            buffer.put(0)
        } else {
            buffer.put(1)
            StringConverter.INSTANCE.writeString(value, buffer)
        }
    }
}

object SizeHelper {
    // A 4-byte count, then each key and value as a length-prefixed string of at most 3 bytes a char.
    @JvmStatic
    fun sizeOf(map: Map<*, *>): Long =
        4L + map.entries.sumOf { 8L + 3L * (it.key as String).length + 3L * (it.value as String).length }
}

// Sets a code 2 status whose error_buf holds the exception's description.
internal fun failStatus(status: UniffiRustCallStatus, e: Exception) {
    val message = try { ThrowableUtils.describe(e) } catch (t: Throwable) { "" }
    status.code = 2
    val encoded = ByteBufferUtils.encode(Charsets.UTF_8.newEncoder(), CodingErrorAction.REPORT, message)
    val errorBuf = RustBufferUtils.alloc(encoded.limit().toLong())
    errorBuf.asByteBuffer().put(encoded)
    status.error_buf = errorBuf
}

class LocalPacketsAvailableCall(private val delegate: LocalTrackDelegate, private val packets: RustBuffer.ByValue) {
    fun invoke() = delegate.onPacketsAvailable(FfiConverterUtils.lift(ByteArrayConverter, packets) as ByteArray)
}

class LocalSignalRequestCall(private val delegate: LocalTrackDelegate, private val request: RustBuffer.ByValue) {
    fun invoke() = delegate.onSignalRequest(FfiConverterUtils.lift(ByteArrayConverter, request) as ByteArray)
}

class PacketsAvailableCall(
    private val delegate: OutgoingDataStreamDelegate,
    private val packets: RustBuffer.ByValue,
    continuation: Continuation<*>?,
) {
    suspend fun invoke() = delegate.onPacketsAvailable(FfiConverterUtils.lift(ByteArrayConverter, packets) as ByteArray)
}

class VoidFutureSuccessHandler(private val complete: UniffiForeignFutureCompleteVoid, private val data: Long) {
    fun invoke() = complete.callback(data, UniffiRustCallStatus())
}

class VoidFutureErrorHandler(private val complete: UniffiForeignFutureCompleteVoid, private val data: Long) {
    fun invoke(e: Exception) = complete.callback(data, UniffiRustCallStatus().also { failStatus(it, e) })
}

// Runs the call and reports its end to Rust; a cancelled job reports nothing.
class ForeignFutureTask(
    private val call: PacketsAvailableCall,
    private val success: VoidFutureSuccessHandler,
    private val error: VoidFutureErrorHandler,
    continuation: Continuation<*>?,
) {
    suspend fun run() {
        try {
            call.invoke()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            error.invoke(e)
            return
        }
        success.invoke()
    }
}

class PublishedRemoteDataTrack(@JvmField val handle: Long)

interface UniffiCallbackInterfaceFree : Callback { fun callback(handle: Long) }
interface UniffiCallbackInterfaceClone : Callback { fun callback(handle: Long): Long }
interface UniffiForeignFutureDroppedCallback : Callback { fun callback(handle: Long) }
interface UniffiRustFutureContinuationCallback : Callback { fun callback(data: Long, pollResult: Byte) }
interface UniffiForeignFutureCompleteVoid : Callback { fun callback(callbackData: Long, status: UniffiRustCallStatus) }

interface UniffiCallbackInterfaceRemoteDataTrackManagerDelegateMethod0 : Callback {
    fun callback(handle: Long, request: RustBuffer.ByValue, out: Pointer, status: UniffiRustCallStatus)
}
interface UniffiCallbackInterfaceRemoteDataTrackManagerDelegateMethod1 : Callback {
    fun callback(handle: Long, trackHandle: Long, out: Pointer, status: UniffiRustCallStatus)
}
interface UniffiCallbackInterfaceRemoteDataTrackManagerDelegateMethod2 : Callback {
    fun callback(handle: Long, sid: RustBuffer.ByValue, out: Pointer, status: UniffiRustCallStatus)
}
interface UniffiCallbackInterfaceIncomingDataStreamManagerDelegateMethod0 : Callback {
    fun callback(handle: Long, readerHandle: Long, topic: RustBuffer.ByValue, out: Pointer, status: UniffiRustCallStatus)
}
interface UniffiCallbackInterfaceIncomingDataStreamManagerDelegateMethod1 : Callback {
    fun callback(handle: Long, readerHandle: Long, topic: RustBuffer.ByValue, out: Pointer, status: UniffiRustCallStatus)
}
interface UniffiCallbackInterfaceIncomingDataStreamManagerDelegateMethod2 : Callback {
    fun callback(handle: Long, streamId: RustBuffer.ByValue, reason: RustBuffer.ByValue, out: Pointer, status: UniffiRustCallStatus)
}
interface UniffiCallbackInterfaceLocalDataTrackManagerDelegateMethod0 : Callback {
    fun callback(handle: Long, request: RustBuffer.ByValue, out: Pointer, status: UniffiRustCallStatus)
}
interface UniffiCallbackInterfaceLocalDataTrackManagerDelegateMethod1 : Callback {
    fun callback(handle: Long, packets: RustBuffer.ByValue, out: Pointer, status: UniffiRustCallStatus)
}
interface UniffiCallbackInterfaceOutgoingDataStreamManagerDelegateMethod0 : Callback {
    fun callback(
        handle: Long, packets: RustBuffer.ByValue, complete: UniffiForeignFutureCompleteVoid, callbackData: Long,
        dropped: UniffiForeignFutureDroppedCallbackStruct,
    )
}
interface UniffiCallbackInterfaceRemoteParticipantRegistryDelegateMethod0 : Callback {
    fun callback(handle: Long, identity: RustBuffer.ByValue, out: IntByReference, status: UniffiRustCallStatus)
}
interface UniffiCallbackInterfaceRemoteParticipantRegistryDelegateMethod1 : Callback {
    fun callback(handle: Long, identity: RustBuffer.ByValue, out: RustBuffer, status: UniffiRustCallStatus)
}
interface UniffiCallbackInterfaceRemoteParticipantRegistryDelegateMethod2 : Callback {
    fun callback(handle: Long, out: RustBuffer, status: UniffiRustCallStatus)
}
