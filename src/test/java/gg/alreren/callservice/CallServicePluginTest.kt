/*
 * Drives CallServicePlugin under Robolectric the way its host would. Each test sends a command by
 * reflection through an Invoke whose callbacks fill a Reply. It answers any screen the plugin
 * opened for a result, then pumps the main looper until the reply is done. The tests cover the
 * foreground call service, screen sharing with consent, capture size and bitrate, the rejection
 * texts, and the update installer, which downloads from a local HTTP server. tearDown stops any
 * screen share and that server, because ScreenShare is an object whose state would otherwise carry
 * into the next test.
 */
package gg.alreren.callservice

import android.app.Activity
import android.app.Notification
import android.content.Intent
import android.os.Looper
import app.tauri.plugin.Invoke
import app.tauri.plugin.JSObject
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.nio.ByteBuffer
import java.security.MessageDigest
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import unnamed.LocalAudioTrack
import unnamed.Room
import unnamed.RoomDefaults
import unnamed.ScreenAudioCapturer
import unnamed.TrackSource
import unnamed.VideoCaptureParams

@RunWith(RobolectricTestRunner::class)
class CallServicePluginTest {
    /**
     * JUnit builds a new test instance for each test, so every test gets its own set-up activity
     * and a plugin bound to it.
     */
    private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    private val plugin = CallServicePlugin(activity)
    /**
     * Set only by serve, and stopped in tearDown; it stays null in tests that start no server.
     */
    private var server: HttpServer? = null

    /**
     * Collects what the plugin sends back through one Invoke. done turns true on a resolve or a
     * reject, never on a progress event.
     */
    private class Reply {
        var resolved: JSObject? = null
        var done = false
        var rejected: String? = null
        val progress = ArrayList<JSObject>()
    }

    /**
     * getMethod needs a public plugin method named exactly like the command and taking an Invoke,
     * else it throws NoSuchMethodException. The call returns at once, so a command that answers
     * later must be passed to await.
     */
    private fun call(name: String, json: String = "{}", reply: Reply = Reply()): Reply {
        val invoke = Invoke(name, JSObject(json), { reply.resolved = it; reply.done = true },
            { reply.rejected = it; reply.done = true }, { _, data -> reply.progress.add(data) })
        plugin.javaClass.getMethod(name, Invoke::class.java).invoke(plugin, invoke)
        return reply
    }

