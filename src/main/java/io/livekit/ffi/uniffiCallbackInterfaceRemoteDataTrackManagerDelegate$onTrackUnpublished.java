/*
 * Decodes a string from the Rust buffer and passes it to the remote-data-track delegate's
 * onTrackUnpublished. The buffer is copied into a byte array of its stated length and turned into
 * text as UTF-8. It is then freed on both the success path and the failure path,
 * before the delegate ever runs. Any Exception, from decoding or from the delegate, goes to the
 * shared tail, which sets status code 2 and stores the described message in error_buf.
 */
package io.livekit.ffi;

import com.sun.jna.Pointer;

import java.nio.ByteBuffer;
import java.nio.charset.CodingErrorAction;

import unnamed.ByteBufferUtils;
import unnamed.InternalFfiException;
import unnamed.RemoteDataTrackDelegate;
import kotlin.text.Charsets;
import unnamed.ThrowableUtils;

public final class uniffiCallbackInterfaceRemoteDataTrackManagerDelegate$onTrackUnpublished
        implements UniffiCallbackInterfaceRemoteDataTrackManagerDelegateMethod2 {
    public static final uniffiCallbackInterfaceRemoteDataTrackManagerDelegate$onTrackUnpublished INSTANCE =
            new uniffiCallbackInterfaceRemoteDataTrackManagerDelegate$onTrackUnpublished();

    private uniffiCallbackInterfaceRemoteDataTrackManagerDelegate$onTrackUnpublished() {
    }

    @Override
    public void callback(long handle, RustBuffer.ByValue rustBuffer, Pointer pointer,
                         UniffiRustCallStatus uniffiRustCallStatus) throws InternalFfiException {
        rustBuffer.getClass();
        pointer.getClass();
        uniffiRustCallStatus.getClass();
        RemoteDataTrackDelegate delegate =
                (RemoteDataTrackDelegate) RemoteDataTrackManagerDelegateRegistry.handleMap.get(handle);
        Exception error;
        try {
            String str;
            try {
                // len is narrowed to int, and the array has exactly that many bytes. For a 5-byte
                // payload, get fills all 5 slots, and a zero-length buffer yields an empty string.
                byte[] bytes = new byte[(int) rustBuffer.len];
                ByteBuffer source = rustBuffer.asByteBuffer();
                source.getClass();
                source.get(bytes);
                str = new String(bytes, Charsets.UTF_8);
            } catch (Throwable th) {
                // The buffer is freed even when decoding fails.
                RustBufferUtils.free(rustBuffer);
                // Rethrowing after the free sends an Exception on to the outer catch and its error
                // status; an Error passes through unreported.
                throw th;
            }
            // Freeing before the delegate call means the delegate only sees the decoded String,
            // never the native memory.
            RustBufferUtils.free(rustBuffer);
            delegate.onTrackUnpublished(str);
            // Returning here skips the error tail, which runs only after an Exception has been
            // caught.
            return;
        } catch (Exception e) {
            error = e;
        }

        String message;
        try {
            message = ThrowableUtils.describe(error);
        } catch (Throwable unused) {
            message = "";
        }

        // The status is marked as failed before error_buf is filled, and the message falls back to
        // empty if describing the exception throws.
        uniffiRustCallStatus.code = (byte) 2;
        ByteBuffer encoded = ByteBufferUtils.encode(Charsets.UTF_8.newEncoder(), CodingErrorAction.REPORT,
                message);
        long size = encoded.limit();
        RustBuffer.ByValue errorBuffer = RustBufferUtils.alloc(size);
        ByteBuffer target = errorBuffer.asByteBuffer();
        target.getClass();
        target.put(encoded);
        uniffiRustCallStatus.error_buf = errorBuffer;
    }
}
