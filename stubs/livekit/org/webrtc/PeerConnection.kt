/*
 * Stand-in for WebRTC's peer connection: only its signaling state, moved by the offer/answer
 * exchange in the engine stand-in.
 */
package livekit.org.webrtc

class PeerConnection {
    enum class SignalingState {
        STABLE, HAVE_LOCAL_OFFER, HAVE_LOCAL_PRANSWER, HAVE_REMOTE_OFFER, HAVE_REMOTE_PRANSWER, CLOSED
    }

    private var state = SignalingState.STABLE

    fun signalingState(): SignalingState = state

    fun setSignalingState(next: SignalingState) {
        state = next
    }
}
