/*
 * Converts TrackOptions between Java objects and a flat byte layout. The layout is name, label, an
 * enabled byte, an optional descriptor and an optional logger config, and each optional field is
 * preceded by a presence byte. allocationSize gives an upper bound on the encoded size, write writes the layout
 * into a buffer, and read parses it back in the same order. lift passes a RustBuffer and this
 * converter to FfiConverterUtils.lift. write and read must change together, because a field moved in one shifts every
 * later field in the other.
 */
package io.livekit.ffi;

import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.nio.charset.CodingErrorAction;

import unnamed.ByteBufferUtils;
import unnamed.Preconditions;
import unnamed.LoggerConfig;
import unnamed.LoggerConfigCustom;
import unnamed.LoggerConfigEighth;
import unnamed.LoggerConfigFifth;
import unnamed.LoggerConfigFirst;
import unnamed.LoggerConfigFourth;
import unnamed.LoggerConfigSecond;
import unnamed.LoggerConfigSeventh;
import unnamed.LoggerConfigSixth;
import unnamed.LoggerConfigThird;
import kotlin.text.Charsets;
import unnamed.TrackDescriptor;
import unnamed.TrackOptions;

public final class TrackOptionsConverter implements FfiConverter {
   /**
    * Shared stateless instance; other code reaches this converter through TrackOptionsConverter.INSTANCE.
    */
   public static final TrackOptionsConverter INSTANCE = new TrackOptionsConverter();

   /**
    * Returns an upper bound, not the exact size, because each char is counted at 3 bytes. For name
    * "ab", label "x", no descriptor and no logger config the total is 7 + 10 + 1 + 1 + 1 = 20,
    * while the ASCII text needs only 14 bytes.
    */
   @Override
   public final long allocationSize(Object value) {
      TrackOptions options = (TrackOptions)value;
      // a string takes a 4-byte length prefix plus at most 3 bytes per char
      long nameSize = options.name.length() * 3L;
      // Payload for a logger variant that carries no data: just its 4-byte int tag.
      long variantSize = 4L;
      long size = options.label.length() * 3L + 4L + (nameSize + 4L);
      // One presence byte, which stays the whole cost when loggerConfig is null.
      long loggerConfigSize = 1L;
      // one byte for the enabled flag
      size += 1L;
      TrackDescriptor descriptor = options.descriptor;
      long descriptorSize;
      if (descriptor == null) {
         // A null descriptor costs only its presence byte.
         descriptorSize = 1L;
      } else {
         long descriptorNameSize = descriptor.name.length() * 3L + 4L;
         // Presence byte plus the length-prefixed name plus whatever TrackKindConverter.allocationSize reports for the kind.
         descriptorSize = uniffi.livekit_datatrack.TrackKindConverter.allocationSize(descriptor.kind) + descriptorNameSize + 1L;
      }

      size += descriptorSize;
      LoggerConfig loggerConfig = options.loggerConfig;
      if (loggerConfig != null) {
         if (!(loggerConfig instanceof LoggerConfigFirst) && !(loggerConfig instanceof LoggerConfigSecond)
               && !(loggerConfig instanceof LoggerConfigThird) && !(loggerConfig instanceof LoggerConfigFourth)
               && !(loggerConfig instanceof LoggerConfigFifth) && !(loggerConfig instanceof LoggerConfigSixth)
               && !(loggerConfig instanceof LoggerConfigSeventh) && !(loggerConfig instanceof LoggerConfigEighth)) {
            // Custom is the only variant with data: a 4-byte tag, a 4-byte length prefix and up to
            // 3 bytes per char. So "abc" gives 9 + 8 = 17 bytes, and 18 with the presence byte.
            if (loggerConfig instanceof LoggerConfigCustom) {
               variantSize = ((LoggerConfigCustom)loggerConfig).value.length() * 3L + 8L;
            } else {
               // Any other subtype reaches Preconditions.unreachable; if that call returns, the variant
               // adds nothing to the size.
               Preconditions.unreachable();
               variantSize = 0L;
            }
         }

         loggerConfigSize = 1L + variantSize;
      }

      return size + loggerConfigSize;
   }

