/*
 * Owns one native text-stream-writer handle and releases it through a cleaner registered against
 * this object at construction. A destroyed flag lets only the first close or destroy call go
 * through. That call drops the reference count and runs the cleaner when the count reaches zero.
 * cloneHandle asks the native library for an extra handle and checks the call status before
 * returning it.
 */
package io.livekit.ffi;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

import unnamed.Cleaner;
import unnamed.HandleCleanup;
import unnamed.InternalFfiException;
import unnamed.FfiObjectBase;

public final class TextStreamWriter implements FfiObjectBase, AutoCloseable {
    public final AtomicBoolean destroyed;
    public final AtomicLong refCount;
    public final long handle;
    public final Cleaner cleaner;

    public TextStreamWriter(long handle) {
        this.destroyed = new AtomicBoolean(false);
        // The count starts at one for this owner, so the first destroy brings it to zero and
        // triggers the release.
        this.refCount = new AtomicLong(1);
        this.handle = handle;
        this.cleaner = UniffiLib.getCleaner().register(this, new HandleCleanup(handle, (byte) 7));
    }

    public final long cloneHandle() {
        try {
            // A zero handle is rejected before any native call is made.
            if (this.handle == 0) {
                throw new InternalFfiException("uniffiCloneHandle() called on NoHandle object");
            }
            UniffiRustCallStatus status =
                    new UniffiRustCallStatus();
            long clonedHandle = UniffiLib.INSTANCE.uniffi_livekit_ffi_fn_clone_textstreamwriter(this.handle, status);
            // The status is checked before the cloned handle is returned, so a failed native call
            // throws and no handle comes back.
            CallStatusChecker.checkCallStatus(NullErrorHandler.INSTANCE, status);
            return clonedHandle;
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    @Override
    public final synchronized void close() {
        destroy();
    }

    @Override
    public final void destroy() {
        // Only the first caller gets past this check; later calls return without touching the
        // count.
        if (!this.destroyed.compareAndSet(false, true)) {
            return;
        }
        if (this.refCount.decrementAndGet() != 0) {
            return;
        }
        Cleaner cleaner = this.cleaner;
        if (cleaner != null) {
            cleaner.clean();
        }
    }

    // Rethrows any throwable, checked ones included, without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
