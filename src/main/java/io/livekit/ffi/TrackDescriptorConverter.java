/*
 * Converts TrackDescriptor to and from bytes: a length-prefixed UTF-8 name followed by the kind,
 * which TrackKindConverter.allocationSize sizes and TrackKindConverter.write writes. read decodes the kind from an int tag, 1 to 8 for fixed variants
 * and 9 for a custom variant that carries its own length-prefixed string. TrackOptionsConverter uses this reader for
 * the descriptor nested in TrackOptions.
 */
package io.livekit.ffi;

import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.nio.charset.CodingErrorAction;

import unnamed.ByteBufferUtils;
import unnamed.Preconditions;
import kotlin.text.Charsets;
import unnamed.TrackDescriptor;
import unnamed.TrackKind;
import unnamed.TrackKindCustom;
import unnamed.TrackKindEighth;
import unnamed.TrackKindFifth;
import unnamed.TrackKindFirst;
import unnamed.TrackKindFourth;
import unnamed.TrackKindSecond;
import unnamed.TrackKindSeventh;
import unnamed.TrackKindSixth;
import unnamed.TrackKindThird;

public final class TrackDescriptorConverter implements FfiConverter {
   public static final TrackDescriptorConverter INSTANCE = new TrackDescriptorConverter();

   /**
    * Upper bound: a name "abc" gives 9 + 4 = 13 bytes, plus the size TrackKindConverter.allocationSize reports for the kind.
    */
   @Override
   public final long allocationSize(Object value) {
      TrackDescriptor descriptor = (TrackDescriptor)value;
      // a 4-byte length prefix plus at most 3 bytes per char
      long nameSize = descriptor.name.length() * 3L + 4L;
      return uniffi.livekit_datatrack.TrackKindConverter.allocationSize(descriptor.kind) + nameSize;
   }

   @Override
   public final void write(Object value, ByteBuffer buf) {
      TrackDescriptor descriptor = (TrackDescriptor)value;
      // Encoded under CodingErrorAction.REPORT; the length prefix written with it is the byte
      // count read uses to size its array.
      ByteBuffer encodedName = ByteBufferUtils.encode(Charsets.UTF_8.newEncoder(), CodingErrorAction.REPORT, descriptor.name);
      ByteBufferUtils.put(encodedName, buf, encodedName);
      uniffi.livekit_datatrack.TrackKindConverter.write(descriptor.kind, buf);
   }

   /**
    * Delegates to FfiConverterUtils.lift with this converter.
    */
   @Override
   public final Object lift(RustBuffer.ByValue value) {
      return FfiConverterUtils.lift(this, value);
   }

   @Override
   public final TrackDescriptor read(ByteBuffer buf) {
      byte[] nameBytes = new byte[buf.getInt()];
      buf.get(nameBytes);
      Charset utf8 = Charsets.UTF_8;
      String name = new String(nameBytes, utf8);
      TrackKind kind;
      // Kind tag follows the name; these tag values must stay in step with what TrackKindConverter.write writes.
      switch (buf.getInt()) {
         case 1:
            kind = TrackKindFirst.INSTANCE;
            break;
         case 2:
            kind = TrackKindSecond.INSTANCE;
            break;
         case 3:
            kind = TrackKindThird.INSTANCE;
            break;
         case 4:
            kind = TrackKindFourth.INSTANCE;
            break;
         case 5:
            kind = TrackKindFifth.INSTANCE;
            break;
         case 6:
            kind = TrackKindSixth.INSTANCE;
            break;
         case 7:
            kind = TrackKindSeventh.INSTANCE;
            break;
         case 8:
            kind = TrackKindEighth.INSTANCE;
            break;
         case 9: {
            // A custom kind carries a 4-byte length and that many UTF-8 bytes after the tag.
            byte[] valueBytes = new byte[buf.getInt()];
            buf.get(valueBytes);
            String customValue = new String(valueBytes, utf8);
            kind = new TrackKindCustom(customValue);
            break;
         }
         default:
            // An unknown tag calls Preconditions.fail; the method returns null if that call returns.
            Preconditions.fail("invalid enum value, something is very wrong!!");
            return null;
      }

      TrackDescriptor descriptor = new TrackDescriptor();
      descriptor.name = name;
      descriptor.kind = kind;
      return descriptor;
   }
}
