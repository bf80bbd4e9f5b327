/*
 * Stand-in for the media SDK's notification builder: collects the fields and builds a real
 * android.app.Notification on the given channel.
 */
package unnamed

import android.app.Notification
import android.app.PendingIntent
import android.content.Context

class NotificationBuilder(private val context: Context, private val channelId: String) {
    val notification = Notification()
    var contentTitle: CharSequence? = null
    var contentText: CharSequence? = null
    var priority: Int = Notification.PRIORITY_DEFAULT
    var contentIntent: PendingIntent? = null

    fun addFlag(flag: Int) {
        notification.flags = notification.flags or flag
    }

    @Suppress("DEPRECATION")
    fun build(): Notification {
        val built = Notification.Builder(context, channelId)
            .setSmallIcon(notification.icon)
            .setContentTitle(contentTitle)
            .setContentText(contentText)
            .setContentIntent(contentIntent)
            .setPriority(priority)
            .build()
        built.flags = built.flags or notification.flags
        return built
    }

    companion object {
        private const val MAX_LENGTH = 5 * 1024

        @JvmStatic
        fun limitLength(text: CharSequence?): CharSequence? =
            if (text != null && text.length > MAX_LENGTH) text.subSequence(0, MAX_LENGTH) else text
    }
}
