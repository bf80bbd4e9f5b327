/*
 * Records, errors, delegates and helpers of the media client's FFI layer, used by the converters,
 * objects and callbacks of io.livekit.ffi.
 */
package unnamed

import android.util.Log
import io.livekit.ffi.ErrorHandler
import io.livekit.ffi.ManagerErrorLifter
import io.livekit.ffi.RemoteDataTrackManagerDelegateRegistry
import io.livekit.ffi.UniffiLib
import io.livekit.ffi.UniffiRustCallStatus
import java.nio.ByteBuffer
import java.nio.CharBuffer
import java.nio.charset.CharsetEncoder
import java.nio.charset.CodingErrorAction
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong
import kotlin.coroutines.Continuation
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.EmptyCoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Thrown for a handle or object kind that the maps and converters here do not know. As a
 * RuntimeException, it needs no throws clause in Java callers.
 */
class InternalFfiException(message: String) : RuntimeException(message)

// Marks objects that Kotlin implements and hands to the native side.
interface FfiObject

interface FfiObjectBase {
    fun destroy()
}

// Objects handed to the native side, each under its own handle; a clone is one more handle to the
// same object.
class HandleMap {
    /**
     * A concurrent map and an atomic counter let insert, get and remove run from several threads
     * at once without a lock.
     */
    private val map = ConcurrentHashMap<Long, Any>()
    /**
     * Handles start at 0 and rise by one per insert, and no removed handle is handed out again.
     */
    private val counter = AtomicLong(0)

    /**
     * getAndAdd returns the value before the increment, so the first object gets handle 0 and the
     * second gets 1. The number is taken first, then the map entry is stored.
     */
    fun insert(obj: Any): Long = counter.getAndAdd(1).also { map[it] = obj }

    /**
     * An unknown or already removed handle throws instead of returning null.
     */
    fun get(handle: Long): Any = map[handle] ?: throw InternalFfiException("HandleMap.get: Invalid handle")

    /**
     * For example, insert(a) gives 0 and cloneHandle(0) gives 1. After remove(0), handle 1 still
     * maps to a, so the object stays reachable until its last handle is removed.
     */
    fun cloneHandle(handle: Long): Long = insert(get(handle))

    /**
     * Returns the object it dropped. Removing the same handle a second time throws.
     */
    fun remove(handle: Long): Any = map.remove(handle) ?: throw InternalFfiException("HandleMap: Invalid handle")
}

/**
 * Wraps one Cleanable so that an owner can run its cleanup early instead of waiting for
 * collection.
 */
class Cleaner private constructor(private val cleanable: java.lang.ref.Cleaner.Cleanable) {
    // Runs the action at most once, here or when the owner is collected.
    fun clean() = cleanable.clean()

    class Registrar internal constructor() {
        // Cleaner.create starts one daemon thread that runs the actions of owners that have become
        // phantom-reachable.
        private val cleaner = java.lang.ref.Cleaner.create()

        // The action must not reference the owner. Otherwise the owner never becomes
        // phantom-reachable, and the action runs only through an explicit clean. HandleCleanup
        // holds only a handle and a kind.
        fun register(owner: Any, action: Runnable) = Cleaner(cleaner.register(owner, action))
    }

    companion object {
        @JvmField val REGISTRAR = Registrar()
    }
}

// Frees a native handle of the given kind: 0 byte stream reader, 5 remote data track manager,
// 6 text stream reader, 7 text stream writer.
class HandleCleanup(private val handle: Long, private val kind: Byte) : Runnable {
    /**
     * Each run uses a fresh status and does not read what the native side writes into it.
     */
    override fun run() {
        val status = UniffiRustCallStatus()
        val lib = UniffiLib.INSTANCE
        // Kinds 1 to 4, and any kind above 7, match no branch and free nothing.
        when (kind.toInt()) {
            0 -> lib.uniffi_livekit_ffi_fn_free_bytestreamreader(handle, status)
            5 -> lib.uniffi_livekit_ffi_fn_free_remotedatatrackmanager(handle, status)
            6 -> lib.uniffi_livekit_ffi_fn_free_textstreamreader(handle, status)
            7 -> lib.uniffi_livekit_ffi_fn_free_textstreamwriter(handle, status)
        }
    }
}

// Lowers a Kotlin-implemented object to the handle the native side knows it by.
class ObjectConverter(private val kind: Byte) {
    /**
     * Each call inserts the value again, so lowering the same object twice gives two distinct
     * handles. Any kind other than 2 throws.
     */
    fun lower(value: Any): Long = when (kind.toInt()) {
        2 -> RemoteDataTrackManagerDelegateRegistry.handleMap.insert(value)
        else -> throw InternalFfiException("no handle map for object kind $kind")
    }
}

