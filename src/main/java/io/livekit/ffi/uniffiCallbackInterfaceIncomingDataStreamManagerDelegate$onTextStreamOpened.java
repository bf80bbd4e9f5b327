/*
 * Native callback for a new text stream. It looks up the delegate in IncomingDataStreamManagerDelegateRegistry.handleMap, wraps readerHandle in
 * TextStreamReaderHandle, copies the topic out as UTF-8 and calls onTextStreamOpened. Any Exception is reported back
 * as status code 2, with the message UTF-8 encoded into a RustBuffer from RustBufferUtils.alloc.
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

public final class uniffiCallbackInterfaceIncomingDataStreamManagerDelegate$onTextStreamOpened
   implements UniffiCallbackInterfaceIncomingDataStreamManagerDelegateMethod1 {
   public static final uniffiCallbackInterfaceIncomingDataStreamManagerDelegate$onTextStreamOpened INSTANCE = new uniffiCallbackInterfaceIncomingDataStreamManagerDelegate$onTextStreamOpened();

   private uniffiCallbackInterfaceIncomingDataStreamManagerDelegate$onTextStreamOpened() {
   }

   @Override
   public void callback(long uniffiHandle, long readerHandle, RustBuffer.ByValue topic, Pointer outPtr, UniffiRustCallStatus uniffiCallStatus) throws InternalFfiException {
      // Outside the try, so a failed lookup propagates rather than setting status code 2.
      IncomingStreamDelegate uniffiObj = (IncomingStreamDelegate)IncomingDataStreamManagerDelegateRegistry.handleMap.get(uniffiHandle);

      try {
         // The TextStreamReaderHandle registers its own cleanup on construction, so the handle is tied to it before
         // the topic is decoded.
         TextStreamReaderHandle reader = new TextStreamReaderHandle(readerHandle);
         String topicText;
         try {
            byte[] topicBytes = new byte[(int)topic.len];
            ByteBuffer topicBuffer = topic.asByteBuffer();
            topicBuffer.get(topicBytes);
            topicText = new String(topicBytes, Charsets.UTF_8);
         } finally {
            // Releases the topic buffer even if copying or decoding throws.
            RustBufferUtils.free(topic);
         }

         uniffiObj.onTextStreamOpened(reader, topicText);
      } catch (Exception it) {
         String message;
         try {
            message = ThrowableUtils.describe(it);
         } catch (Throwable ignored) {
            // Falls back to an empty message if extracting one itself throws.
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
