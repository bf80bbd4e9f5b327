/*
 * Bridges Tauri commands to Android for three jobs: starting and stopping a foreground call
 * service, getting screen-capture consent for ScreenShare, and downloading and installing an app
 * update. Both consent flows work the same way. The command stores its arguments in a pending
 * field and opens a system screen. The matching activity callback then reads and clears that field
 * before it goes on or rejects. Long work runs in a main-thread coroutine scope, and only the
 * download moves to the IO dispatcher.
 */
package gg.alreren.callservice

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.media.projection.MediaProjectionManager
import android.net.Uri
import android.os.Build
import android.provider.Settings
import androidx.activity.result.ActivityResult
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import app.tauri.annotation.ActivityCallback
import app.tauri.annotation.Command
import app.tauri.annotation.TauriPlugin
import app.tauri.plugin.Invoke
import app.tauri.plugin.JSObject
import app.tauri.plugin.Plugin
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

@TauriPlugin
class CallServicePlugin(private val activity: Activity) : Plugin(activity) {

    /**
     * Carries the screen arguments from screenStart to onScreenPermission and is set only while
     * the capture dialog is open.
     */
    private var pendingScreen: ScreenArgs? = null
    /**
     * Uses the main dispatcher so that ScreenShare.start and the invoke replies run on the UI
     * thread.
     */
    private val scope = CoroutineScope(kotlinx.coroutines.Job() + Dispatchers.Main)

    @Command
    fun start(invoke: Invoke) {
        val args = invoke.parseArgs(StartArgs::class.java)
        // The permission is only requested at runtime from API 33. The answer is not awaited, so
        // the service starts whatever the user picks.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            ActivityCompat.checkSelfPermission(activity, Manifest.permission.POST_NOTIFICATIONS)
            != PackageManager.PERMISSION_GRANTED
        ) {
            ActivityCompat.requestPermissions(
                activity, arrayOf(Manifest.permission.POST_NOTIFICATIONS), 7301
            )
        }

        val intent = Intent(activity, CallService::class.java)
            .putExtra("channel", args.channel)
            .putExtra("muted", args.muted)

        try {
            // From API 26 the service has to be started as a foreground service. The platform then
            // expects it to call startForeground soon after.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                ContextCompat.startForegroundService(activity, intent)
            } else {
                activity.startService(intent)
            }
            // Resolving only means the start call did not throw.
            invoke.resolve()
        } catch (e: Exception) {
            invoke.reject(e.message ?: "Não foi possível iniciar o serviço da call")
        }
    }

    @Command
    fun stop(invoke: Invoke) {
        // Para o compartilhamento de tela antes de encerrar o serviço
        ScreenShare.stop()
        activity.stopService(Intent(activity, CallService::class.java))
        invoke.resolve()
    }

    // Volta da tela de permissão de instalação: segue com a atualização que
    // estava pendente, ou rejeita se a permissão não foi dada
    @ActivityCallback
    fun onInstallPermission(invoke: Invoke, result: ActivityResult) {
        // The field is cleared before branching so a second callback cannot reuse the same update.
        val pending = pendingUpdate
        pendingUpdate = null
        // Permission is re-checked instead of trusting resultCode, which the settings screen does
        // not use for this. If the user comes back without turning it on, the result is
        // "no_permission". Below API 26 there is no per-app switch, so this counts as allowed.
        if (pending != null && (Build.VERSION.SDK_INT < Build.VERSION_CODES.O ||
                activity.packageManager.canRequestPackageInstalls())
        ) {
            runUpdate(invoke, pending)
        } else {
            invoke.reject("no_permission")
        }
    }

    // Abre o seletor do Android para compartilhar a tela
    @Command
    fun screenStart(invoke: Invoke) {
        val args = invoke.parseArgs(ScreenArgs::class.java)
        // Rejects before any system dialog appears, so no pendingScreen is left behind.
        if (args.url.isBlank() || args.token.isBlank()) {
            invoke.reject("Sem acesso à sala.")
            return
        }
        pendingScreen = args
        val manager = activity.getSystemService(Context.MEDIA_PROJECTION_SERVICE)
            as MediaProjectionManager
        startActivityForResult(
            invoke, manager.createScreenCaptureIntent(), "onScreenPermission",
        )
    }

    @ActivityCallback
    fun onScreenPermission(invoke: Invoke, result: ActivityResult) {
        val pending = pendingScreen
        pendingScreen = null
        val data = result.data
        // A dismissed dialog, a missing Intent, or no stored arguments all end in "cancelled".
        if (pending == null || result.resultCode != Activity.RESULT_OK || data == null) {
            invoke.reject("cancelled")
            return
        }
        scope.launch {
            try {
                // The short side is clamped, so 240 becomes 360, 1440 becomes 1080 and 720 stays
                // as it is.
                ScreenShare.start(
                    activity, data, pending.url, pending.token,
                    pending.shortSide.coerceIn(360, 1080), pending.audio,
                )
                invoke.resolve(JSObject().apply {
                    // Reports withAudio as read after start returns, rather than echoing the audio
                    // flag that was requested.
                    put("audio", ScreenShare.withAudio)
                })
            } catch (e: Throwable) {
                invoke.reject(e.message ?: "Não foi possível transmitir a tela.")
            }
        }
    }

    @Command
    fun screenStop(invoke: Invoke) {
        ScreenShare.stop()
        invoke.resolve()
    }

    // Estado da transmissão
    @Command
    fun screenStatus(invoke: Invoke) {
        invoke.resolve(JSObject().apply {
            put("active", ScreenShare.active)
            put("audio", ScreenShare.withAudio)
            // A null error is sent as an empty string, so the caller always gets a string.
            put("error", ScreenShare.lastError ?: "")
        })
    }

    /**
     * Holds an update while the install-permission screen is open. It is read and cleared in
     * onInstallPermission.
     */
    private var pendingUpdate: UpdateArgs? = null

    private fun runUpdate(invoke: Invoke, args: UpdateArgs) {
        scope.launch {
            try {
                // The download runs on IO, then control returns to main for install. A throwable
                // from either step rejects with its message.
                val file = withContext(Dispatchers.IO) {
                    AppUpdate.download(activity, args.url, args.sha256, args.onProgress)
                }
                AppUpdate.install(activity, file)
                invoke.resolve()
            } catch (e: Throwable) {
                invoke.reject(e.message ?: "Não foi possível baixar a atualização.")
            }
        }
    }

    // Baixa a atualização e abre o instalador. Antes precisa da permissão de
    // "instalar apps desconhecidos": o Android abre a tela dessa permissão e
    // o install segue no callback
    @Command
    fun installUpdate(invoke: Invoke) {
        val args = invoke.parseArgs(UpdateArgs::class.java)
        // The hash must be exactly 64 hex characters in either case, so a 63-character value or
        // one containing "g" is rejected.
        if (args.url.isBlank() ||
            !Regex("^[0-9a-fA-F]{64}$").matches(args.sha256)
        ) {
            invoke.reject("Atualização inválida.")
            return
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O &&
            !activity.packageManager.canRequestPackageInstalls()
        ) {
            // The arguments are stored before leaving the app so the callback can resume with
            // them. If permission is already granted, the update goes straight to runUpdate.
            pendingUpdate = args
            val intent = Intent(
                Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                Uri.parse("package:${activity.packageName}"),
            )
            startActivityForResult(invoke, intent, "onInstallPermission")
            return
        }
        runUpdate(invoke, args)
    }
}
