/*
 * Exposes one shared static ERROR_CODE constant, an ObjectConverter built from the byte 2.
 */
package io.livekit.ffi;

import unnamed.ObjectConverter;

public abstract class CallStatusCodes implements FfiConverter {
    public static final ObjectConverter ERROR_CODE = new ObjectConverter((byte) 2);
}
