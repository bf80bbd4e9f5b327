/*
 * Tells the remote-data-track delegate that a track was published. The raw track handle from Rust
 * is wrapped in a PublishedRemoteDataTrack before the call. No input buffer arrives here, so
 * nothing needs freeing. An Exception from the delegate is not rethrown: status code 2 is set and
 * the exception's description, encoded with the default charset, is stored in a freshly allocated
 * error_buf.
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

public final class uniffiCallbackInterfaceRemoteDataTrackManagerDelegate$onTrackPublished
        implements UniffiCallbackInterfaceRemoteDataTrackManagerDelegateMethod1 {
    public static final uniffiCallbackInterfaceRemoteDataTrackManagerDelegate$onTrackPublished INSTANCE =
            new uniffiCallbackInterfaceRemoteDataTrackManagerDelegate$onTrackPublished();

    private uniffiCallbackInterfaceRemoteDataTrackManagerDelegate$onTrackPublished() {
    }

    @Override
    public void callback(long handle, long trackHandle, Pointer pointer,
                         UniffiRustCallStatus uniffiRustCallStatus) throws InternalFfiException {
        pointer.getClass();
        uniffiRustCallStatus.getClass();
        RemoteDataTrackDelegate delegate =
                (RemoteDataTrackDelegate) RemoteDataTrackManagerDelegateRegistry.handleMap.get(handle);
        try {
            // The wrapper is built inside the try, so a failure while constructing it is reported
            // the same way as a delegate failure.
            delegate.onTrackPublished(new PublishedRemoteDataTrack(trackHandle));
        } catch (Exception e) {
            String message;
            try {
                // The fallback to an empty string keeps the error path going even when describing
                // the exception throws.
                message = ThrowableUtils.describe(e);
            } catch (Throwable unused) {
                message = "";
            }

            uniffiRustCallStatus.code = (byte) 2;
            ByteBuffer encoded = ByteBufferUtils.encode(Charsets.UTF_8.newEncoder(), CodingErrorAction.REPORT,
                    message);
            long size = encoded.limit();
            // The allocation uses the encoded limit, so the error buffer holds exactly the message
            // bytes.
            RustBuffer.ByValue errorBuffer = RustBufferUtils.alloc(size);
            ByteBuffer target = errorBuffer.asByteBuffer();
            target.getClass();
            target.put(encoded);
            uniffiRustCallStatus.error_buf = errorBuffer;
        }
    }
}
