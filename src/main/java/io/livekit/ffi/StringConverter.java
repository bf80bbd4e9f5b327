/*
 * Moves UTF-8 strings between Java and native buffers.
 */
package io.livekit.ffi;

import java.nio.ByteBuffer;
import java.nio.charset.CodingErrorAction;

import unnamed.ByteBufferUtils;
import kotlin.text.Charsets;

public final class StringConverter implements FfiConverter {
    public static final StringConverter INSTANCE = new StringConverter();

    /**
     * Copies len bytes out of the native buffer and decodes them as UTF-8. The buffer is freed in
     * the finally block, even if copying fails, so callers must not use it afterward.
     */
    public final String readFromRustBuffer(RustBuffer.ByValue buf) {
        String str;
        try {
            // The native length is narrowed to int for the Java byte array.
            byte[] bytes = new byte[(int) buf.len];
            ByteBuffer byteBuffer = buf.asByteBuffer();
            byteBuffer.get(bytes);
            str = new String(bytes, Charsets.UTF_8);
        } finally {
            RustBufferUtils.free(buf);
        }
        return str;
    }

    public final void writeString(String str, ByteBuffer buf) {
        // Encoding uses REPORT, so malformed input raises an error instead of being replaced.
        ByteBuffer encoded = ByteBufferUtils.encode(Charsets.UTF_8.newEncoder(), CodingErrorAction.REPORT, str);
        ByteBufferUtils.put(encoded, buf, encoded);
    }

    @Override
    public final Object read(ByteBuffer buffer) {
        // Reads a 4-byte length prefix, then exactly that many bytes as UTF-8.
        int len = buffer.getInt();
        byte[] bytes = new byte[len];
        buffer.get(bytes);
        return new String(bytes, Charsets.UTF_8);
    }

    @Override
    public final long allocationSize(Object value) {
        return 4L + 3L * ((String) value).length();
    }

    @Override
    public final void write(Object value, ByteBuffer buffer) {
        writeString((String) value, buffer);
    }
}
