/*
 * On creation builds the controllers and SIP stack through ControllerAndSipStackInitializer. Each
 * start command makes it a foreground service and sets step 1 for MainActivity. On destruction it
 * flags shutdown and destroys the recording module.
 */
package com.lanvino.common.modules.android

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Intent
import android.os.Build
import android.os.IBinder
import androidx.core.app.NotificationCompat
import com.lanvino.common.ControllerAndSipStackInitializer
import com.lanvino.common.R
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.startup.MainActivityDependencies

/** The app's service: it holds the controllers and the SIP stack while it runs. */
class MainService : Service() {
    override fun onCreate() {
        super.onCreate()
        ControllerAndSipStackInitializer.initialize(this)
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // started with startForegroundService on O and later
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Calling this again with the same id does not recreate the channel; low importance
            // means no sound.
            val channel = NotificationChannel(CHANNEL_ID, getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW)
            (getSystemService(NOTIFICATION_SERVICE) as NotificationManager).createNotificationChannel(channel)
        }
        val notification = NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(R.drawable.icon_alert_dialog)
            .setContentTitle(getString(R.string.app_name))
            .build()
        // Must come soon after startForegroundService; the notification id must not be 0.
        startForeground(1, notification)
        MainActivityDependencies.stepsObservable.onNext(1)
        // The system restarts a killed sticky service with a null intent, hence Intent?.
        return START_STICKY
    }

    override fun onDestroy() {
        BriaGraph.application.isApplicationShuttingDown = true
        // The shutdown flag is set before the recording module is destroyed, and both happen
        // before super.onDestroy.
        BriaGraph.callRecordingModule.destroy()
        super.onDestroy()
    }

    override fun onBind(intent: Intent?): IBinder? = null

    companion object {
        private const val CHANNEL_ID = "main"
    }
}