object ByteBufferUtils {
    /**
     * Sets the same action for malformed and unmappable input on the encoder passed in, which
     * keeps those settings after the call, then encodes the whole string. With REPORT, a bad
     * character throws CharacterCodingException.
     */
    @JvmStatic
    fun encode(encoder: CharsetEncoder, action: CodingErrorAction, text: String): ByteBuffer =
        encoder.onMalformedInput(action).onUnmappableCharacter(action).encode(CharBuffer.wrap(text))

    // Writes the length of lengthOf, then the bytes of bytes.
    @JvmStatic
    fun put(lengthOf: ByteBuffer, buffer: ByteBuffer, bytes: ByteBuffer) {
        // The length is a 4-byte int in buffer's byte order. The put that follows copies bytes
        // from their position to their limit and advances both buffers.
        buffer.putInt(lengthOf.limit())
        buffer.put(bytes)
    }

    @JvmStatic
    fun concat(vararg parts: String) = parts.joinToString("")
}

object ThrowableUtils {
    /**
     * Gives the class name followed by the message, for example "java.lang.IllegalStateException:
     * x".
     */
    @JvmStatic
    fun describe(e: Throwable) = e.toString()
}

object Preconditions {
    /**
     * The Nothing return type lets Kotlin callers use these as expressions. Every one of them
     * throws IllegalStateException.
     */
    @JvmStatic
    fun fail(message: String): Nothing = throw IllegalStateException(message)

    @JvmStatic
    fun error(message: String, cause: Throwable): Nothing = throw IllegalStateException(message, cause)

    @JvmStatic
    fun unreachable(): Nothing = throw IllegalStateException("unreachable")

    @JvmStatic
    fun warn(message: String) {
        // Logs at warning level under a fixed tag and returns normally.
        Log.w("livekit_ffi", message)
    }
}

/**
 * Boxes a long so that a nullable field such as DataTrackInfo.ttl can hold no value.
 */
class LongHolder(@JvmField val value: Long) {
    companion object {
        @JvmStatic
        fun toString(value: Long) = value.toString()
    }
}

object SizeUtils {
    /**
     * An empty list sums to 0. Large totals wrap, as plain Long addition does.
     */
    @JvmStatic
    fun sum(sizes: List<LongHolder>) = sizes.sumOf { it.value }
}

object CollectionUtils {
    /**
     * Any Iterable that is not a Collection is not walked, and default is returned in place of its
     * size.
     */
    @JvmStatic
    fun sizeOrDefault(items: Iterable<*>, default: Int) = if (items is Collection<*>) items.size else default
}

object MapUtils {
    // A copy that refuses further puts.
    @JvmStatic
    fun immutable(map: StringMap) = StringMap(map.size).also { copy ->
        map.forEach { (k, v) -> copy.put(k, v) }
        // The copy is sized from the source's size field and filled in the source's iteration
        // order. Freezing comes last because a frozen map throws on the first put of the copy
        // loop.
        copy.freeze()
    }
}

enum class FfiEnum { FIRST, SECOND }

enum class Kind { AUDIO, VIDEO, DATA }

enum class TrackState { UNPUBLISHED, PUBLISHED }

sealed class TrackKind {
    abstract fun ordinal(): Int

    companion object {
        /**
         * Lists only the eight fixed kinds, since TrackKindCustom carries a value and has no
         * single instance.
         */
        @JvmStatic
        fun values(): Array<TrackKind> = arrayOf(
            TrackKindFirst, TrackKindSecond, TrackKindThird, TrackKindFourth,
            TrackKindFifth, TrackKindSixth, TrackKindSeventh, TrackKindEighth,
        )
    }
}

/**
 * The ordinals are fixed by hand. TrackKindConverter writes ordinal + 1, so these give wire tags 1
 * to 8, and changing one changes its tag.
 */
object TrackKindFirst : TrackKind() { override fun ordinal() = 0 }
object TrackKindSecond : TrackKind() { override fun ordinal() = 1 }
object TrackKindThird : TrackKind() { override fun ordinal() = 2 }
object TrackKindFourth : TrackKind() { override fun ordinal() = 3 }
object TrackKindFifth : TrackKind() { override fun ordinal() = 4 }
object TrackKindSixth : TrackKind() { override fun ordinal() = 5 }
object TrackKindSeventh : TrackKind() { override fun ordinal() = 6 }
object TrackKindEighth : TrackKind() { override fun ordinal() = 7 }
/**
 * Ordinal 8 gives tag 9. This is the only kind whose tag is followed by a string.
 */
data class TrackKindCustom(@JvmField val value: String) : TrackKind() { override fun ordinal() = 8 }

