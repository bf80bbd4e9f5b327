/*
 * Stand-in for the media SDK's WebRTC audio device module (native WebRTC is not available here).
 * It only remembers whether the microphone recorder is in use.
 */
package livekit.org.webrtc.audio

class JavaAudioDeviceModule {
    var usesAudioRecord: Boolean = true
        private set

    fun setUseAudioRecord(use: Boolean) {
        usesAudioRecord = use
    }
}
