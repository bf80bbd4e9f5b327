/*
 * Converts FfiEnum values to and from a fixed four-byte integer in a ByteBuffer. Writing stores
 * the ordinal plus one, and reading subtracts one to get the index back.
 */
package io.livekit.ffi;

import java.nio.ByteBuffer;

import unnamed.Preconditions;
import unnamed.FfiEnum;

public final class EnumConverter implements FfiConverter {
    public static final EnumConverter INSTANCE = new EnumConverter();

    @Override
    public final long allocationSize(Object value) {
        ((FfiEnum) value).getClass();
        // Every value takes exactly four bytes, matching the single putInt in write.
        return 4L;
    }

    @Override
    public final void write(Object value, ByteBuffer byteBuffer) {
        FfiEnum entry = (FfiEnum) value;
        entry.getClass();
        // Enum values are written 1-based.
        byteBuffer.putInt(entry.ordinal() + 1);
    }

    @Override
    public final Object lift(RustBuffer.ByValue byValue) {
        return FfiConverterUtils.lift(this, byValue);
    }

    @Override
    public final Object read(ByteBuffer byteBuffer) {
        // A stored 1 gives index 0, the first constant. A stored 0 gives -1, and a value past the
        // last constant gives an index out of range.
        int i = byteBuffer.getInt() - 1;
        try {
            return FfiEnum.values()[i];
        } catch (IndexOutOfBoundsException e) {
            // Out-of-range values are logged and turned into null instead of being thrown, so
            // callers of read must handle null.
            Preconditions.error("invalid enum value, something is very wrong!!", e);
            return null;
        }
    }
}
