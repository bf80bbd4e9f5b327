/*
 * Wraps a native remote data track manager that is reached through a long handle. The constructor
 * creates the native object and registers its handle with a cleaner. Each of the five forwarding
 * methods takes a slot in callCounter with a compare-and-set loop, clones the handle, and passes
 * its arguments to the matching native function. It then checks the returned call status and gives
 * the slot back in a finally block. The counter starts at 1 for the object itself, and destroy or
 * close releases that slot once. The cleaner runs when the count reaches zero, so native cleanup
 * waits until calls already in flight have finished, and later calls only log a warning.
 */
package io.livekit.ffi;

import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.CharsetEncoder;
import java.nio.charset.CodingErrorAction;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

import kotlin.text.Charsets;
import unnamed.Cleaner;
import unnamed.ErrorHandlers;
import unnamed.FfiObject;
import unnamed.FfiObjectBase;
import unnamed.HandleCleanup;
import unnamed.TrackOptions;
import unnamed.InternalFfiException;
import unnamed.Preconditions;

public final class RemoteDataTrackManager implements FfiObjectBase, AutoCloseable {
    /**
     * Set once by the first destroy, so repeated destroy or close calls release the object's own
     * counter slot only once.
     */
    public final AtomicBoolean isDestroyed = new AtomicBoolean(false);
    /**
     * Starts at 1 for the object itself, and each in-flight call adds 1. Zero means the handle has
     * been released and no new call may start. Example: one call in flight gives 2, destroy drops
     * it to 1, and that call's finally block drops it to 0 and runs the cleaner.
     */
    public final AtomicLong callCounter = new AtomicLong(1L);
    /**
     * Native handle returned by the constructor; zero is rejected by cloneHandle.
     */
    public final long handle;
    /**
     * Run only when callCounter reaches zero, either from destroy or from the finally block of the
     * last in-flight call.
     */
    public final Cleaner cleaner;

    public RemoteDataTrackManager(FfiObject ffiConfig, TrackOptions options) {
        UniffiRustCallStatus __callStatus = new UniffiRustCallStatus();
        // A config that is an AbstractFfiHandle passes its own handle; any other value is lowered
        // through CallStatusCodes.ERROR_CODE.
        long __ret = UniffiLib.INSTANCE.uniffi_livekit_ffi_fn_constructor_remotedatatrackmanager_new(
                ffiConfig instanceof AbstractFfiHandle ? ((AbstractFfiHandle) ffiConfig).getHandle() : CallStatusCodes.ERROR_CODE.lower(ffiConfig),
                FfiConverterUtils.lower(TrackOptionsConverter.INSTANCE, options),
                __callStatus);
        // Throws before the handle is stored or registered, so a failed construction never reaches
        // the cleaner.
        CallStatusChecker.checkCallStatus(NullErrorHandler.INSTANCE, __callStatus);
        this.handle = __ret;
        // Pairs the new handle with a cleanup entry; the returned cleaner is what the counter
        // logic later invokes.
        this.cleaner = UniffiLib.getCleaner().register(this, new HandleCleanup(this.handle, (byte) 5));
    }

    public final void handlePacketReceived(byte[] payload) {
        while (true) {
            long count = this.callCounter.get();
            // A count of zero means the object was destroyed and already cleaned, so the loop
            // exits to the warning below.
            if (count == 0L) {
                // Fall through to warn → return below
                break;
            }
            // Refuses the call rather than letting count + 1 wrap to a negative value.
            if (count == Long.MAX_VALUE) {
                Preconditions.warn(RemoteDataTrackManager.class.getSimpleName() + " call counter would overflow");
                return;
            }
            // If another thread changed the count since the read, the CAS fails and the loop
            // re-reads and retries. On success this call holds a slot that keeps the handle alive.
            if (this.callCounter.compareAndSet(count, count + 1L)) {
                try {
                    // The native function receives its own cloned handle rather than the stored
                    // one.
                    long pointer = cloneHandle();
                    NullErrorHandler errorHandler = NullErrorHandler.INSTANCE;
                    UniffiRustCallStatus __status = new UniffiRustCallStatus();
                    UniffiLib.INSTANCE.uniffi_livekit_ffi_fn_method_remotedatatrackmanager_handle_packet_received(pointer,
							 FfiConverterUtils.lower(ByteArrayConverter.INSTANCE, payload), __status);
                    // Native failures for this method are checked with the null error handler
                    // rather than the manager error handler.
                    CallStatusChecker.checkCallStatus(errorHandler, __status);
                    return; // success path, decrement happens in finally
                } finally {
                    // Runs on both normal return and exception. Reaching zero here means destroy
                    // already happened and this was the last call in flight, so cleanup falls to
                    // this thread.
                    boolean drop = this.callCounter.decrementAndGet() == 0L;
                    if (drop) {
                        if (this.cleaner != null) {
                            this.cleaner.clean();
                        }
                    }
                }
            }
        }
        // Reached only through the break taken when the count was zero.
        Preconditions.warn(RemoteDataTrackManager.class.getSimpleName() + " object has already been destroyed");
    }

