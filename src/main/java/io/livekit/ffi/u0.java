/*
 * Owns a native text stream reader handle and releases it at most once. The constructor registers
 * a cleanup action, destroy runs it when the count h reaches zero, and a() asks the native side
 * for a cloned handle.
 */
package io.livekit.ffi;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

import unnamed.Cleaner;
import unnamed.FfiObjectBase;
import unnamed.InternalFfiException;
import unnamed.HandleCleanup;

public final class u0 implements FfiObjectBase, AutoCloseable {
   /**
    * Set by the first destroy call, so later calls skip decrementing h.
    */
   public final AtomicBoolean g = new AtomicBoolean(false);
   /**
    * Starts at 1 for the owner; cleanup runs when it reaches 0.
    */
   public final AtomicLong h = new AtomicLong(1L);
   public final long e;
   public final Cleaner f;

   public u0(long e) {
      this.e = e;
      UniffiLib lib = UniffiLib.INSTANCE;
      this.f = UniffiLib.getCleaner().register(this, new HandleCleanup(e, (byte)6));
   }

   // rethrows checked exceptions without declaring them
   @SuppressWarnings("unchecked")
   private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
      throw (T)thrown;
   }

   public final long a() {
      try {
         long e = this.e;
         if (e == 0L) {
            // A zero handle means there is no native object to clone.
            throw new InternalFfiException("uniffiCloneHandle() called on NoHandle object");
         }

         UniffiRustCallStatus status = new UniffiRustCallStatus();
         long clonedHandle = UniffiLib.INSTANCE.uniffi_livekit_ffi_fn_clone_textstreamreader(e, status);
         // Checks the call status through CallStatusChecker before returning the clone.
         CallStatusChecker.checkCallStatus(NullErrorHandler.INSTANCE, status);
         return clonedHandle;
      } catch (Throwable thrown) {
         throw rethrow(thrown);
      }
   }

   @Override
   public final void destroy() {
      if (this.g.compareAndSet(false, true) && this.h.decrementAndGet() == 0L) {
         Cleaner cleanup = this.f;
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
