/*
 * A two-argument function object that completes a Rust future producing a RustBuffer. invoke turns
 * the handle into a long and passes it, together with the call status, to
 * ffi_livekit_ffi_rust_future_complete_rust_buffer.
 */
package io.livekit.ffi;

import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.Lambda;

public final class RustBufferFutureCompleter extends Lambda implements Function2 {
    public static final RustBufferFutureCompleter INSTANCE = new RustBufferFutureCompleter(2);

    @Override
    public final Object invoke(Object handle, Object status) {
        return UniffiLib.INSTANCE.ffi_livekit_ffi_rust_future_complete_rust_buffer(
                ((Number) handle).longValue(),
                (UniffiRustCallStatus) status
        );
    }

    public RustBufferFutureCompleter(int i) {
        super(i);
    }
}
