package unnamed

import io.livekit.android.room.PeerTransport
import io.livekit.android.room.SignalClient
import io.livekit.android.room.RTCEngine
import kotlinx.coroutines.runBlocking
import livekit.org.webrtc.PeerConnection
import livekit.org.webrtc.SessionDescription
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class RemoteOfferHandlerTest {
    private val offer = SessionDescription(SessionDescription.Type.OFFER, "v=0")

    @Test
    fun sendsAnswerForOffer() = runBlocking {
        val room = RTCEngine(SignalClient(), PeerTransport(PeerConnection()))
        RemoteOfferHandler(room, offer, 3).invoke(this)
        val sent = room.client.sent.single().description!!
        assertEquals("answer", sent.type)
        assertEquals("v=0", sent.sdp)
        assertEquals(3, sent.id)
    }

    @Test
    fun closedRoomSendsNothingAndFailureIsLogged() = runBlocking {
        val closed = RTCEngine(SignalClient(), PeerTransport(PeerConnection())).apply { isClosed = true }
        RemoteOfferHandler(closed, offer, 0).invoke(this)
        assertTrue(closed.client.sent.isEmpty())

        // With no subscriber at all, nothing is sent and the failure must appear in the log with
        // "null" as its reason.
        val noTransport = RTCEngine(SignalClient(), null)
        RemoteOfferHandler(noTransport, offer, 0).invoke(this)
        assertTrue(noTransport.client.sent.isEmpty())
        assertTrue(ShadowLog.getLogs().any { it.msg == "Failed to process server offer, null" })

        LoggerConfig.minLevel = LogLevel.ERROR
        val rejected = RTCEngine(SignalClient(), PeerTransport(PeerConnection()))
        RemoteOfferHandler(rejected, SessionDescription(SessionDescription.Type.ANSWER, ""), 0).invoke(this)
        assertTrue(ShadowLog.getLogs().any { it.msg == "Failed to process server offer, expected an offer, got ANSWER" })
        LoggerConfig.minLevel = LogLevel.INFO
    }

    @Test
    fun signalingStateFollowsConnection() = runBlocking {
        val pc = PeerConnection().apply { setSignalingState(PeerConnection.SignalingState.HAVE_LOCAL_OFFER) }
        assertEquals(PeerConnection.SignalingState.HAVE_LOCAL_OFFER, SignalingStateLoader(RTCEngine(SignalClient(), PeerTransport(pc))).invoke(this))
        // Null is expected both when the engine has no subscriber and when the subscriber has no
        // connection.
        assertNull(SignalingStateLoader(RTCEngine(SignalClient(), null)).invoke(this))
        assertNull(SignalingStateLoader(RTCEngine(SignalClient(), PeerTransport(null))).invoke(this))
    }
}
