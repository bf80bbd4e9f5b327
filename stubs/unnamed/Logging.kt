/*
 * Stand-in for the media SDK's logging facility: levels, the configured minimum level and a logger
 * that writes to android.util.Log.
 */
package unnamed

import android.util.Log

enum class LogLevel { VERBOSE, DEBUG, INFO, WARN, ERROR }

open class LoggerConfig {
    companion object {
        @JvmStatic
        var minLevel: LogLevel = LogLevel.INFO
    }
}

object Logger {
    @JvmStatic
    fun log(level: LogLevel, t: Throwable?, message: String) {
        val priority = when (level) {
            LogLevel.VERBOSE -> Log.VERBOSE
            LogLevel.DEBUG -> Log.DEBUG
            LogLevel.INFO -> Log.INFO
            LogLevel.WARN -> Log.WARN
            LogLevel.ERROR -> Log.ERROR
        }
        Log.println(priority, "LiveKit", if (t == null) message else message + "\n" + Log.getStackTraceString(t))
    }
}
