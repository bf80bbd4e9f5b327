/*
 * Holds a RustBuffer and, when invoked, lifts it into a byte array with ByteArrayConverter.
 */
package io.livekit.ffi;

import kotlin.coroutines.Continuation;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

public final class RustBufferBytesThunk extends Lambda implements Function0 {
    /**
     * The buffer that invoke lifts, set once by the constructor and never reassigned.
     */
    public final RustBuffer.ByValue buffer;

    public RustBufferBytesThunk(Continuation continuation, RustBuffer.ByValue byValue) {
        super(0);
        this.buffer = byValue;
    }

    @Override
    public final Object invoke() {
        byte[] lift = (byte[]) ByteArrayConverter.INSTANCE.lift(buffer);
        return lift;
    }
}
