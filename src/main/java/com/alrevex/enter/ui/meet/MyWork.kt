/*
 * A WorkManager job that ends a timed connection: it stops the service, then notifies the user,
 * and tapping the notification reopens the main screen marked as coming from it.
 */
package com.alrevex.enter.ui.meet

import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import androidx.core.app.NotificationCompat
import androidx.work.Worker
import androidx.work.WorkerParameters
import com.alrevex.enter.R
import com.alrevex.enter.service.V2RayServiceManager
import com.alrevex.enter.util.Utils

/**
 * Runs when the charged connection time is up: stops the VPN and posts notification 1378, which
 * opens MainActivity2 from "disconnectedNotification".
 */
class MyWork(context: Context, params: WorkerParameters) : Worker(context, params) {

    /**
     * WorkManager calls this on a background thread.
     */
    override fun doWork(): Result {
        Utils.stopVService(applicationContext)
        // NEW_TASK because the activity is started from outside any activity.
        val intent = Intent(applicationContext, MainActivity2::class.java)
            .putExtra("from", "disconnectedNotification")
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        // The request code matches the notification id; UPDATE_CURRENT replaces the extras of an
        // earlier intent with that code, and IMMUTABLE is required for apps targeting Android 12
        // and above.
        val notification = NotificationCompat.Builder(applicationContext, V2RayServiceManager.notificationChannel(applicationContext))
            .setSmallIcon(R.drawable.ic_xray_speed2)
            .setContentTitle(applicationContext.getString(R.string.app_name))
            .setContentText(applicationContext.getString(R.string.notification_time_up))
            .setAutoCancel(true)
            .setContentIntent(PendingIntent.getActivity(applicationContext, 1378, intent,
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT))
            .build()
        (applicationContext.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).notify(1378, notification)
        // Success in every case, so WorkManager does not retry the job.
        return Result.success()
    }
}
