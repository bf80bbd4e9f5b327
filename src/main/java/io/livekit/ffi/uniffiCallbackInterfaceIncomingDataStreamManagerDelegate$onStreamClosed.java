/*
 * Native callback that tells the delegate registered in IncomingDataStreamManagerDelegateRegistry.handleMap that a stream closed, converting the
 * stream id and reason with StringConverter.readFromRustBuffer. An Exception from either conversion or from the delegate
 * becomes status code 2. Its message, or an empty one, is UTF-8 encoded into a new RustBuffer.
 */
package io.livekit.ffi;

import com.sun.jna.Pointer;

import java.nio.ByteBuffer;
import java.nio.charset.CodingErrorAction;

import unnamed.ByteBufferUtils;
import unnamed.ThrowableUtils;
import unnamed.InternalFfiException;
import unnamed.IncomingStreamDelegate;
import kotlin.text.Charsets;

public final class uniffiCallbackInterfaceIncomingDataStreamManagerDelegate$onStreamClosed
   implements UniffiCallbackInterfaceIncomingDataStreamManagerDelegateMethod2 {
   public static final uniffiCallbackInterfaceIncomingDataStreamManagerDelegate$onStreamClosed INSTANCE = new uniffiCallbackInterfaceIncomingDataStreamManagerDelegate$onStreamClosed();

   private uniffiCallbackInterfaceIncomingDataStreamManagerDelegate$onStreamClosed() {
   }

   @Override
   public void callback(long uniffiHandle, RustBuffer.ByValue streamId, RustBuffer.ByValue reason, Pointer outPtr, UniffiRustCallStatus uniffiCallStatus) throws InternalFfiException {
      // The lookup runs before the try, so its failures propagate rather than set status code 2.
      IncomingStreamDelegate uniffiObj = (IncomingStreamDelegate)IncomingDataStreamManagerDelegateRegistry.handleMap.get(uniffiHandle);

      try {
         StringConverter strings = StringConverter.INSTANCE;
         // The stream id is converted before the reason, and both before the delegate runs.
         uniffiObj.onStreamClosed(strings.readFromRustBuffer(streamId), strings.readFromRustBuffer(reason));
      } catch (Exception it) {
         String message;
         try {
            message = ThrowableUtils.describe(it);
         } catch (Throwable ignored) {
            message = "";
         }

         uniffiCallStatus.code = 2;
         ByteBuffer encoded = ByteBufferUtils.encode(Charsets.UTF_8.newEncoder(), CodingErrorAction.REPORT, message);
         RustBuffer.ByValue errorBuf = RustBufferUtils.alloc(encoded.limit());
         ByteBuffer rbuf = errorBuf.asByteBuffer();
         rbuf.put(encoded);
         uniffiCallStatus.error_buf = errorBuf;
      }
   }
}
