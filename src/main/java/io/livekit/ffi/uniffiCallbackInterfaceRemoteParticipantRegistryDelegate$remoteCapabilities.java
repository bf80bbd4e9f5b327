/*
 * Answers a synchronous Rust query for capabilities from the participant delegate registered under
 * the handle. The string argument is decoded from the incoming buffer, and that buffer is freed
 * whether or not decoding succeeds. The string then goes to the delegate. The returned list is
 * lowered through ListConverter and written into outBuffer, which carries the result
 * back. On any Exception, status code 2 is set and error_buf gets the exception's description, and
 * outBuffer is not written.
 */
package io.livekit.ffi;

import java.nio.ByteBuffer;
import java.nio.charset.CodingErrorAction;
import java.util.List;

import unnamed.ByteBufferUtils;
import unnamed.InternalFfiException;
import unnamed.RemoteParticipantDelegate;
import kotlin.text.Charsets;
import unnamed.ThrowableUtils;

public final class uniffiCallbackInterfaceRemoteParticipantRegistryDelegate$remoteCapabilities
        implements UniffiCallbackInterfaceRemoteParticipantRegistryDelegateMethod1 {
    public static final uniffiCallbackInterfaceRemoteParticipantRegistryDelegate$remoteCapabilities INSTANCE =
            new uniffiCallbackInterfaceRemoteParticipantRegistryDelegate$remoteCapabilities();

    private uniffiCallbackInterfaceRemoteParticipantRegistryDelegate$remoteCapabilities() {
    }

    @Override
    public void callback(long handle, RustBuffer.ByValue rustBuffer, RustBuffer outBuffer,
                         UniffiRustCallStatus uniffiRustCallStatus) throws InternalFfiException {
        rustBuffer.getClass();
        outBuffer.getClass();
        uniffiRustCallStatus.getClass();
        RemoteParticipantDelegate delegate =
                (RemoteParticipantDelegate) RemoteParticipantRegistryDelegateRegistry.handleMap.get(handle);
        Exception error;
        try {
            String str;
            try {
                // The copy takes exactly rustBuffer.len bytes. A zero-length buffer decodes to an
                // empty string, which is still passed to the delegate.
                byte[] bytes = new byte[(int) rustBuffer.len];
                ByteBuffer source = rustBuffer.asByteBuffer();
                source.getClass();
                source.get(bytes);
                str = new String(bytes, Charsets.UTF_8);
            } catch (Throwable th) {
                // The buffer is freed even when decoding fails.
                RustBufferUtils.free(rustBuffer);
                throw th;
            }
            // The incoming buffer is freed here, so from now on only str may be used and
            // rustBuffer must not be read again.
            RustBufferUtils.free(rustBuffer);
            List capabilities = delegate.remoteCapabilities(str);
            // A null list throws NullPointerException here, and the catch below turns it into an
            // error status.
            capabilities.getClass();
            // outBuffer is written only after lowering succeeds, so a converter failure leaves it
            // as Rust passed it.
            outBuffer.setValue$livekit_ffi_android_release(
                    FfiConverterUtils.lower(ListConverter.INSTANCE, capabilities));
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

        // If describing the exception throws, the message falls back to an empty string, so this
        // path still builds an error buffer.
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
