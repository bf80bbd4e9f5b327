/*
 * Answers a Rust query for an int value from the participant delegate registered under the handle.
 * The string argument is copied out of the incoming buffer using the default charset. That buffer
 * is freed on both the success and failure paths. The string is then passed to
 * remoteClientProtocol. The returned int goes back through intByReference, because the callback
 * itself returns void. An Exception from decoding or from the delegate skips that write and sets
 * status code 2, with the exception's description encoded into a new error_buf.
 */
package io.livekit.ffi;

import com.sun.jna.ptr.IntByReference;

import java.nio.ByteBuffer;
import java.nio.charset.CodingErrorAction;

import unnamed.ByteBufferUtils;
import unnamed.InternalFfiException;
import unnamed.RemoteParticipantDelegate;
import kotlin.text.Charsets;
import unnamed.ThrowableUtils;

public final class uniffiCallbackInterfaceRemoteParticipantRegistryDelegate$remoteClientProtocol
        implements UniffiCallbackInterfaceRemoteParticipantRegistryDelegateMethod0 {
    public static final uniffiCallbackInterfaceRemoteParticipantRegistryDelegate$remoteClientProtocol INSTANCE =
            new uniffiCallbackInterfaceRemoteParticipantRegistryDelegate$remoteClientProtocol();

    private uniffiCallbackInterfaceRemoteParticipantRegistryDelegate$remoteClientProtocol() {
    }

    @Override
    public void callback(long handle, RustBuffer.ByValue rustBuffer,
                         IntByReference intByReference,
                         UniffiRustCallStatus uniffiRustCallStatus) throws InternalFfiException {
        rustBuffer.getClass();
        intByReference.getClass();
        uniffiRustCallStatus.getClass();
        RemoteParticipantDelegate delegate =
                (RemoteParticipantDelegate) RemoteParticipantRegistryDelegateRegistry.handleMap.get(handle);
        Exception error;
        try {
            String str;
            try {
                // The array matches rustBuffer.len exactly. For example, a 3-byte payload gives a
                // 3-slot array that get fills completely.
                byte[] bytes = new byte[(int) rustBuffer.len];
                ByteBuffer source = rustBuffer.asByteBuffer();
                source.getClass();
                source.get(bytes);
                str = new String(bytes, Charsets.UTF_8);
            } catch (Throwable th) {
                // The buffer is freed even when decoding fails.
                RustBufferUtils.free(rustBuffer);
                // Rethrowing after the free lets an Exception reach the error tail. The native
                // buffer is released either way.
                throw th;
            }
            RustBufferUtils.free(rustBuffer);
            // The reference is set only if the delegate returns normally, so on failure Rust gets
            // the error status and no value.
            intByReference.setValue(delegate.remoteClientProtocol(str));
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

        // The status is marked as failed, and then error_buf is sized to the encoded message and
        // filled with it.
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
