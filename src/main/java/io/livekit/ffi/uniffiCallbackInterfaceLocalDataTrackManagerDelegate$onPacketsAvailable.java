/*
 * Native callback that looks up a delegate in y.a and runs an a1 built from it and packetsReq. Any
 * Exception thrown by a1.b becomes status code 2. The message, or an empty one if extracting it
 * fails, is UTF-8 encoded into a new RustBuffer from r0.a.
 */
package io.livekit.ffi;

import com.sun.jna.Pointer;

import java.nio.ByteBuffer;
import java.nio.charset.CodingErrorAction;

import unnamed.BufferUtils;
import unnamed.ExceptionUtils;
import unnamed.FfiInternalException;
import unnamed.LocalTrackDelegate;
import unnamed.TextCharsets;

public final class uniffiCallbackInterfaceLocalDataTrackManagerDelegate$onPacketsAvailable
   implements UniffiCallbackInterfaceLocalDataTrackManagerDelegateMethod1 {
   public static final uniffiCallbackInterfaceLocalDataTrackManagerDelegate$onPacketsAvailable INSTANCE = new uniffiCallbackInterfaceLocalDataTrackManagerDelegate$onPacketsAvailable();

   private uniffiCallbackInterfaceLocalDataTrackManagerDelegate$onPacketsAvailable() {
   }

   @Override
   public void callback(long uniffiHandle, RustBuffer.ByValue packetsReq, Pointer outPtr, UniffiRustCallStatus uniffiCallStatus) throws FfiInternalException {
      // The lookup and the a1 construction run before the try, so their exceptions propagate
      // rather than set status code 2.
      LocalTrackDelegate uniffiObj = (LocalTrackDelegate)y.a.get(uniffiHandle);
      a1 handler = new a1(uniffiObj, packetsReq);

      try {
         handler.b();
      } catch (Exception it) {
         String message;
         try {
            message = ExceptionUtils.errorMessage(it);
         } catch (Throwable ignored) {
            message = "";
         }

         uniffiCallStatus.code = 2;
         ByteBuffer encoded = BufferUtils.encode(TextCharsets.UTF8.newEncoder(), CodingErrorAction.REPORT, message);
         // Sized to the encoded byte length, so the message fills the buffer exactly.
         RustBuffer.ByValue errorBuf = r0.a(encoded.limit());
         ByteBuffer rbuf = errorBuf.asByteBuffer();
         rbuf.put(encoded);
         uniffiCallStatus.error_buf = errorBuf;
      }
   }
}
