/*
 * Native callback that reports a new byte stream to the delegate registered under uniffiHandle in
 * IncomingDataStreamManagerDelegateRegistry.handleMap. It wraps readerHandle in ByteStreamReaderHandle, decodes the topic as UTF-8 and calls onByteStreamOpened. Any
 * Exception becomes status code 2, with its message placed in a new RustBuffer.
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

public final class uniffiCallbackInterfaceIncomingDataStreamManagerDelegate$onByteStreamOpened
   implements UniffiCallbackInterfaceIncomingDataStreamManagerDelegateMethod0 {
   public static final uniffiCallbackInterfaceIncomingDataStreamManagerDelegate$onByteStreamOpened INSTANCE = new uniffiCallbackInterfaceIncomingDataStreamManagerDelegate$onByteStreamOpened();

   private uniffiCallbackInterfaceIncomingDataStreamManagerDelegate$onByteStreamOpened() {
   }

   @Override
   public void callback(long uniffiHandle, long readerHandle, RustBuffer.ByValue topic, Pointer outPtr, UniffiRustCallStatus uniffiCallStatus) throws InternalFfiException {
      // The lookup sits outside the try, so a failure here propagates instead of becoming an error
      // status.
      IncomingStreamDelegate uniffiObj = (IncomingStreamDelegate)IncomingDataStreamManagerDelegateRegistry.handleMap.get(uniffiHandle);

      try {
         ByteStreamReaderHandle reader = new ByteStreamReaderHandle(readerHandle);
         String topicText;
         try {
            byte[] topicBytes = new byte[(int)topic.len];
            ByteBuffer topicBuffer = topic.asByteBuffer();
            topicBuffer.get(topicBytes);
            topicText = new String(topicBytes, Charsets.UTF_8);
         } finally {
            // Frees the topic buffer even when copying or decoding it throws.
            RustBufferUtils.free(topic);
         }

         uniffiObj.onByteStreamOpened(reader, topicText);
      } catch (Exception it) {
         String message;
         try {
            message = ThrowableUtils.describe(it);
         } catch (Throwable ignored) {
            // An empty message still lets the error status be written.
            message = "";
         }

         uniffiCallStatus.code = 2;
         ByteBuffer encoded = ByteBufferUtils.encode(Charsets.UTF_8.newEncoder(), CodingErrorAction.REPORT, message);
         // Allocated at the encoded byte length, so the message fills it exactly.
         RustBuffer.ByValue errorBuf = RustBufferUtils.alloc(encoded.limit());
         ByteBuffer rbuf = errorBuf.asByteBuffer();
         rbuf.put(encoded);
         uniffiCallStatus.error_buf = errorBuf;
      }
   }
}
