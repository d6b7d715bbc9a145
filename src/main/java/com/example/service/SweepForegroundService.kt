/*
 * Runs as a started, unbound service that promotes itself to the foreground with a low-importance
 * ongoing notification. Callers go through the companion's startService and stopService. onCreate
 * and onDestroy flip a volatile flag that isRunning reads from any thread. Each start command
 * re-posts the same notification ID, so repeated starts update one notification rather than adding
 * more.
 */
package com.example.service

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.IBinder
import androidx.core.app.NotificationCompat
import androidx.core.app.ServiceCompat
import androidx.core.content.ContextCompat

/**
 * Background guard: keeps the app in the foreground with an ongoing notification so sweeps go on
 * while the screen is off. isRunning() is true from creation until destruction.
 */
class SweepForegroundService : Service() {

    override fun onCreate() {
        super.onCreate()
        running = true
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val manager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        manager.createNotificationChannel(
            NotificationChannel(CHANNEL_ID, "Background Guard", NotificationManager.IMPORTANCE_LOW)
        )
        val notification = NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(android.R.drawable.ic_menu_compass)
            .setContentTitle("Background Guard Active")
            .setContentText("Counter-surveillance sweep running in the background.")
            .setOngoing(true)
            .build()
        // ContextCompat.startForegroundService requires startForeground to be called soon after
        // the service starts, so it runs on every start command. On newer Android versions the
        // connected-device type passed here must be one declared for the service.
        ServiceCompat.startForeground(this, NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_CONNECTED_DEVICE)
        // With START_STICKY the system may recreate a killed service and call onStartCommand again
        // with a null intent, which is why intent is nullable and never read.
        return START_STICKY
    }

    override fun onDestroy() {
        running = false
        super.onDestroy()
    }

    override fun onBind(intent: Intent?): IBinder? = null

    companion object {
        private const val CHANNEL_ID = "sweep_guard_channel"
        private const val NOTIFICATION_ID = 4201

        /**
         * Lives in the companion, so it describes the single service instance and resets to false
         * only through onDestroy or a new process.
         */
        @Volatile
        private var running = false

        fun isRunning(): Boolean = running

        fun startService(context: Context) {
            ContextCompat.startForegroundService(context, Intent(context, SweepForegroundService::class.java))
        }

        fun stopService(context: Context) {
            context.stopService(Intent(context, SweepForegroundService::class.java))
        }
    }
}
