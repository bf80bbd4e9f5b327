/*
 * Wraps a native handle with a reference count and a one-shot destroyed flag. cloneHandle asks the
 * native library for a new handle through uniffi_livekit_ffi_fn_clone_bytestreamreader and checks
 * the call status. close and destroy release this wrapper's own reference and run the registered
 * cleaner once the count reaches zero.
 */
package io.livekit.ffi;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

import unnamed.Cleaner;
import unnamed.FfiObjectBase;
import unnamed.HandleCleanup;
import unnamed.InternalFfiException;

public final class ByteStreamReaderHandle implements FfiObjectBase, AutoCloseable {
    public final long handle;
    public final AtomicBoolean destroyed;
    public final Cleaner cleaner;
    public final AtomicLong refCount;

    public ByteStreamReaderHandle(long handle) {
        this.handle = handle;
        this.destroyed = new AtomicBoolean(false);
        this.refCount = new AtomicLong(1);

        // Registers this object with the library's cleaner, pairing it with a HandleCleanup for
        // the same handle; destroy later triggers it through clean.
        this.cleaner = UniffiLib.getCleaner().register(
                this, new HandleCleanup(handle, (byte) 0)
        );
    }

    public final long cloneHandle() {
        long handle;

        try {
            handle = this.handle;
            // A zero handle has nothing to clone, so the method fails here before any native call.
            if (handle == 0) {
                throw new InternalFfiException("uniffiCloneHandle() called on NoHandle object");
            }

            UniffiRustCallStatus status = new UniffiRustCallStatus();
            long value = UniffiLib.INSTANCE.uniffi_livekit_ffi_fn_clone_bytestreamreader(handle, status);
            CallStatusChecker.checkCallStatus(NullErrorHandler.INSTANCE, status);

            return value;
        } catch (Throwable throwable) {
            throw rethrow(throwable);
        }
    }

    @Override
    public synchronized void close() {
        this.destroy();
    }

    @Override
    public void destroy(){
        // compareAndSet lets only the first destroy decrement the count. Starting from 1, that
        // call drops the count to 0 and runs clean, and later calls do nothing.
        if (this.destroyed.compareAndSet(false, true) && this.refCount.decrementAndGet() == 0L) {
            Cleaner cleaner = this.cleaner;
            if (cleaner != null) {
                cleaner.clean();
            }
        }
    }

    /**
     * Throws any Throwable, checked ones included, without declaring it, so cloneHandle can pass
     * failures through unchanged.
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable throwable) throws T {
        throw (T) throwable;
    }
}
