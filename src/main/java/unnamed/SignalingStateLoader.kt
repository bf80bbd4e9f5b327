/*
 * Returns the signaling state of the connection reached from room.z, and returns null early when
 * room.z or its connection() gives null.
 */
package unnamed

import io.livekit.android.room.a
import kotlinx.coroutines.CoroutineScope
import livekit.org.webrtc.PeerConnection

class SignalingStateLoader(private val room: a) : suspend (CoroutineScope) -> PeerConnection.SignalingState? {
    override suspend fun invoke(scope: CoroutineScope): PeerConnection.SignalingState? {
        val transport = room.z ?: return null
        val connection = transport.connection() ?: return null
        return connection.signalingState() as PeerConnection.SignalingState?
    }
}
