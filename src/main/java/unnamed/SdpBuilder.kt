/*
 * Signal request that carries one session description to the server. newBuilder gives a builder
 * whose copyOnWrite detaches instance before it is changed and whose build returns it. toProto
 * turns a WebRTC description into the request's description, with its line index as id.
 */
package unnamed

import livekit.org.webrtc.SessionDescription

class SdpDescription(val type: String, val sdp: String, val id: Int)

class SdpBuilder private constructor(description: SdpDescription?) {
    var description: SdpDescription? = description
        private set

    fun setDescription(value: SdpDescription) {
        description = value
    }

    class Builder internal constructor() {
        var instance = SdpBuilder(null)
            private set

        fun copyOnWrite() {
            instance = SdpBuilder(instance.description)
        }

        fun build() = instance
    }

    companion object {
        @JvmStatic
        fun newBuilder() = Builder()
    }
}

fun SessionDescription.toProto(lineIndex: Int): SdpDescription =
    SdpDescription(type.name.lowercase(), description, lineIndex)
