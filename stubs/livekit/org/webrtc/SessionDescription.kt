/*
 * Stand-in for WebRTC's session description (native WebRTC is not available here).
 */
package livekit.org.webrtc

class SessionDescription(@JvmField val type: Type, @JvmField val description: String) {
    enum class Type { OFFER, PRANSWER, ANSWER, ROLLBACK }
}
