/*
 * Stand-in for the media SDK's RTC engine (the SDK and native WebRTC cannot be had here): the
 * engine RTCEngine holds its signal client, its subscriber transport and the closed flag. The
 * transport answers a remote offer by moving its connection through the signaling states; the
 * signal client keeps every request it sends.
 */
package io.livekit.android.room

import livekit.org.webrtc.PeerConnection
import livekit.org.webrtc.PeerConnection.SignalingState
import livekit.org.webrtc.SessionDescription
import unnamed.OfferError
import unnamed.OfferSuccess
import unnamed.SdpBuilder

class SignalClient {
    val sent = ArrayList<SdpBuilder>()

    fun sendRequest(request: SdpBuilder) {
        sent.add(request)
    }
}

class PeerTransport(private val peer: PeerConnection?) {
    fun connection(): PeerConnection? = peer

    /** Returns OfferSuccess with the answer, or OfferError with the reason. */
    fun processOffer(offer: SessionDescription, lineIndex: Int): Any {
        val pc = peer ?: return OfferError("no peer connection")
        if (pc.signalingState() == SignalingState.CLOSED) return OfferError("peer connection closed")
        if (offer.type != SessionDescription.Type.OFFER) return OfferError("expected an offer, got ${offer.type}")
        pc.setSignalingState(SignalingState.HAVE_REMOTE_OFFER)
        val answer = SessionDescription(SessionDescription.Type.ANSWER, offer.description)
        pc.setSignalingState(SignalingState.STABLE)
        return OfferSuccess(answer)
    }
}

class RTCEngine(@JvmField val client: SignalClient, @JvmField var subscriber: PeerTransport?) {
    @JvmField var isClosed: Boolean = false
}
