/*
 * Runs one screen broadcast at a time in a room of its own. start builds and connects a fresh
 * room, sizes the capture from the display, and publishes the screen under a foreground
 * notification. It can also add device audio taken from the same MediaProjection. start and stop
 * both go through one mutex, and all teardown lives in stopLocked, which start calls first so a
 * new broadcast always replaces the old one. The volatile active, lastError and withAudio fields
 * are what a UI reads, while room and the audio objects are only touched with the mutex held.
 */
package gg.alreren.callservice

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.util.Log
import java.nio.ByteBuffer
import kotlin.math.roundToInt
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import unnamed.AudioBufferCallback
import unnamed.AudioOverrides
import unnamed.AudioPublishOptions
import unnamed.AudioSettings
import unnamed.ConnectOptions
import unnamed.LocalAudioTrack
import unnamed.LocalVideoTrack
import unnamed.LogLevel
import unnamed.Logger
import unnamed.LoggerConfig
import unnamed.NotificationBuilder
import unnamed.Room
import unnamed.RoomFactory
import unnamed.RoomOverrides
import unnamed.ScreenAudioCapturer
import unnamed.ScreenCaptureParams
import unnamed.ScreenCapturer
import unnamed.TrackSource
import unnamed.VideoCaptureParams
import unnamed.VideoCaptureSetting
import unnamed.VideoEncodingParams
import unnamed.VideoEncodingSetting

// Publica a tela do celular (e, se pedido, o som do aparelho) numa sala
// própria, separada.
object ScreenShare {
    private const val TAG = "LumenScreenShare"
    private const val NOTIFICATION_ID = 7302
    /**
     * Main dispatcher with a SupervisorJob, so one failing stop coroutine does not cancel the
     * scope for later ones.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    /**
     * Serializes start and the coroutines launched by stop; stopLocked assumes its caller already
     * holds it.
     */
    private val lock = Mutex()

    /**
     * Non-null only while a room is held; stopLocked clears it first, so a repeated stop takes the
     * early return.
     */
    private var room: Room? = null
    private var audioCapturer: ScreenAudioCapturer? = null
    private var audioTrack: LocalAudioTrack? = null

    /**
     * Set only after the screen track is enabled and cleared by every stop, so it is true only for
     * a running broadcast.
     */
    @Volatile var active: Boolean = false
        private set

    // Último erro (ou motivo de parada) da transmissão, pra tela poder mostrar.
    @Volatile var lastError: String? = null
        private set

    // Se o som do aparelho está sendo publicado junto com a tela.
    @Volatile var withAudio: Boolean = false
        private set

