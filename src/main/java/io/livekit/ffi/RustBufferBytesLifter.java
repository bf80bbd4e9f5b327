/*
 * A one-argument function object that lifts a RustBuffer.ByValue through ByteArrayConverter via
 * FfiConverterUtils.lift, exposed as a reusable INSTANCE.
 */
package io.livekit.ffi;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;

public final class RustBufferBytesLifter extends Lambda implements Function1 {
    public static final RustBufferBytesLifter INSTANCE = new RustBufferBytesLifter(1);

    @Override
    public final Object invoke(Object buffer) {
        return FfiConverterUtils.lift(
                ByteArrayConverter.INSTANCE,
                (RustBuffer.ByValue) buffer
        );
    }

    public RustBufferBytesLifter(int i) {
        super(i);
    }
}