   /**
    * Writes fields in the exact order read expects, so buf needs at least allocationSize(value) bytes remaining
    * or the ByteBuffer puts overflow.
    */
   @Override
   public final void write(Object value, ByteBuffer buf) {
      TrackOptions options = (TrackOptions)value;
      StringConverter strings = StringConverter.INSTANCE;
      // Name goes before label, since read takes the first string as name.
      strings.writeString(options.name, buf);
      strings.writeString(options.label, buf);
      buf.put((byte)(options.enabled ? 1 : 0));
      TrackDescriptor descriptor = options.descriptor;
      if (descriptor == null) {
         buf.put((byte)0);
      } else {
         buf.put((byte)1);
         // The descriptor name is encoded under CodingErrorAction.REPORT instead of a replacing
         // action.
         ByteBuffer encodedName = ByteBufferUtils.encode(Charsets.UTF_8.newEncoder(), CodingErrorAction.REPORT, descriptor.name);
         // Writes the encoded bytes with a length prefix, the layout TrackDescriptorConverter.read parses for the name.
         ByteBufferUtils.put(encodedName, buf, encodedName);
         // Kind follows the name, matching TrackDescriptorConverter.write, so read can hand this whole part to
         // TrackDescriptorConverter.INSTANCE.read.
         uniffi.livekit_datatrack.TrackKindConverter.write(descriptor.kind, buf);
      }

      LoggerConfig loggerConfig = options.loggerConfig;
      if (loggerConfig == null) {
         buf.put((byte)0);
         return;
      }

      // Presence byte, then an int tag: 1 to 8 for the data-less variants, or 9 for custom.
      buf.put((byte)1);
      if (loggerConfig instanceof LoggerConfigFirst) {
         buf.putInt(1);
      } else if (loggerConfig instanceof LoggerConfigSecond) {
         buf.putInt(2);
      } else if (loggerConfig instanceof LoggerConfigThird) {
         buf.putInt(3);
      } else if (loggerConfig instanceof LoggerConfigFourth) {
         buf.putInt(4);
      } else if (loggerConfig instanceof LoggerConfigFifth) {
         buf.putInt(5);
      } else if (loggerConfig instanceof LoggerConfigSixth) {
         buf.putInt(6);
      } else if (loggerConfig instanceof LoggerConfigSeventh) {
         buf.putInt(7);
      } else if (loggerConfig instanceof LoggerConfigEighth) {
         buf.putInt(8);
      } else if (loggerConfig instanceof LoggerConfigCustom) {
         buf.putInt(9);
         // Only the custom variant appends a length-prefixed UTF-8 string after its tag.
         ByteBuffer encodedValue = ByteBufferUtils.encode(Charsets.UTF_8.newEncoder(), CodingErrorAction.REPORT,
               ((LoggerConfigCustom)loggerConfig).value);
         ByteBufferUtils.put(encodedValue, buf, encodedValue);
      } else {
         Preconditions.unreachable();
      }
   }

   /**
    * Hands the RustBuffer and this converter to FfiConverterUtils.lift.
    */
   @Override
   public final Object lift(RustBuffer.ByValue value) {
      return FfiConverterUtils.lift(this, value);
   }

   /**
    * Reads in the same order write writes. Each string is a 4-byte length followed by that many UTF-8
    * bytes, so a length of 0 yields an empty string.
    */
   @Override
   public final Object read(ByteBuffer buf) {
      byte[] nameBytes = new byte[buf.getInt()];
      buf.get(nameBytes);
      Charset utf8 = Charsets.UTF_8;
      String name = new String(nameBytes, utf8);
      byte[] labelBytes = new byte[buf.getInt()];
      buf.get(labelBytes);
      String label = new String(labelBytes, utf8);
      // Any nonzero byte counts as true, not only 1.
      boolean enabled = buf.get() != 0;
      byte hasDescriptor = buf.get();
      LoggerConfig loggerConfig = null;
      // Any nonzero presence byte means a descriptor follows, parsed by TrackDescriptorConverter.INSTANCE.read in the
      // name-then-kind order write writes.
      TrackDescriptor descriptor = hasDescriptor == 0 ? null : TrackDescriptorConverter.INSTANCE.read(buf);
      if (buf.get() != 0) {
         // The tag maps to the same variants write writes for values 1 to 9.
         switch (buf.getInt()) {
            case 1:
               loggerConfig = LoggerConfigFirst.INSTANCE;
               break;
            case 2:
               loggerConfig = LoggerConfigSecond.INSTANCE;
               break;
            case 3:
               loggerConfig = LoggerConfigThird.INSTANCE;
               break;
            case 4:
               loggerConfig = LoggerConfigFourth.INSTANCE;
               break;
            case 5:
               loggerConfig = LoggerConfigFifth.INSTANCE;
               break;
            case 6:
               loggerConfig = LoggerConfigSixth.INSTANCE;
               break;
            case 7:
               loggerConfig = LoggerConfigSeventh.INSTANCE;
               break;
            case 8:
               loggerConfig = LoggerConfigEighth.INSTANCE;
               break;
            case 9: {
               byte[] valueBytes = new byte[buf.getInt()];
               buf.get(valueBytes);
               String customValue = new String(valueBytes, utf8);
               loggerConfig = new LoggerConfigCustom(customValue);
               break;
            }
            default:
               // An unknown tag calls Preconditions.fail, and the method returns null if that call
               // returns.
               Preconditions.fail("invalid enum value, something is very wrong!!");
               return null;
         }
      }

      // Fields are assigned only after every read has succeeded, so a parse that throws never
      // leaves a half-filled object.
      TrackOptions options = new TrackOptions();
      options.name = name;
      options.label = label;
      options.enabled = enabled;
      options.descriptor = descriptor;
      options.loggerConfig = loggerConfig;
      return options;
   }
}
