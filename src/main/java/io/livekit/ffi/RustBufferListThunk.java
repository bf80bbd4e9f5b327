/*
 * Holds a RustBuffer and, when invoked, lifts it into a List with ListConverter.
 */
package io.livekit.ffi;

import java.util.List;

import kotlin.coroutines.Continuation;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

public final class RustBufferListThunk extends Lambda implements Function0 {
    /**
     * The buffer that invoke lifts, set once by the constructor and never reassigned.
     */
    public final RustBuffer.ByValue buffer;

    public RustBufferListThunk(Continuation continuation, RustBuffer.ByValue byValue) {
        super(0);
        this.buffer = byValue;
    }

    @Override
    public final Object invoke() {
        List list = (List) ListConverter.INSTANCE.lift(buffer);
        return list;
    }
}
