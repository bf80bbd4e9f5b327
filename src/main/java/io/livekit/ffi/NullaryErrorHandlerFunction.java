/*
 * Function object that completes a native future and returns its result buffer. The first argument
 * is the future handle, and the second is the status that the native call fills in.
 */
package io.livekit.ffi;

import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.Lambda;

public final class NullaryErrorHandlerFunction extends Lambda implements Function2 {
    /**
     * Arity 2 matches the two parameters of invoke.
     */
    public static final NullaryErrorHandlerFunction INSTANCE = new NullaryErrorHandlerFunction(2);

    @Override
    public final Object invoke(Object handle, Object out) {
        // The handle arrives boxed, so any Number is accepted and read as a long.
        long futureHandle = ((Number) handle).longValue();
        UniffiRustCallStatus status = (UniffiRustCallStatus) out;
        return UniffiLib.INSTANCE.ffi_livekit_ffi_rust_future_complete_rust_buffer(futureHandle, status);
    }

    public NullaryErrorHandlerFunction(int arity) {
        super(arity);
    }
}
