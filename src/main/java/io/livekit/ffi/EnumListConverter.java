/*
 * Converts a list of TrackKind values to and from a flat byte buffer. The layout is a 4-byte
 * element count followed by one 4-byte int per element, holding its ordinal plus one.
 * allocationSize predicts exactly that size, write emits it, and read reverses it. lift hands a
 * RustBuffer to the shared lifting helper, which uses this converter.
 */
package io.livekit.ffi;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

import unnamed.CollectionUtils;
import unnamed.LongHolder;
import unnamed.Preconditions;
import unnamed.SizeUtils;
import unnamed.TrackKind;

public final class EnumListConverter implements FfiConverter {
    public static final EnumListConverter INSTANCE = new EnumListConverter();

    @Override
    public final long allocationSize(Object value) {
        // Each element costs a fixed 4 bytes, so only the element count matters. Example: three
        // kinds give 3 * 4 + 4 = 16 bytes.
        List<TrackKind> vec = (List<TrackKind>) value;
        Iterable<TrackKind> iterable = (Iterable<TrackKind>) vec;
        // The collection size is only a capacity hint; 10 is used when the iterable reports no
        // size.
        ArrayList<LongHolder> sizes = new ArrayList<>(CollectionUtils.sizeOrDefault(iterable, 10));
        for (TrackKind item : iterable) {
            sizes.add(new LongHolder(4L));
        }

        long sizeList = 4L;
        long sizeItems = SizeUtils.sum(sizes);
        return sizeItems + sizeList;
    }

    @Override
    public final void write(Object value, ByteBuffer buffer) {
        List<TrackKind> vec = (List<TrackKind>) value;

        buffer.putInt(vec.size());
        for (TrackKind item : vec) {
            // Values are one-based, so the first enum constant is written as 1 and 0 never
            // appears.
            buffer.putInt(item.ordinal() + 1);
        }
    }

    @Override
    public final Object lift(RustBuffer.ByValue rbuf) {
        return FfiConverterUtils.lift(this, rbuf);
    }

    @Override
    public final Object read(ByteBuffer buffer) {
        int size = buffer.getInt();
        List<TrackKind> list = new ArrayList<>(size);
        for (int i = 0; i < size; i++) {
            TrackKind arg0;
            try {
                // Subtracting 1 maps the wire value back to an ordinal. Zero or out-of-range
                // values raise an index exception, which is caught below.
                arg0 = TrackKind.values()[buffer.getInt() - 1];
            } catch (IndexOutOfBoundsException e) {
                Preconditions.error("invalid enum value, something is very wrong!!", e);
                // If Preconditions.error returns, the entire list becomes null rather than a
                // partial list.
                return null;
            }
            list.add(arg0);
        }
        return list;
    }
}
