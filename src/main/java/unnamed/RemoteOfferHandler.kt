/*
 * Hands the offer and line index to engine.subscriber for processing, then either logs a failure or sends the
 * returned answer through engine.client as an SdpBuilder request.
 */
package unnamed

import io.livekit.android.room.RTCEngine
import kotlinx.coroutines.CoroutineScope
import livekit.org.webrtc.SessionDescription

class RemoteOfferHandler(
    private val engine: RTCEngine,
    private val offer: SessionDescription,
    private val lineIndex: Int,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // A null engine.subscriber becomes an OfferError, so it reaches the same error log.
        val result = engine.subscriber?.processOffer(offer, lineIndex) ?: OfferError("null")
        if (result is OfferError) {
            val level = LogLevel.ERROR
            // The message is built only when ERROR meets LoggerConfig.minLevel.
            if (level >= LoggerConfig.minLevel) {
                Logger.log(level, null, "Failed to process server offer, " + result.value)
            }
        } else if (!engine.isClosed) {
            // Sends the answer back unless the engine has been closed meanwhile.
            val client = engine.client
            val answer = (result as OfferSuccess).value as SessionDescription
            val description = answer.toProto(lineIndex)
            val builder = SdpBuilder.newBuilder()
            builder.copyOnWrite()
            builder.instance.setDescription(description)
            client.sendRequest(builder.build())
        }
    }
}