    public final void handleSfuJoinResponse(byte[] response) {
        while (true) {
            long count = this.callCounter.get();
            if (count == 0L) {
                // Fall through to warn → return below
                break;
            }
            if (count == Long.MAX_VALUE) {
                Preconditions.warn(RemoteDataTrackManager.class.getSimpleName() + " call counter would overflow");
                return;
            }
            if (this.callCounter.compareAndSet(count, count + 1L)) {
                try {
                    long pointer = cloneHandle();
                    // Failures from this call are mapped through the manager error handler, so
                    // callers can see ManagerError variants.
                    ErrorHandler errorHandler = ErrorHandlers.MANAGER_ERROR;
                    UniffiRustCallStatus __status = new UniffiRustCallStatus();
                    UniffiLib.INSTANCE.uniffi_livekit_ffi_fn_method_remotedatatrackmanager_handle_sfu_join_response(pointer,
							 FfiConverterUtils.lower(ByteArrayConverter.INSTANCE, response), __status);
                    CallStatusChecker.checkCallStatus(errorHandler, __status);
                    return; // success path, decrement happens in finally
                } finally {
                    boolean drop = this.callCounter.decrementAndGet() == 0L;
                    if (drop) {
                        if (this.cleaner != null) {
                            this.cleaner.clean();
                        }
                    }
                }
            }
        }
        Preconditions.warn(RemoteDataTrackManager.class.getSimpleName() + " object has already been destroyed");
    }

    @Override
    public final synchronized void close() {
        // Delegates to destroy; the synchronized modifier does not guard destroy when it is called
        // directly.
        this.destroy();
    }

    @Override
    public final void destroy() {
        // Only the first caller wins this flag, so later calls do nothing.
        boolean firstDestroy = this.isDestroyed.compareAndSet(false, true);

        // Releases the object's own slot. If calls are still running, the count stays above zero
        // and the last of them runs the cleaner instead.
        if (firstDestroy && this.callCounter.decrementAndGet() == 0L) {
            Cleaner c = this.cleaner;
            if (c != null) {
                c.clean();
            }
        }
    }

    public final void handleSfuParticipantUpdate(byte[] updates, String localIdentity) {
        // The outer catch exists because encoder.encode can throw the checked
        // CharacterCodingException, which this method does not declare.
        try {
            while (true) {
                long count = this.callCounter.get();
                if (count == 0L) {
                    // Fall through to warn → return below
                    break;
                }
                if (count == Long.MAX_VALUE) {
                    Preconditions.warn(RemoteDataTrackManager.class.getSimpleName() + " call counter would overflow");
                    return;
                }
                if (this.callCounter.compareAndSet(count, count + 1L)) {
                    try {
                        long pointer = cloneHandle();
                        ErrorHandler errorHandler = ErrorHandlers.MANAGER_ERROR;
                        UniffiRustCallStatus __status = new UniffiRustCallStatus();
                        RustBuffer.ByValue loweredUpdates = FfiConverterUtils.lower(ByteArrayConverter.INSTANCE, updates);
                        // The identity is passed as UTF-8 bytes in a freshly allocated RustBuffer
                        CharsetEncoder encoder = Charsets.UTF_8.newEncoder();
                        // Malformed input makes encode throw instead of substituting replacement
                        // characters, and the outer catch rethrows that exception.
                        encoder.onMalformedInput(CodingErrorAction.REPORT);
                        ByteBuffer encoded = encoder.encode(CharBuffer.wrap(localIdentity));
                        // The buffer is sized from the encoded limit, which equals the number of
                        // UTF-8 bytes produced. Example: "é" encodes to 2 bytes, so a 2-byte
                        // buffer is allocated.
                        RustBuffer.ByValue loweredIdentity = RustBufferUtils.alloc(encoded.limit());
                        ByteBuffer identityBuffer = loweredIdentity.asByteBuffer();
                        identityBuffer.put(encoded);
                        UniffiLib.INSTANCE.uniffi_livekit_ffi_fn_method_remotedatatrackmanager_handle_sfu_participant_update(pointer,
							 loweredUpdates, loweredIdentity, __status);
                        CallStatusChecker.checkCallStatus(errorHandler, __status);
                        return; // success path, decrement happens in finally
                    } finally {
                        boolean drop = this.callCounter.decrementAndGet() == 0L;
                        if (drop) {
                            if (this.cleaner != null) {
                                this.cleaner.clean();
                            }
                        }
                    }
                }
            }
            Preconditions.warn(RemoteDataTrackManager.class.getSimpleName() + " object has already been destroyed");
        } catch (Throwable thrown) {
            // Rethrows the original throwable unchanged, including the checked encoding exception.
            throw sneakyThrow(thrown);
        }
    }

