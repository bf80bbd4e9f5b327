/*
 * Native callback that looks up a delegate in LocalDataTrackManagerDelegateRegistry.handleMap and runs a LocalSignalRequestCall built from it and request. Any
 * Exception thrown by LocalSignalRequestCall.invoke becomes status code 2. The message, or an empty one if extracting it
 * fails, is UTF-8 encoded into a new RustBuffer from RustBufferUtils.alloc.
 */
package io.livekit.ffi;

import com.sun.jna.Pointer;

import java.nio.ByteBuffer;
import java.nio.charset.CodingErrorAction;

import unnamed.ByteBufferUtils;
import unnamed.ThrowableUtils;
import unnamed.InternalFfiException;
import unnamed.LocalTrackDelegate;
import kotlin.text.Charsets;

public final class uniffiCallbackInterfaceLocalDataTrackManagerDelegate$onSignalRequest
   implements UniffiCallbackInterfaceLocalDataTrackManagerDelegateMethod0 {
   public static final uniffiCallbackInterfaceLocalDataTrackManagerDelegate$onSignalRequest INSTANCE = new uniffiCallbackInterfaceLocalDataTrackManagerDelegate$onSignalRequest();

   private uniffiCallbackInterfaceLocalDataTrackManagerDelegate$onSignalRequest() {
   }

   @Override
   public void callback(long uniffiHandle, RustBuffer.ByValue request, Pointer outPtr, UniffiRustCallStatus uniffiCallStatus) throws InternalFfiException {
      // The lookup and the LocalSignalRequestCall construction run before the try, so their exceptions propagate
      // rather than set status code 2.
      LocalTrackDelegate uniffiObj = (LocalTrackDelegate)LocalDataTrackManagerDelegateRegistry.handleMap.get(uniffiHandle);
      LocalSignalRequestCall handler = new LocalSignalRequestCall(uniffiObj, request);

      try {
         handler.invoke();
      } catch (Exception it) {
         String message;
         try {
            message = ThrowableUtils.describe(it);
         } catch (Throwable ignored) {
            message = "";
         }

         uniffiCallStatus.code = 2;
         ByteBuffer encoded = ByteBufferUtils.encode(Charsets.UTF_8.newEncoder(), CodingErrorAction.REPORT, message);
         // Sized to the encoded byte length, so the message fills the buffer exactly.
         RustBuffer.ByValue errorBuf = RustBufferUtils.alloc(encoded.limit());
         ByteBuffer rbuf = errorBuf.asByteBuffer();
         rbuf.put(encoded);
         uniffiCallStatus.error_buf = errorBuf;
      }
   }
}
