/*
 * Runs as a foreground service with an ongoing low-importance notification, so the process keeps
 * running in the background. Each start creates the channel on Android O and later, builds the
 * notification from the app's label and icon, and calls startForeground with a fixed id.
 */
package com.teldenex.service

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.IBinder
import androidx.core.app.NotificationCompat

/** 保活前台服务：notify.setKeepAlive 启停；启动即带常驻通知进入前台。 */
class KeepAliveService : Service() {

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val nm = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            nm.createNotificationChannel(NotificationChannel(CHANNEL_KEEP_ALIVE, "后台保活", NotificationManager.IMPORTANCE_LOW))
        }
        val n = NotificationCompat.Builder(this, CHANNEL_KEEP_ALIVE)
            .setContentTitle(applicationInfo.loadLabel(packageManager))
            .setContentText("保持消息接收")
            .setSmallIcon(applicationInfo.icon)
            .setOngoing(true)
            .build()
        startForeground(NOTIFY_ID, n)
        // START_STICKY asks the system to restart the service after killing it.
        return START_STICKY
    }

    companion object {
        const val CHANNEL_KEEP_ALIVE = "keep_alive"
        private const val NOTIFY_ID = 4097
    }
}
