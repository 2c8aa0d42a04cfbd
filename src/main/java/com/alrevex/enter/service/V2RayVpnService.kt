/*
 * Runs the VPN for the server that MmkvManager reports as selected. Each start stops the core loop
 * and closes the previous interface before building a new one, so a repeated start replaces the
 * running setup rather than adding a second one. With no selected server, or an interface that
 * fails to establish, the service tears itself down. Once running it broadcasts true on
 * ACTION_STATE; stopV2Ray releases the core, interface and notification and broadcasts false.
 */
package com.alrevex.enter.service

import android.app.PendingIntent
import android.content.Intent
import android.net.VpnService
import android.os.ParcelFileDescriptor
import androidx.core.app.NotificationCompat
import com.alrevex.enter.R
import com.alrevex.enter.ui.meet.InfoActivity
import com.alrevex.enter.util.MmkvManager
import com.alrevex.enter.util.Utils
import java.lang.ref.WeakReference
import java.net.InetAddress

/**
 * The VPN: establishes the interface for the selected server, runs the core with that server's
 * xray configuration and keeps an ongoing notification that opens InfoActivity.
 */
class V2RayVpnService : VpnService() {
    /**
     * The established interface. It is null until a start succeeds and null again after stopV2Ray.
     */
    private var tun: ParcelFileDescriptor? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Set first so that later starts and V2RayServiceManager.stopV2Ray reach this instance. On
        // the failure path below, stopV2Ray clears it again.
        V2RayServiceManager.service = WeakReference(this)
        val config = MmkvManager.decodeSelectedServer()
        Utils.log("V2RayVpnService start (${intent?.getStringExtra("mode")}): ${config?.remarks}")
        V2RayServiceManager.v2rayPoint.stopLoop()
        tun?.close()
        tun = config?.let {
            Builder().setSession(it.remarks).setMtu(1500)
                .addAddress(InetAddress.getByName("10.10.14.1"), 30)
                .addRoute(InetAddress.getByName("0.0.0.0"), 0)
                .establish()
        }
        if (config == null || tun == null) {
            stopV2Ray()
            // START_NOT_STICKY keeps the system from restarting a service that had nothing to run.
            return START_NOT_STICKY
        }
        V2RayServiceManager.v2rayPoint.runLoop(config.toXrayJson())
        // The from extra tells InfoActivity that it was opened from this notification.
        val open = Intent(this, InfoActivity::class.java).putExtra("from", "beforeDisconnectNotification")
        // FLAG_UPDATE_CURRENT refreshes the extras of an existing PendingIntent with request code
        // 0, and FLAG_IMMUTABLE stops senders from altering it.
        val notification = NotificationCompat.Builder(this, V2RayServiceManager.notificationChannel(this))
            .setSmallIcon(R.drawable.ic_xray_speed2)
            .setContentTitle(getString(R.string.app_name))
            .setContentText(getString(R.string.notification_running, config.remarks))
            .setOngoing(true)
            .setContentIntent(PendingIntent.getActivity(this, 0, open, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT))
            .build()
        startForeground(NOTIFICATION_ID, notification)
        sendState(true)
        return START_STICKY
    }

    /**
     * Also the failure path of onStartCommand, so the null-safe close is needed. Clearing service
     * makes V2RayServiceManager.stopV2Ray do nothing until the next start.
     */
    fun stopV2Ray() {
        V2RayServiceManager.v2rayPoint.stopLoop()
        tun?.close()
        tun = null
        V2RayServiceManager.service = null
        stopForeground(STOP_FOREGROUND_REMOVE)
        stopSelf()
        sendState(false)
    }

    /**
     * The system calls this when the VPN permission is withdrawn, and the service shuts down as a
     * user stop would.
     */
    override fun onRevoke() {
        stopV2Ray()
    }

    /**
     * setPackage keeps the broadcast inside the app, which matches the not-exported receiver that
     * V2RayServiceManager registers.
     */
    private fun sendState(running: Boolean) {
        sendBroadcast(Intent(V2RayServiceManager.ACTION_STATE).setPackage(packageName)
            .putExtra(V2RayServiceManager.EXTRA_RUNNING, running))
    }

    companion object {
        /**
         * startForeground posts under this id, and the host reads it from NotificationManager to
         * find and tap the notification.
         */
        const val NOTIFICATION_ID = 1
    }
}
