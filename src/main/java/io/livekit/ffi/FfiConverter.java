/*
 * Moves one kind of value between Java and the native byte layout: allocationSize bounds the bytes
 * that write puts, read takes them back, and lift reads a whole RustBuffer and frees it.
 */
package io.livekit.ffi;

import java.nio.ByteBuffer;

public interface FfiConverter {
    long allocationSize(Object value);

    void write(Object value, ByteBuffer buffer);

    Object read(ByteBuffer buffer);

    default Object lift(RustBuffer.ByValue buffer) {
        return FfiConverterUtils.lift(this, buffer);
    }
}
