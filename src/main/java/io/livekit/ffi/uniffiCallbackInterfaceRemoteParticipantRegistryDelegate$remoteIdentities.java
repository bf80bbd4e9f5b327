/*
 * Returns the remote identities of the participant delegate registered under the handle. There is
 * no input argument to decode. The list is lowered through ListConverter, and the result
 * is written into the rustBuffer that Rust passed in, which acts as the out-parameter. A null
 * list, or any Exception from the delegate or the converter, leads instead to status code 2 and
 * the exception's description in a new error_buf.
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

public final class uniffiCallbackInterfaceRemoteParticipantRegistryDelegate$remoteIdentities
        implements UniffiCallbackInterfaceRemoteParticipantRegistryDelegateMethod2 {
    public static final uniffiCallbackInterfaceRemoteParticipantRegistryDelegate$remoteIdentities INSTANCE =
            new uniffiCallbackInterfaceRemoteParticipantRegistryDelegate$remoteIdentities();

    private uniffiCallbackInterfaceRemoteParticipantRegistryDelegate$remoteIdentities() {
    }

    @Override
    public void callback(long handle, RustBuffer rustBuffer,
                         UniffiRustCallStatus uniffiRustCallStatus) throws InternalFfiException {
        rustBuffer.getClass();
        uniffiRustCallStatus.getClass();
        RemoteParticipantDelegate delegate =
                (RemoteParticipantDelegate) RemoteParticipantRegistryDelegateRegistry.handleMap.get(handle);
        try {
            List identities = delegate.remoteIdentities();
            // The null check comes before lowering, so a null result is reported through the
            // status and never reaches the converter.
            identities.getClass();
            // rustBuffer is set only after lowering has finished, so a failure partway leaves it
            // as Rust passed it.
            rustBuffer.setValue$livekit_ffi_android_release(
                    FfiConverterUtils.lower(ListConverter.INSTANCE, identities));
        } catch (Exception e) {
            String message;
            try {
                // If describing the exception throws, an empty message is used so that error_buf
                // is still filled.
                message = ThrowableUtils.describe(e);
            } catch (Throwable unused) {
                message = "";
            }

            uniffiRustCallStatus.code = (byte) 2;
            ByteBuffer encoded = ByteBufferUtils.encode(Charsets.UTF_8.newEncoder(), CodingErrorAction.REPORT,
                    message);
            long size = encoded.limit();
            // The buffer is allocated to the encoded length, so put copies the whole message
            // without overflowing.
            RustBuffer.ByValue errorBuffer = RustBufferUtils.alloc(size);
            ByteBuffer target = errorBuffer.asByteBuffer();
            target.getClass();
            target.put(encoded);
            uniffiRustCallStatus.error_buf = errorBuffer;
        }
    }
}