    public final void handleSubscriberHandles(byte[] updates) {
        while (true) {
            long count = this.callCounter.get();
            if (count == 0L) {
                // Fall through to warn → return below
                break;
            }
            if (count == Long.MAX_VALUE) {
                Preconditions.warn(RemoteDataTrackManager.class.getSimpleName() + " call counter would overflow");
                return;
            }
            if (this.callCounter.compareAndSet(count, count + 1L)) {
                try {
                    long pointer = cloneHandle();
                    ErrorHandler errorHandler = ErrorHandlers.MANAGER_ERROR;
                    UniffiRustCallStatus __status = new UniffiRustCallStatus();
                    // Same slot-and-release pattern as the other forwarding methods, with a
                    // manager-error status check.
                    UniffiLib.INSTANCE.uniffi_livekit_ffi_fn_method_remotedatatrackmanager_handle_subscriber_handles(pointer,
							 FfiConverterUtils.lower(ByteArrayConverter.INSTANCE, updates), __status);
                    CallStatusChecker.checkCallStatus(errorHandler, __status);
                    return; // success path, decrement happens in finally
                } finally {
                    boolean drop = this.callCounter.decrementAndGet() == 0L;
                    if (drop) {
                        if (this.cleaner != null) {
                            this.cleaner.clean();
                        }
                    }
                }
            }
        }
        Preconditions.warn(RemoteDataTrackManager.class.getSimpleName() + " object has already been destroyed");
    }

    public final void resendSubscriptionUpdates() {
        while (true) {
            long count = this.callCounter.get();
            if (count == 0L) {
                // Fall through to warn → return below
                break;
            }
            if (count == Long.MAX_VALUE) {
                Preconditions.warn(RemoteDataTrackManager.class.getSimpleName() + " call counter would overflow");
                return;
            }
            if (this.callCounter.compareAndSet(count, count + 1L)) {
                try {
                    long pointer = cloneHandle();
                    NullErrorHandler errorHandler = NullErrorHandler.INSTANCE;
                    UniffiRustCallStatus __status = new UniffiRustCallStatus();
                    // Takes no payload; only the cloned handle and status are passed.
                    UniffiLib.INSTANCE.uniffi_livekit_ffi_fn_method_remotedatatrackmanager_resend_subscription_updates(pointer, __status);
                    CallStatusChecker.checkCallStatus(errorHandler, __status);
                    return; // success path, decrement happens in finally
                } finally {
                    boolean drop = this.callCounter.decrementAndGet() == 0L;
                    if (drop) {
                        if (this.cleaner != null) {
                            this.cleaner.clean();
                        }
                    }
                }
            }
        }
        Preconditions.warn(RemoteDataTrackManager.class.getSimpleName() + " object has already been destroyed");
    }

    public final long cloneHandle() {
        try {
            long h = this.handle;
            // A zero handle cannot be cloned, so this throws InternalFfiException instead of calling
            // native code.
            if (h == 0L) {
                throw new InternalFfiException("uniffiCloneHandle() called on NoHandle object");
            }
            UniffiRustCallStatus __callStatus = new UniffiRustCallStatus();
            // Returns a new handle from native code; the stored handle field is not modified.
            long __ret = UniffiLib.INSTANCE.uniffi_livekit_ffi_fn_clone_remotedatatrackmanager(h, __callStatus);
            CallStatusChecker.checkCallStatus(NullErrorHandler.INSTANCE, __callStatus);
            return __ret;
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    // Rethrows any throwable, checked ones included, without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // Because of erasure the cast to T is not checked at runtime, so the original throwable
        // propagates as-is. The RuntimeException return type lets callers write throw
        // sneakyThrow(...).
        throw (T) thrown;
    }
}
