/*
 * Allocates and frees native byte buffers through the native library and checks each call's
 * status.
 */
package io.livekit.ffi;

import unnamed.ByteBufferUtils;
import unnamed.LongHolder;
import unnamed.Preconditions;

public final class RustBufferUtils {
    public static RustBuffer.ByValue alloc(long size) {
        UniffiRustCallStatus status = new UniffiRustCallStatus();
        // The call status is checked before the data pointer, so a reported native failure raises
        // first.
        RustBuffer.ByValue buf = UniffiLib.INSTANCE.ffi_livekit_ffi_rustbuffer_alloc(size, status);
        CallStatusChecker.checkCallStatus(NullErrorHandler.INSTANCE, status);
        // A buffer whose data pointer is null is treated as a failure, and the requested size is
        // included in the message.
        if (buf.data != null) {
            return buf;
        }
        Preconditions.fail(ByteBufferUtils.concat("RustBuffer.alloc() returned null data pointer (size=", LongHolder.toString(size), ")"));
        // Reached only if Preconditions.fail returns instead of throwing.
        return null;
    }

    public static void free(RustBuffer.ByValue buf) {
        UniffiRustCallStatus __status = new UniffiRustCallStatus();
        UniffiLib.INSTANCE.ffi_livekit_ffi_rustbuffer_free(buf, __status);
        CallStatusChecker.checkCallStatus(NullErrorHandler.INSTANCE, __status);
    }
}
