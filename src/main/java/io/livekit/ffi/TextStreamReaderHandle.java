/*
 * Owns a native text stream reader handle and releases it at most once. The constructor registers
 * a cleanup action, destroy runs it when refCount reaches zero, and cloneHandle() asks the native side
 * for a cloned handle.
 */
package io.livekit.ffi;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

import unnamed.Cleaner;
import unnamed.FfiObjectBase;
import unnamed.InternalFfiException;
import unnamed.HandleCleanup;

public final class TextStreamReaderHandle implements FfiObjectBase, AutoCloseable {
   /**
    * Set by the first destroy call, so later calls skip decrementing refCount.
    */
   public final AtomicBoolean destroyed = new AtomicBoolean(false);
   /**
    * Starts at 1 for the owner; cleanup runs when it reaches 0.
    */
   public final AtomicLong refCount = new AtomicLong(1L);
   public final long handle;
   public final Cleaner cleaner;

   public TextStreamReaderHandle(long handle) {
      this.handle = handle;
      this.cleaner = UniffiLib.getCleaner().register(this, new HandleCleanup(handle, (byte)6));
   }

   // rethrows checked exceptions without declaring them
   @SuppressWarnings("unchecked")
   private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
      throw (T)thrown;
   }

   public final long cloneHandle() {
      try {
         long handle = this.handle;
         if (handle == 0L) {
            // A zero handle means there is no native object to clone.
            throw new InternalFfiException("uniffiCloneHandle() called on NoHandle object");
         }

         UniffiRustCallStatus status = new UniffiRustCallStatus();
         long clonedHandle = UniffiLib.INSTANCE.uniffi_livekit_ffi_fn_clone_textstreamreader(handle, status);
         // Checks the call status through CallStatusChecker before returning the clone.
         CallStatusChecker.checkCallStatus(NullErrorHandler.INSTANCE, status);
         return clonedHandle;
      } catch (Throwable thrown) {
         throw rethrow(thrown);
      }
   }

   @Override
   public final void destroy() {
      if (this.destroyed.compareAndSet(false, true) && this.refCount.decrementAndGet() == 0L) {
         Cleaner cleanup = this.cleaner;
         if (cleanup != null) {
            cleanup.clean();
         }
      }
   }

   @Override
   public final synchronized void close() {
      this.destroy();
   }
}