    /**
     * Builds the ongoing, low-priority notification the screen capture runs under. The channel is
     * created only on Android 8 and up and only when missing, so later calls reuse it. If the
     * package has no launch intent, pending is null and the notification has no tap action.
     */
    private fun notification(context: Context): Notification {
        val nm = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            if (nm.getNotificationChannel("rcz_screen") == null) {
                val ch =
                    NotificationChannel(
                        "rcz_screen",
                        "Transmissão de tela",
                        NotificationManager.IMPORTANCE_LOW,
                    )
                ch.description = "Aparece enquanto você transmite a tela do celular na call"
                ch.setShowBadge(false)
                nm.createNotificationChannel(ch)
            }
        }
        val open = context.packageManager.getLaunchIntentForPackage(context.packageName)
        // SINGLE_TOP plus REORDER_TO_FRONT bring the existing activity forward on tap instead of
        // stacking a new one.
        open?.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
        val pending =
            open?.let {
                // FLAG_IMMUTABLE is required for PendingIntents on newer Android; UPDATE_CURRENT
                // refreshes an earlier intent with the same request code.
                PendingIntent.getActivity(
                    context,
                    1,
                    it,
                    PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
                )
            }
        val builder = NotificationBuilder(context, "rcz_screen")
        builder.notification.icon = R.drawable.ic_rcz_call
        builder.contentTitle = NotificationBuilder.limitLength("Transmitindo a tela na call")
        builder.contentText = NotificationBuilder.limitLength("Toque para abrir o Lumen e parar")
        // Ongoing keeps it from being swiped away; ONLY_ALERT_ONCE keeps a rebuilt notification
        // from alerting again.
        builder.addFlag(Notification.FLAG_ONGOING_EVENT)
        builder.addFlag(Notification.FLAG_ONLY_ALERT_ONCE)
        builder.priority = Notification.PRIORITY_LOW
        builder.contentIntent = pending
        return builder.build()
    }

    // Captura o som do aparelho pela MediaProjection da faixa de tela e o
    // publica numa faixa de áudio própria.
    private suspend fun startAudio(room: Room) {
        // Throws IllegalStateException when the screen track, its ScreenCapturer or its
        // MediaProjection is missing, or when publish returns false. start catches that and keeps
        // the screen running without audio. Nothing is stored in the fields until the publish
        // succeeds.
        val minLevel = LoggerConfig.minLevel
        val participant = room.localParticipant
        val screenTrack =
            participant.getTrackPublication(TrackSource.SCREEN_SHARE)?.track as? LocalVideoTrack
                ?: error("sem faixa de tela")
        val videoCapturer = screenTrack.capturer
        val screenCapturer = videoCapturer as? ScreenCapturer
        // A capturer that is not a ScreenCapturer, or one with no projection yet, yields null
        // here, logged only when ERROR passes the configured level.
        val found: ScreenAudioCapturer? =
            if (screenCapturer == null) {
                if (LogLevel.ERROR >= minLevel) {
                    Logger.log(
                        LogLevel.ERROR,
                        null,
                        "Tried to create screen audio capturer but passed track does not contain a screen capturer: " +
                            videoCapturer,
                    )
                }
                null
            } else {
                val projection = screenCapturer.mediaProjection
                if (projection != null) {
                    ScreenAudioCapturer(projection)
                } else {
                    if (LogLevel.ERROR >= minLevel) {
                        Logger.log(
                            LogLevel.ERROR,
                            null,
                            "Tried to create screen audio capturer but the capturer doesn't have a media projection. Have you called startCapture?",
                        )
                    }
                    null
                }
            }
        val capturer = found ?: error("sem MediaProjection")
        // Tenta desligar o AudioRecord do módulo; nem toda versão tem esse método.
        val module = room.objects.audioDeviceModule.get()
        try {
            // Looked up by reflection, so a module without this method only logs a warning instead
            // of failing the audio setup.
            module.javaClass.getMethod("setUseAudioRecord", Boolean::class.javaPrimitiveType)
                .invoke(module, false)
        } catch (t: Throwable) {
            Log.w(TAG, "setUseAudioRecord indisponível", t)
        }
        val track = participant.createAudioTrack()
        // Runs for every buffer from the track's dispatcher and returns whatever the screen
        // capturer returns for that buffer.
        track.bufferDispatcher.callback =
            object : AudioBufferCallback {
                override fun onBuffer(
                    buffer: ByteBuffer,
                    bitsPerSample: Int,
                    sampleRate: Int,
                    channels: Int,
                    size: Int,
                    startedAtNs: Long,
                ): Long {
                    // Zera o que veio do microfone; só o som capturado da tela
                    // segue pra faixa.
                    val limit = minOf(size, buffer.capacity())
                    // Absolute put leaves the buffer position unchanged, and limit keeps the loop
                    // inside the capacity even when size is larger: size 1920 with capacity 3840
                    // clears the first 1920 bytes.
                    for (i in 0 until limit) {
                        buffer.put(i, 0)
                    }
                    return capturer.onBuffer(
                        buffer,
                        bitsPerSample,
                        sampleRate,
                        channels,
                        size,
                        startedAtNs,
                    )
                }
            }
        val options = AudioPublishOptions(
            "screen_audio",
            96000,
            false,
            false,
            TrackSource.SCREEN_SHARE_AUDIO,
            null,
            false,
        )
        val published = participant.publishAudioTrack(track, options)
        // On a failed publish the callback is detached before the capturer is released, so no
        // later buffer is handed to the released capturer.
        if (!published) {
            track.bufferDispatcher.callback = null
            capturer.release()
            error("não publicou o som")
        }
        // Guarda só depois de confirmar o publish.
        audioCapturer = capturer
        audioTrack = track
    }

    /**
     * Tears down whatever start built and must run with lock held. The flags are cleared before
     * any release step, so readers see the broadcast as stopped even if a step below throws. Each
     * step has its own try, so one failure does not skip the rest.
     */
    private suspend fun stopLocked() {
        val current = room ?: run {
            active = false
            return
        }
        room = null
        active = false
        withAudio = false
        // Som primeiro, enquanto a projeção ainda roda.
        try {
            audioTrack?.let { it.bufferDispatcher.callback = null }
            audioCapturer?.release()
        } catch (t: Throwable) {
            Log.w(TAG, "soltar o som", t)
        }
        audioTrack = null
        audioCapturer = null
        try {
            // Disabling the screen track comes only after the audio is released, keeping the
            // audio-first order above.
            current.localParticipant.setTrackEnabled(TrackSource.SCREEN_SHARE, false, null)
        } catch (t: Throwable) {
            Log.w(TAG, "parar a tela", t)
        }
        try {
            current.disconnect()
            current.disconnect()
            current.resources.close()
        } catch (t: Throwable) {
            Log.w(TAG, "fechar a sala", t)
        }
    }

    /**
     * Replaces any running broadcast, then connects a new room and publishes the screen. data goes
     * to ScreenCaptureParams together with the notification, and captureWidth caps the short side
     * of the capture. On failure, lastError gets the message or class name, the half-built room is
     * torn down and the throwable is rethrown. An audio failure alone is only logged.
     */
    suspend fun start(
        context: Context,
        data: Intent,
        url: String,
        token: String,
        captureWidth: Int,
        includeAudio: Boolean,
    ): Unit = lock.withLock {
        stopLocked()
        lastError = null
        val app = context.applicationContext
        val newRoom = RoomFactory.create(app, RoomOverrides(audio = AudioOverrides(AudioSettings())))
        try {
            // Limita o lado menor ao pedido, mantém a proporção da tela e usa
            // só dimensões pares.
            val displayMetrics = app.resources.displayMetrics
            val nativeWidth = displayMetrics.widthPixels
            val nativeHeight = displayMetrics.heightPixels
            val shortSide = minOf(nativeWidth, nativeHeight).coerceAtLeast(1)
            val longSide = maxOf(nativeWidth, nativeHeight).coerceAtLeast(1)
            val targetShort = captureWidth.coerceAtMost(shortSide)
            // Example: a 1080x2400 portrait display with captureWidth 720 gives a ratio of about
            // 2.222, and 720 × 2.222 = 1600, already even, so the capture is 720x1600. A
            // captureWidth above 1080 is capped to 1080.
            val targetLong =
                (targetShort * (longSide.toDouble() / shortSide.toDouble())).roundToInt().and(1.inv())
            val width = if (nativeHeight >= nativeWidth) targetShort else targetLong
            val height = if (nativeHeight >= nativeWidth) targetLong else targetShort
            // Masked again because targetShort comes straight from captureWidth and may be odd:
            // 721 becomes 720.
            newRoom.defaults.screenShareCapture =
                VideoCaptureSetting(
                    VideoCaptureParams(
                        width = width.and(1.inv()),
                        height = height.and(1.inv()),
                        fps = 30,
                        isScreenShare = true,
                    )
                )
            // Bitrate depends on targetShort: 1080 and above gets 4 Mbps, anything smaller 2.5
            // Mbps.
            newRoom.defaults.screenSharePublish =
                VideoEncodingSetting(
                    VideoEncodingParams(
                        maxBitrate = if (targetShort >= 1080) 4_000_000 else 2_500_000,
                        maxFps = 30,
                    )
                )
            newRoom.connect(url, token, ConnectOptions())
            // Stored before the screen is enabled, so both the failure path and the Android stop
            // callback can tear this room down.
            this.room = newRoom
            val ok =
                newRoom.localParticipant.setTrackEnabled(
                    TrackSource.SCREEN_SHARE,
                    true,
                    ScreenCaptureParams(data, NOTIFICATION_ID, notification(app)) {
                        // stop only launches a coroutine that waits for the lock, so calling it
                        // while start still holds the lock cannot deadlock.
                        stop("A transmissão foi encerrada pelo Android.")
                    },
                )
            if (!ok) throw IllegalStateException("Não foi possível publicar a tela.")
            active = true
            // O som do aparelho só é capturado a partir do Android 10.
            withAudio = false
            if (includeAudio && android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) {
                try {
                    startAudio(newRoom)
                    withAudio = true
                } catch (t: Throwable) {
                    Log.w(TAG, "som da tela indisponível", t)
                }
            }
        } catch (t: Throwable) {
            Log.e(TAG, "falha ao transmitir", t)
            lastError = t.message ?: t.javaClass.simpleName
            // Set again because connect may throw before the assignment above; this makes
            // stopLocked close newRoom as well.
            this.room = newRoom
            stopLocked()
            throw t
        }
    }

    /**
     * Returns at once, and the teardown runs later on the main scope under the lock. The reason
     * becomes lastError only while a broadcast is active, so a second stop does not overwrite the
     * first message.
     */
    fun stop(reason: String? = null) {
        scope.launch {
            lock.withLock {
                if (reason != null && active) lastError = reason
                stopLocked()
            }
        }
    }
}
