/*
 * Turns the error_buf of a call status with code 1 into the exception that the call throws.
 */
package io.livekit.ffi;

public interface ErrorHandler {
    Object lift(RustBuffer.ByValue errorBuf);
}
