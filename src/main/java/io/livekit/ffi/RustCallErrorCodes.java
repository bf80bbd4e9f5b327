/*
 * Holds a single static ERROR_CODE ObjectConverter, built from the byte 2, that every subclass
 * sees.
 */
package io.livekit.ffi;

import unnamed.ObjectConverter;

public abstract class RustCallErrorCodes implements FfiConverter {
    public static final ObjectConverter ERROR_CODE = new ObjectConverter((byte) 2);
}