object LoggerConfigFirst : LoggerConfig()
object LoggerConfigSecond : LoggerConfig()
object LoggerConfigThird : LoggerConfig()
object LoggerConfigFourth : LoggerConfig()
object LoggerConfigFifth : LoggerConfig()
object LoggerConfigSixth : LoggerConfig()
object LoggerConfigSeventh : LoggerConfig()
object LoggerConfigEighth : LoggerConfig()
data class LoggerConfigCustom(@JvmField val value: String) : LoggerConfig()

data class TrackDescriptor(@JvmField var name: String = "", @JvmField var kind: TrackKind = TrackKindFirst)

data class TrackOptions(
    @JvmField var name: String = "",
    @JvmField var label: String = "",
    @JvmField var enabled: Boolean = false,
    @JvmField var descriptor: TrackDescriptor? = null,
    @JvmField var loggerConfig: LoggerConfig? = null,
)

/**
 * Every parameter has a default, so the JVM class also gets a no-argument constructor that Java
 * can call. The attributes default is an empty StringMap.
 */
data class DataTrackInfo(
    @JvmField var sid: String = "",
    @JvmField var name: String = "",
    @JvmField var pubHandle: Long = 0,
    @JvmField var ttl: LongHolder? = null,
    @JvmField var attributes: StringMap = StringMap(0),
    @JvmField var publisherIdentity: String = "",
    @JvmField var mimeType: String = "",
    @JvmField var state: TrackState = TrackState.UNPUBLISHED,
)

data class RoomRecord(
    @JvmField val name: String,
    @JvmField val metadata: Map<String, String>,
    @JvmField val items: ArrayList<String>,
    @JvmField val description: String?,
    @JvmField val kind: Kind?,
    @JvmField val count: Int?,
    @JvmField val title: String?,
    @JvmField val tags: List<String>,
    @JvmField val enabled: Boolean?,
    @JvmField val active: Boolean?,
    @JvmField val note: String?,
)

data class ErrorValue(@JvmField val message: String)

/**
 * The plain subclasses pass no message, so their getMessage is null. PairedStateError joins its
 * two states with '/', for example "PUBLISHED/UNPUBLISHED".
 */
abstract class ManagerError(message: String? = null) : Exception(message)
class NotConnectedError : ManagerError()
class TimeoutError : ManagerError()
class CancelledError : ManagerError()
class ClosedError : ManagerError()
class PermissionError : ManagerError()
class UnsupportedError : ManagerError()
class NotFoundError : ManagerError()
class AlreadyExistsError : ManagerError()
class InvalidArgumentError : ManagerError()
class BusyError : ManagerError()
class InternalError : ManagerError()
class PairedStateError(@JvmField val localState: TrackState, @JvmField val remoteState: TrackState) :
    ManagerError("$localState/$remoteState")

object ErrorHandlers {
    // One ManagerErrorLifter instance, exposed to Java as a static field.
    @JvmField val MANAGER_ERROR: ErrorHandler = ManagerErrorLifter()
}

interface RemoteDataTrackDelegate {
    fun onSignalRequest(request: ByteArray)
    fun onTrackPublished(track: io.livekit.ffi.PublishedRemoteDataTrack)
    fun onTrackUnpublished(sid: String)
}

interface IncomingStreamDelegate {
    fun onByteStreamOpened(reader: io.livekit.ffi.ByteStreamReaderHandle, topic: String)
    fun onTextStreamOpened(reader: io.livekit.ffi.TextStreamReaderHandle, topic: String)
    fun onStreamClosed(streamId: String, reason: String)
}

interface LocalTrackDelegate {
    fun onSignalRequest(request: ByteArray)
    fun onPacketsAvailable(packets: ByteArray)
}

interface OutgoingDataStreamDelegate {
    suspend fun onPacketsAvailable(packets: ByteArray)
}

interface RemoteParticipantDelegate {
    fun remoteClientProtocol(identity: String): Int
    fun remoteCapabilities(identity: String): List<String>
    fun remoteIdentities(): List<String>
}

// A suspended poll, resumed with the poll result byte.
class PollContinuation(private val continuation: Continuation<Byte>) {
    /**
     * Casts result to Byte. A value of another type throws ClassCastException, and null throws
     * NullPointerException, before the continuation is resumed.
     */
    fun resumeWith(result: Any?) = continuation.resumeWith(Result.success(result as Byte))
}

/**
 * A null context launches with EmptyCoroutineContext, so the job takes the scope's own context.
 * The returned Job lets the caller cancel the task.
 */
object CoroutineLauncher {
    // flags 3 asks for the default context and start, as context is then null.
    @JvmStatic
    fun launch(scope: CoroutineScope, context: CoroutineContext?, task: io.livekit.ffi.ForeignFutureTask, flags: Int) =
        scope.launch(context ?: EmptyCoroutineContext) { task.run() }
}
