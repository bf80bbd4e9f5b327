/*
 * Stand-in for the media SDK's room (the SDK and native WebRTC cannot be had here). It keeps the
 * connection, the published tracks and the screen capture as plain state: connect records the
 * server and token, enabling the screen share takes the MediaProjection from the consent Intent
 * and shows the capture notification, and disconnect/resources.close release it all.
 */
package unnamed

import android.app.Activity
import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.media.projection.MediaProjection
import android.media.projection.MediaProjectionManager
import android.os.Handler
import android.os.Looper
import java.io.Closeable
import java.nio.ByteBuffer
import java.util.function.Supplier
import livekit.org.webrtc.audio.JavaAudioDeviceModule

enum class TrackSource { CAMERA, MICROPHONE, SCREEN_SHARE, SCREEN_SHARE_AUDIO }

class AudioSettings
class AudioOverrides(val settings: AudioSettings)
class RoomOverrides(val audio: AudioOverrides)
class ConnectOptions

data class VideoCaptureParams(val width: Int, val height: Int, val fps: Int, val isScreenShare: Boolean)
class VideoCaptureSetting(val params: VideoCaptureParams)
data class VideoEncodingParams(val maxBitrate: Int, val maxFps: Int)
class VideoEncodingSetting(val params: VideoEncodingParams)

class AudioPublishOptions(
    val name: String,
    val audioBitrate: Int,
    val dtx: Boolean,
    val red: Boolean,
    val source: TrackSource,
    val stream: String?,
    val preconnect: Boolean,
)

class ScreenCaptureParams(
    val mediaProjectionPermissionResultData: Intent,
    val notificationId: Int,
    val notification: Notification,
    val onStop: () -> Unit,
)

class RoomDefaults {
    var screenShareCapture: VideoCaptureSetting? = null
    var screenSharePublish: VideoEncodingSetting? = null
}

class RoomObjects {
    val audioDeviceModule: Supplier<JavaAudioDeviceModule> = Supplier { module }
    private val module = JavaAudioDeviceModule()
}

interface AudioBufferCallback {
    fun onBuffer(buffer: ByteBuffer, bitsPerSample: Int, sampleRate: Int, channels: Int, size: Int, startedAtNs: Long): Long
}

class AudioBufferDispatcher {
    @Volatile var callback: AudioBufferCallback? = null
}

open class Track(val source: TrackSource)

class LocalAudioTrack : Track(TrackSource.SCREEN_SHARE_AUDIO) {
    val bufferDispatcher = AudioBufferDispatcher()
}

open class VideoCapturer {
    open fun stopCapture() {}
}

class ScreenCapturer(val context: Context, val params: ScreenCaptureParams) : VideoCapturer() {
    var mediaProjection: MediaProjection? = null
        private set
    private val callback = object : MediaProjection.Callback() {
        override fun onStop() = params.onStop()
    }

    fun startCapture() {
        val manager = context.getSystemService(Context.MEDIA_PROJECTION_SERVICE) as MediaProjectionManager
        mediaProjection = manager.getMediaProjection(Activity.RESULT_OK, params.mediaProjectionPermissionResultData)
            ?.also { it.registerCallback(callback, Handler(Looper.getMainLooper())) }
        nm().notify(params.notificationId, params.notification)
    }

    override fun stopCapture() {
        mediaProjection?.unregisterCallback(callback)
        mediaProjection?.stop()
        mediaProjection = null
        nm().cancel(params.notificationId)
    }

    private fun nm() = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
}

class LocalVideoTrack(source: TrackSource, val capturer: VideoCapturer) : Track(source)

/** Device audio taken from a MediaProjection; the stand-in passes each buffer through. */
class ScreenAudioCapturer(val mediaProjection: MediaProjection) {
    var released = false
        private set

    fun onBuffer(buffer: ByteBuffer, bitsPerSample: Int, sampleRate: Int, channels: Int, size: Int, startedAtNs: Long): Long =
        if (released) 0L else startedAtNs

    fun release() {
        released = true
    }
}

class TrackPublication(val track: Track)

class LocalParticipant(private val room: Room) {
    private val publications = LinkedHashMap<TrackSource, TrackPublication>()

    fun getTrackPublication(source: TrackSource): TrackPublication? = publications[source]

    suspend fun setTrackEnabled(source: TrackSource, enabled: Boolean, params: ScreenCaptureParams?): Boolean {
        check(room.connected) { "Room is not connected" }
        if (!enabled) {
            val removed = publications.remove(source)?.track as? LocalVideoTrack
            removed?.capturer?.stopCapture()
            return true
        }
        if (source != TrackSource.SCREEN_SHARE || params == null) return false
        val capturer = ScreenCapturer(room.context, params)
        capturer.startCapture()
        publications[source] = TrackPublication(LocalVideoTrack(source, capturer))
        return true
    }

    fun createAudioTrack(): LocalAudioTrack = LocalAudioTrack()

    /**
     * LiveKit publishes the track to the server here; this stub only records it under
     * options.source and reads no other option.
     */
    suspend fun publishAudioTrack(track: LocalAudioTrack, options: AudioPublishOptions): Boolean {
        if (!room.connected) return false
        publications[options.source] = TrackPublication(track)
        return true
    }

    internal fun unpublishAll() {
        publications.values.forEach { (it.track as? LocalVideoTrack)?.capturer?.stopCapture() }
        publications.clear()
    }
}

class Room internal constructor(val context: Context, val overrides: RoomOverrides) {
    var url: String? = null
        private set
    var token: String? = null
        private set
    var connected = false
        private set
    val defaults = RoomDefaults()
    val objects = RoomObjects()
    val localParticipant = LocalParticipant(this)
    val resources = Closeable {
        localParticipant.unpublishAll()
        connected = false
    }

    /**
     * Unlike LiveKit's Room, which opens a signaling connection to the server here, this stub only
     * stores the URL and token and marks itself connected, ignoring options.
     */
    suspend fun connect(url: String, token: String, options: ConnectOptions) {
        require(url.isNotBlank()) { "Server URL is blank" }
        require(token.isNotBlank()) { "Token is blank" }
        this.url = url
        this.token = token
        connected = true
    }

    /**
     * LiveKit's disconnect also leaves the server session; this stub has no server side and only
     * stops capturers and clears publications.
     */
    fun disconnect() {
        if (!connected) return
        localParticipant.unpublishAll()
        connected = false
    }
}

object RoomFactory {
    @JvmStatic
    fun create(context: Context, overrides: RoomOverrides): Room = Room(context, overrides)
}
