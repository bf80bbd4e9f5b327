/*
 * Converts an ErrorValue to and from a byte buffer. read expects an int tag of 1 followed by a
 * length-prefixed UTF-8 message. write puts the tag 1 and then the encoded message, and
 * allocationSize gives the space to reserve before writing.
 */
package io.livekit.ffi;

import java.nio.ByteBuffer;
import java.nio.charset.CodingErrorAction;

import unnamed.ByteBufferUtils;
import kotlin.text.Charsets;
import unnamed.ErrorValue;
import unnamed.Preconditions;

public final class ErrorConverter implements FfiConverter {
    public static final ErrorConverter INSTANCE = new ErrorConverter();

    @Override
    public final long allocationSize(Object obj) {
        ErrorValue errorValue = (ErrorValue) obj;
        // Reserves four bytes for the tag plus four for the message length. Each UTF-16 char of
        // the message takes at most three UTF-8 bytes, so "abc" reserves 8 + 9 = 17 bytes.
        long value = ((long) 4) + 4;
        String message = errorValue.message;
        int length = message.length();
        return value + ((long) 3) * ((long) length);
    }

    @Override
    public final void write(Object obj, ByteBuffer buffer) {
        ErrorValue errorValue = (ErrorValue) obj;
        buffer.putInt(1);
        String message = errorValue.message;
        ByteBuffer encoded = ByteBufferUtils.encode(Charsets.UTF_8.newEncoder(), CodingErrorAction.REPORT, message);
        ByteBufferUtils.put(encoded, buffer, encoded);
    }

    @Override
    public final Object lift(RustBuffer.ByValue byValue) {
        return FfiConverterUtils.lift(this, byValue);
    }

    @Override
    public final Object read(ByteBuffer buffer) {
        int type = buffer.getInt();
        if (type == 1) {
            int length = buffer.getInt();
            byte[] msgBytes = new byte[length];
            buffer.get(msgBytes);
            String msg = new String(msgBytes, Charsets.UTF_8);
            return new ErrorValue(msg);
        }
        // Any tag other than 1 is reported here, and no ErrorValue is built.
        Preconditions.fail("invalid error enum value, something is very wrong!!");
        return null;
    }
}
