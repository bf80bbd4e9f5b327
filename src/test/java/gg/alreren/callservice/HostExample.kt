/*
 * Host example: does the Tauri host's part for CallServicePlugin under Robolectric. It creates an
 * Activity, loads the plugin, sends it the commands given in -Dcommands (one per line or ';':
 * name followed by its JSON arguments), answers each screen the plugin opens with -Dresult
 * (ok or cancel) and prints every resolve, reject and channel event.
 */
package gg.alreren.callservice

import android.app.Activity
import android.content.Intent
import android.media.projection.IMediaProjection
import android.media.projection.MediaProjectionManager
import android.os.Binder
import android.os.Looper
import android.provider.Settings
import app.tauri.plugin.Invoke
import app.tauri.plugin.JSObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * The Intent that the system's capture consent screen returns on ok: it carries the projection
 * token, here a plain binder whose local interface answers IMediaProjection's calls with defaults.
 */
fun consentResult(): Intent = Intent().putExtra(MediaProjectionManager.EXTRA_MEDIA_PROJECTION,
    Binder().apply { attachInterface(IMediaProjection.Default(), IMediaProjection.Stub.DESCRIPTOR) })

@RunWith(RobolectricTestRunner::class)
class HostExample {
    @Test
    fun run() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val plugin = CallServicePlugin(activity)
        val resultOk = System.getProperty("result", "ok") == "ok"
        val lines = System.getProperty("commands", "screenStatus {}").split('\n', ';').map { it.trim() }.filter { it.isNotEmpty() }
        for (line in lines) {
            val name = line.substringBefore(' ')
            val json = line.substringAfter(' ', "{}").ifBlank { "{}" }
            var done = false
            val invoke = Invoke(name, JSObject(json),
                { println("$name resolve ${it ?: "{}"}"); done = true },
                { println("$name reject $it"); done = true },
                { id, data -> println("$name channel $id $data") })
            plugin.javaClass.getMethod(name, Invoke::class.java).invoke(plugin, invoke)
            val end = System.currentTimeMillis() + 30_000
            while (!done && System.currentTimeMillis() < end) {
                shadowOf(Looper.getMainLooper()).idle()
                val opened = shadowOf(activity).nextStartedActivityForResult
                if (opened != null) {
                    // On the install-permission screen an ok answer stands for the user turning
                    // the switch on.
                    if (resultOk && opened.intent.action == Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES) {
                        shadowOf(activity.packageManager).setCanRequestPackageInstalls(true)
                    }
                    val code = if (resultOk) Activity.RESULT_OK else Activity.RESULT_CANCELED
                    if (plugin.handleActivityResult(opened.requestCode, code, if (resultOk) consentResult() else null)) {
                        println("$name answered ${opened.intent.action ?: opened.intent.component} with ${System.getProperty("result", "ok")}")
                    }
                }
                Thread.sleep(10)
            }
            shadowOf(Looper.getMainLooper()).idle()
            if (!done) println("$name no answer")
        }
    }
}