    /**
     * Polls for up to ten seconds. Each turn idles the main looper so work posted to the main
     * thread runs, then sleeps 10 ms so work on other threads can move on. The test fails with "no
     * answer" if neither resolve nor reject arrived.
     */
    private fun await(reply: Reply): Reply {
        val end = System.currentTimeMillis() + 10_000
        while (!reply.done && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
        assertTrue("no answer", reply.done)
        return reply
    }

    /** Answers the last screen the plugin opened, as the host does. */
    private fun answer(resultCode: Int, data: Intent?) {
        // handleActivityResult must return true, that is, the plugin must recognise the request
        // code it opened the screen with; otherwise the test fails here.
        val started = shadowOf(activity).nextStartedActivityForResult
        assertTrue(plugin.handleActivityResult(started.requestCode, resultCode, data))
    }

    @After
    fun tearDown() {
        // Idling after stop lets the stop work posted to the main thread finish before the next
        // test begins.
        ScreenShare.stop()
        shadowOf(Looper.getMainLooper()).idle()
        server?.stop(0)
    }

    @Test
    fun startRunsForegroundServiceAndStopEndsIt() {
        // start answers synchronously, so done is checked without await. Robolectric does not run
        // a service on startService, so the test builds CallService from the recorded intent and
        // drives create and startCommand itself.
        assertTrue(call("start", """{"channel":"geral","muted":true}""").done)
        val intent = shadowOf(activity).nextStartedService
        assertEquals(CallService::class.java.name, intent.component!!.className)
        val controller = Robolectric.buildService(CallService::class.java, intent).create().startCommand(0, 1)
        val service = controller.get()
        val notification = shadowOf(service).lastForegroundNotification
        assertEquals("Na call: geral", notification.extras.getString(Notification.EXTRA_TITLE))
        assertEquals("Microfone desligado", notification.extras.getString(Notification.EXTRA_TEXT))
        assertTrue(notification.flags and Notification.FLAG_ONGOING_EVENT != 0)
        // Destroying the service must also drop its foreground state.
        controller.destroy()
        assertTrue(shadowOf(service).isForegroundStopped)

        // stop only asks the system to stop the service; the test checks the recorded stop
        // request.
        assertTrue(call("stop").done)
        assertEquals(CallService::class.java.name, shadowOf(activity).nextStoppedService.component!!.className)
    }

    @Test
    fun screenShareStartsAfterConsentAndStops() {
        // With audio set to true, device audio is shared as well. The reply stays pending until
        // the consent screen is answered on the next line.
        val reply = call("screenStart", """{"url":"ws://127.0.0.1:7880","token":"t","shortSide":240,"audio":true}""")
        answer(Activity.RESULT_OK, consentResult())
        assertEquals(null, await(reply).rejected)
        assertTrue(reply.resolved!!.getBoolean("audio"))
        val status = call("screenStatus").resolved!!
        assertTrue(status.getBoolean("active"))
        assertTrue(status.getBoolean("audio"))
        // An empty error string means no error has been recorded.
        assertEquals("", status.getString("error"))
        // Device audio goes out as its own track; each buffer is zeroed before the capturer gets it.
        val track = room().localParticipant.getTrackPublication(TrackSource.SCREEN_SHARE_AUDIO)!!.track as LocalAudioTrack
        val buffer = ByteBuffer.wrap(byteArrayOf(1, 2, 3, 4))
        assertEquals(99L, track.bufferDispatcher.callback!!.onBuffer(buffer, 16, 48000, 1, 2, 99L))
        // Only the first two of the four bytes are cleared, so the callback does not zero the
        // whole buffer. Its return value is the last argument it was passed.
        assertArrayEquals(byteArrayOf(0, 0, 3, 4), buffer.array())
        // The capturer is fetched while the share is running, so its released flag can be checked
        // after the stop.
        val capturer = ScreenShare::class.java.getDeclaredField("audioCapturer").apply { isAccessible = true }
            .get(ScreenShare) as ScreenAudioCapturer

        call("screenStop")
        // Idling lets the stop finish before the status is read.
        shadowOf(Looper.getMainLooper()).idle()
        val stopped = call("screenStatus").resolved!!
        assertFalse(stopped.getBoolean("active"))
        assertFalse(stopped.getBoolean("audio"))
        assertTrue(capturer.released)
        // Stopping detaches the callback from the track's dispatcher.
        assertEquals(null, track.bufferDispatcher.callback)
    }

    /**
     * Reads ScreenShare's private room field by reflection; the tests call it only after
     * screenStart has resolved.
     */
    private fun room() =
        ScreenShare::class.java.getDeclaredField("room").apply { isAccessible = true }.get(ScreenShare) as Room

    /**
     * Starts a share without audio at the given short side and returns the RoomDefaults the plugin
     * configured, so capture size and bitrate can be checked.
     */
    private fun screenDefaults(shortSide: Int): RoomDefaults {
        val reply = call("screenStart", """{"url":"ws://127.0.0.1:7880","token":"t","shortSide":$shortSide}""")
        answer(Activity.RESULT_OK, consentResult())
        assertEquals(null, await(reply).rejected)
        assertFalse(reply.resolved!!.getBoolean("audio"))
        return room().defaults
    }

    /**
     * xxhdpi is three pixels per dp, so 360x800 dp gives the 1080x2400 px display that the
     * expected sizes follow.
     */
    @Test
    @Config(qualifiers = "w360dp-h800dp-xxhdpi")
    fun captureKeepsDisplayRatioEvenSizesAndBitrateByShortSide() {
        // 1080x2400 display: 721 is masked to an even 720, the long side follows the ratio.
        val small = screenDefaults(721)
        assertEquals(VideoCaptureParams(720, 1602, 30, true), small.screenShareCapture!!.params)
        assertEquals(2_500_000, small.screenSharePublish!!.params.maxBitrate)
        // 1440 is clamped to 1080 by the plugin, which gets the higher bitrate.
        val large = screenDefaults(1440)
        // A short side of 1080 yields the display's full 1080x2400.
        assertEquals(VideoCaptureParams(1080, 2400, 30, true), large.screenShareCapture!!.params)
        assertEquals(4_000_000, large.screenSharePublish!!.params.maxBitrate)
    }

    @Test
    fun screenStartRejectsMissingRoomAndDismissedConsent() {
        // An empty url rejects synchronously, without await and without a consent screen.
        assertEquals("Sem acesso à sala.", call("screenStart", """{"url":"","token":"t"}""").rejected)
        val reply = call("screenStart", """{"url":"ws://127.0.0.1:7880","token":"t"}""")
        // A dismissed consent screen rejects with the code "cancelled" rather than a user message.
        answer(Activity.RESULT_CANCELED, null)
        assertEquals("cancelled", reply.rejected)
    }

    @Test
    fun androidStopSetsLastError() {
        val reply = call("screenStart", """{"url":"ws://127.0.0.1:7880","token":"t"}""")
        answer(Activity.RESULT_OK, consentResult())
        await(reply)
        // Stopping with a message, as happens when Android ends the capture, keeps that message as
        // the status error after the share is no longer active.
        ScreenShare.stop("A transmissão foi encerrada pelo Android.")
        shadowOf(Looper.getMainLooper()).idle()
        val status = call("screenStatus").resolved!!
        assertFalse(status.getBoolean("active"))
        assertEquals("A transmissão foi encerrada pelo Android.", status.getString("error"))
    }

    /**
     * Binding to port 0 picks a free local port. The server answers /app.apk with the given body
     * and status and is remembered for tearDown. For the empty body, a length of 0 makes
     * HttpServer send the response chunked.
     */
    private fun serve(body: ByteArray, status: Int = 200): String {
        val s = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        s.createContext("/app.apk") { ex ->
            ex.sendResponseHeaders(status, body.size.toLong())
            ex.responseBody.use { it.write(body) }
        }
        s.start()
        server = s
        return "http://127.0.0.1:${s.address.port}/app.apk"
    }

    /**
     * Uppercase hex, 64 characters, and the plugin accepts it in that case.
     */
    private fun sha256(bytes: ByteArray) =
        MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02X".format(it) }

    @Test
    fun installUpdateDownloadsChecksAndOpensInstaller() {
        // Each byte is the low byte of its index, so the 200000-byte content is not uniform.
        val apk = ByteArray(200_000) { it.toByte() }
        val url = serve(apk)
        // Without the install permission, the plugin first opens a screen to grant it; cancelling
        // that screen rejects with "no_permission".
        shadowOf(activity.packageManager).setCanRequestPackageInstalls(false)
        // The onProgress value uses Tauri's channel reference form. Progress events sent on it
        // land in Reply.progress.
        val reply = call("installUpdate", """{"url":"$url","sha256":"${sha256(apk)}","onProgress":"__CHANNEL__:4"}""")
        answer(Activity.RESULT_CANCELED, null)
        assertEquals("no_permission", reply.rejected)

        shadowOf(activity.packageManager).setCanRequestPackageInstalls(true)
        val ok = await(call("installUpdate", """{"url":"$url","sha256":"${sha256(apk)}","onProgress":"__CHANNEL__:4"}"""))
        assertEquals(null, ok.rejected)
        // The last progress event reports every byte of the file as received.
        assertEquals(200_000L, ok.progress.last().getLong("received"))
        val installer = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, installer.action)
        assertEquals("application/vnd.android.package-archive", installer.type)
        // The installer gets a content URI, not a file path.
        assertEquals("content", installer.data!!.scheme)
    }

    @Test
    fun installUpdateRejectsBadHashAndFailedDownload() {
        shadowOf(activity.packageManager).setCanRequestPackageInstalls(true)
        // The hash has the right length but a non-hex last character. It rejects synchronously, so
        // nothing is fetched from the url.
        assertEquals("Atualização inválida.", call("installUpdate", """{"url":"http://x","sha256":"${"a".repeat(63)}g"}""").rejected)
        val url = serve(ByteArray(10))
        val wrong = await(call("installUpdate", """{"url":"$url","sha256":"${"0".repeat(64)}"}"""))
        // The download succeeds, but its digest does not match the given hash.
        assertEquals("A atualização baixada está corrompida.", wrong.rejected)
        // The first server is stopped so that serve can start another one and server points to it
        // for tearDown.
        server!!.stop(0)
        val missing = await(call("installUpdate", """{"url":"${serve(ByteArray(0), 404)}","sha256":"${"0".repeat(64)}"}"""))
        // The HTTP status is checked before the hash, since the message carries the 404.
        assertEquals("Falha ao baixar a atualização (HTTP 404).", missing.rejected)
    }
}
