/*
 * Delivers a synchronous signal request from Rust to the remote-data-track delegate registered
 * under the given handle. The payload is lifted from the Rust buffer into a byte array before the
 * call. An Exception from the lift or from the delegate is caught, not rethrown. The status code
 * is then set to 2 and the exception's description goes into a newly allocated error_buf.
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

public final class uniffiCallbackInterfaceRemoteDataTrackManagerDelegate$onSignalRequest
        implements UniffiCallbackInterfaceRemoteDataTrackManagerDelegateMethod0 {
    public static final uniffiCallbackInterfaceRemoteDataTrackManagerDelegate$onSignalRequest INSTANCE =
            new uniffiCallbackInterfaceRemoteDataTrackManagerDelegate$onSignalRequest();

    private uniffiCallbackInterfaceRemoteDataTrackManagerDelegate$onSignalRequest() {
    }

    @Override
    public void callback(long handle, RustBuffer.ByValue rustBuffer, Pointer pointer,
                         UniffiRustCallStatus uniffiRustCallStatus) throws InternalFfiException {
        rustBuffer.getClass();
        pointer.getClass();
        uniffiRustCallStatus.getClass();
        RemoteDataTrackDelegate delegate =
                (RemoteDataTrackDelegate) RemoteDataTrackManagerDelegateRegistry.handleMap.get(handle);
        try {
            // The lift sits inside the try, so a malformed payload is reported through the status
            // just like a delegate failure.
            delegate.onSignalRequest((byte[]) FfiConverterUtils.lift(ByteArrayConverter.INSTANCE, rustBuffer));
        } catch (Exception e) {
            String message;
            try {
                // If describing the exception itself throws, an empty message is used, so the
                // status still gets an error buffer.
                message = ThrowableUtils.describe(e);
            } catch (Throwable unused) {
                message = "";
            }

            uniffiRustCallStatus.code = (byte) 2;
            ByteBuffer encoded = ByteBufferUtils.encode(Charsets.UTF_8.newEncoder(), CodingErrorAction.REPORT,
                    message);
            long size = encoded.limit();
            // The buffer is sized to the encoded limit, so the put below fills it exactly and
            // cannot overflow.
            RustBuffer.ByValue errorBuffer = RustBufferUtils.alloc(size);
            ByteBuffer target = errorBuffer.asByteBuffer();
            target.getClass();
            target.put(encoded);
            uniffiRustCallStatus.error_buf = errorBuffer;
        }
    }
}
