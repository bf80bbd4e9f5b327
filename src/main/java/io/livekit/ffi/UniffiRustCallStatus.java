/*
 * Status filled in by every native call: code 0 for success, 1 for an error whose serialized
 * value is in error_buf, 2 for an unexpected failure whose message is in error_buf.
 */
package io.livekit.ffi;

import com.sun.jna.Structure;

@Structure.FieldOrder({"code", "error_buf"})
public class UniffiRustCallStatus extends Structure {
    public byte code;
    public RustBuffer.ByValue error_buf = new RustBuffer.ByValue();
}
