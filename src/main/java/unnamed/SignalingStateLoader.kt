/*
 * Returns the signaling state of the connection reached from engine.subscriber, and returns null early when
 * engine.subscriber or its connection() gives null.
 */
package unnamed

import io.livekit.android.room.RTCEngine
import kotlinx.coroutines.CoroutineScope
import livekit.org.webrtc.PeerConnection

class SignalingStateLoader(private val engine: RTCEngine) : suspend (CoroutineScope) -> PeerConnection.SignalingState? {
    override suspend fun invoke(scope: CoroutineScope): PeerConnection.SignalingState? {
        val transport = engine.subscriber ?: return null
        val connection = transport.connection() ?: return null
        return connection.signalingState()
    }
}
