package com.alrevex.enter.service

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import androidx.core.content.ContextCompat
import androidx.lifecycle.MutableLiveData
import libv2ray.Libv2ray
import java.lang.ref.WeakReference

/**
 * Starts and stops the VPN service and holds the core. The service reports running and stopped
 * with the ACTION_STATE broadcast, which the view models listen to.
 */
object V2RayServiceManager {
    const val ACTION_STATE = "com.alrevex.enter.action.STATE"
    const val EXTRA_RUNNING = "running"
    private const val CHANNEL_ID = "vpn"

    val v2rayPoint = Libv2ray.newV2RayPoint()
    var service: WeakReference<V2RayVpnService>? = null

    /** mode: "usr" when the user connects, "sys" when the app brings the VPN up by itself. */
    fun startV2Ray(context: Context, mode: String) {
        val intent = Intent(context.applicationContext, V2RayVpnService::class.java).putExtra("mode", mode)
        ContextCompat.startForegroundService(context, intent)
    }

    fun stopV2Ray() {
        service?.get()?.stopV2Ray()
    }

    /** Milliseconds to the running server, or -1 when it doesn't answer or nothing runs. */
    fun measureDelay(): Long = v2rayPoint.measureDelay()

    /** Keeps state up to date with the service's broadcasts, starting from the core's state now. */
    fun registerStateReceiver(context: Context, state: MutableLiveData<Boolean>): BroadcastReceiver {
        val receiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                state.value = intent.getBooleanExtra(EXTRA_RUNNING, false)
            }
        }
        ContextCompat.registerReceiver(context, receiver, IntentFilter(ACTION_STATE), ContextCompat.RECEIVER_NOT_EXPORTED)
        state.value = v2rayPoint.isRunning
        return receiver
    }

    fun notificationChannel(context: Context): String {
        val channel = NotificationChannel(CHANNEL_ID, "VPN", NotificationManager.IMPORTANCE_LOW)
        context.getSystemService(NotificationManager::class.java).createNotificationChannel(channel)
        return CHANNEL_ID
    }
}
