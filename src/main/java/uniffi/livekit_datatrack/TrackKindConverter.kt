/*
 * Sizes and writes a TrackKind: an int tag, 1 to 8 for the fixed kinds and 9 for a custom kind
 * followed by its length-prefixed UTF-8 value, the layout io.livekit.ffi.TrackDescriptorConverter reads.
 */
package uniffi.livekit_datatrack

import io.livekit.ffi.StringConverter
import java.nio.ByteBuffer
import unnamed.TrackKind
import unnamed.TrackKindCustom

object TrackKindConverter {
    @JvmStatic
    fun allocationSize(kind: TrackKind): Long = if (kind is TrackKindCustom) 8L + 3L * kind.value.length else 4L

    @JvmStatic
    fun write(kind: TrackKind, buffer: ByteBuffer) {
        buffer.putInt(kind.ordinal() + 1)
        if (kind is TrackKindCustom) StringConverter.INSTANCE.writeString(kind.value, buffer)
    }
}
