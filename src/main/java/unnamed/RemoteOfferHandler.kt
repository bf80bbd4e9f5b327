/*
 * Hands the offer and line index to room.z for processing, then either logs a failure or sends the
 * returned answer through room.a as an SdpBuilder request.
 */
package unnamed

import io.livekit.android.room.a
import kotlinx.coroutines.CoroutineScope
import livekit.org.webrtc.SessionDescription

class RemoteOfferHandler(
    private val room: a,
    private val offer: SessionDescription,
    private val lineIndex: Int,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // A null room.z becomes an OfferError, so it reaches the same error log.
        val result = room.z?.processOffer(offer, lineIndex) ?: OfferError("null")
        if (result is OfferError) {
            val level = LogLevel.ERROR
            // The message is built only when ERROR meets LoggerConfig.minLevel.
            if (level >= LoggerConfig.minLevel) {
                Logger.log(level, null, "Failed to process server offer, " + result.value as String?)
            }
        } else if (!room.L) {
            // Sends the answer back unless the room has been closed meanwhile.
            val client = room.a
            val answer = (result as OfferSuccess).value as SessionDescription
            val description = answer.toProto(lineIndex)
            val builder = SdpBuilder.newBuilder()
            builder.copyOnWrite()
            (builder.instance as SdpBuilder).setDescription(description)
            client.sendRequest(builder.build() as SdpBuilder)
        }
    }
}
