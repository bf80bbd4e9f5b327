/*
 * Stand-in for Tauri's Android plugin host (not served by any registry here). A plugin opens a
 * system screen with startActivityForResult; the host hands the answer back through
 * handleActivityResult, which calls the named @ActivityCallback method with an ActivityResult.
 */
package app.tauri.plugin

import android.app.Activity
import android.content.Intent
import androidx.activity.result.ActivityResult
import app.tauri.annotation.ActivityCallback

abstract class Plugin(private val activity: Activity) {
    private val pending = HashMap<Int, Pair<Invoke, String>>()
    private var nextRequestCode = 1

    fun startActivityForResult(invoke: Invoke, intent: Intent, callbackName: String) {
        val requestCode = nextRequestCode++
        pending[requestCode] = invoke to callbackName
        activity.startActivityForResult(intent, requestCode)
    }

    /** Called by the host when the Activity gets a result; false when the code is not ours. */
    fun handleActivityResult(requestCode: Int, resultCode: Int, data: Intent?): Boolean {
        val (invoke, name) = pending.remove(requestCode) ?: return false
        val method = javaClass.getMethod(name, Invoke::class.java, ActivityResult::class.java)
        check(method.isAnnotationPresent(ActivityCallback::class.java)) { "$name is not an @ActivityCallback" }
        method.invoke(this, invoke, ActivityResult(resultCode, data))
        return true
    }
}
