/*
 * A byte buffer owned by the native library: capacity, len and a data pointer, laid out as the
 * native struct. ByValue passes it by value across calls.
 */
package io.livekit.ffi;

import com.sun.jna.Pointer;
import com.sun.jna.Structure;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

@Structure.FieldOrder({"capacity", "len", "data"})
public class RustBuffer extends Structure {
    public long capacity;
    public long len;
    public Pointer data;

    public static class ByValue extends RustBuffer implements Structure.ByValue {
    }

    // A big-endian view of the len bytes at data; writes through it land in native memory.
    public final ByteBuffer asByteBuffer() {
        return data == null ? null : data.getByteBuffer(0, len).order(ByteOrder.BIG_ENDIAN);
    }

    // Stores other's fields, so a native out-parameter receives the buffer.
    public final void setValue$livekit_ffi_android_release(RustBuffer.ByValue other) {
        this.capacity = other.capacity;
        this.len = other.len;
        this.data = other.data;
    }
}
