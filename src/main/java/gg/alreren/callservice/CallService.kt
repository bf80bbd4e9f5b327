/*
 * Foreground service that keeps the call alive while the app is in the background. start launches
 * it with the "channel" and "muted" extras; it shows them in an ongoing notification and leaves the
 * foreground when destroyed.
 */
package gg.alreren.callservice

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Intent
import android.os.Build
import android.os.IBinder

class CallService : Service() {

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val channel = intent?.getStringExtra("channel") ?: ""
        val muted = intent?.getBooleanExtra("muted", false) ?: false
        startForeground(NOTIFICATION_ID, notification(channel, muted))
        return START_NOT_STICKY
    }

    private fun notification(channel: String, muted: Boolean): Notification {
        val nm = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        val builder = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (nm.getNotificationChannel(CHANNEL_ID) == null) {
                nm.createNotificationChannel(
                    NotificationChannel(CHANNEL_ID, "Call", NotificationManager.IMPORTANCE_LOW)
                )
            }
            Notification.Builder(this, CHANNEL_ID)
        } else {
            @Suppress("DEPRECATION") Notification.Builder(this)
        }
        return builder
            .setSmallIcon(R.drawable.ic_rcz_call)
            .setContentTitle("Na call: $channel")
            .setContentText(if (muted) "Microfone desligado" else "Microfone ligado")
            .setOngoing(true)
            .build()
    }

    override fun onDestroy() {
        stopForeground(STOP_FOREGROUND_REMOVE)
        super.onDestroy()
    }

    companion object {
        private const val NOTIFICATION_ID = 7300
        private const val CHANNEL_ID = "rcz_call"
    }
}
