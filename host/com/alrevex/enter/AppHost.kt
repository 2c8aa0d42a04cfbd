package com.alrevex.enter

import android.app.Activity
import android.app.NotificationManager
import android.content.Intent
import android.os.SystemClock
import android.provider.Settings
import android.view.View
import android.widget.TextView
import androidx.test.core.app.ApplicationProvider
import backend.Backend
import com.alrevex.enter.service.V2RayServiceManager
import com.alrevex.enter.service.V2RayVpnService
import com.alrevex.enter.ui.meet.InfoActivity
import com.alrevex.enter.ui.meet.MainActivity2
import com.alrevex.enter.ui.meet.SplashActivity
import libv2ray.Libv2ray
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowVpnService
import java.nio.file.Paths
import java.util.concurrent.TimeUnit

/**
 * The start host: does Android's part and no more. It starts the backend stand-in with its shipped
 * data (stubs/backend/data.json), gives the device an id, opens SplashActivity as the launcher
 * does, follows the activity it starts into MainActivity2 and prints what each screen shows. On
 * the main screen it opens the server list, then connects (accepting the system's VPN permission
 * dialog and starting the service the app asks for), tests the connection and disconnects; then
 * connects again and taps the VPN's notification, which opens InfoActivity.
 * Run it with the README's start command.
 */
@RunWith(RobolectricTestRunner::class)
class AppHost {

    @Test
    fun start() {
        val data = Backend.readData(Paths.get("stubs/backend/data.json"))
        val backend = Backend(data.getInt("port"), data)
        try {
            System.setProperty(Libv2ray.BACKEND_PROPERTY, backend.url())
            Settings.Secure.putString(ApplicationProvider.getApplicationContext<AngApplication>().contentResolver,
                Settings.Secure.ANDROID_ID, "host-device")
            val launch = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
            val splash = Robolectric.buildActivity(SplashActivity::class.java, launch).setup().get()
            show("SplashActivity", splash.window.decorView)
            val next = Android.follow(splash, 5000)
            show("SplashActivity", splash.window.decorView)
            if (next?.component?.className != MainActivity2::class.java.name) {
                println("SplashActivity stays: nothing else opened")
                return
            }
            val main = Robolectric.buildActivity(MainActivity2::class.java, next).setup().get()
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS)
            show("MainActivity2", main.window.decorView)
            println("MainActivity2 servers: " + main.mainViewModel.serversCache.joinToString { it.config.remarks })
            main.findViewById<View>(R.id.cardServers).performClick()
            val sheet = main.findViewById<View>(R.id.vertically_scrolling_side_sheet_container)
            Android.idleUntil(5000) { Android.texts(sheet).count { it.endsWith(" ms") || it == "✕" } == data.getJSONArray("servers").length() }
            show("Side sheet", sheet)
            main.findViewById<View>(R.id.close_icon_button).performClick()

            // Connect: the system's VPN permission dialog is accepted, then the service starts.
            main.findViewById<View>(R.id.btnConnect).performClick()
            val permission = shadowOf(main).nextStartedActivityForResult
            if (permission != null) {
                println("VPN permission requested: accepted")
                ShadowVpnService.setPrepareResult(null)
                shadowOf(main).receiveResult(permission.intent, Activity.RESULT_OK, null)
            }
            show("MainActivity2", main.window.decorView)
            Android.idleUntil(5000) { Android.startRequestedService() }
            val status = main.findViewById<TextView>(R.id.textConnectionStatus2)
            Android.idleUntil(2000) { status.text == main.getString(R.string.connected) }
            show("MainActivity2", main.window.decorView)
            main.findViewById<View>(R.id.linGetPing).performClick()
            Android.idleUntil(3000) { status.text.contains("ms") }
            show("MainActivity2", main.window.decorView)
            main.findViewById<View>(R.id.btnConnect).performClick()
            Android.idleUntil(2000) { status.text == main.getString(R.string.not_connected) }
            show("MainActivity2", main.window.decorView)

            // Connected again, the user taps the VPN's notification: InfoActivity opens.
            main.findViewById<View>(R.id.btnConnect).performClick()
            Android.idleUntil(5000) { Android.startRequestedService() }
            Android.idleUntil(2000) { status.text == main.getString(R.string.connected) }
            show("MainActivity2", main.window.decorView)
            val app = ApplicationProvider.getApplicationContext<AngApplication>()
            Android.forgetStartedActivities()
            shadowOf(app.getSystemService(NotificationManager::class.java)).getNotification(V2RayVpnService.NOTIFICATION_ID)
                .contentIntent.send()
            val info = Robolectric.buildActivity(InfoActivity::class.java, shadowOf(app).nextStartedActivity).setup().get()
            show("InfoActivity", info.window.decorView)
            val again = Android.follow(info, 8000)
            show("InfoActivity", info.window.decorView)
            val main2 = Robolectric.buildActivity(MainActivity2::class.java, again).setup().get()
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS)
            show("MainActivity2", main2.window.decorView)
        } finally {
            backend.stop()
        }
    }

    private fun show(screen: String, root: View) {
        println("$screen shows: " + Android.texts(root).joinToString(" | "))
    }
}

/** Android's part that the host and the tests share. */
object Android {
    /** Forgets the activities started so far (such as the notification permission request). */
    fun forgetStartedActivities() {
        while (shadowOf(ApplicationProvider.getApplicationContext<AngApplication>()).nextStartedActivity != null) {
            // dropped
        }
    }

    /** Runs the main looper until the activity starts another one, or the time is up. */
    fun follow(activity: android.app.Activity, timeoutMs: Long): Intent? {
        var intent: Intent? = null
        idleUntil(timeoutMs) { shadowOf(activity).nextStartedActivity?.also { intent = it } != null }
        return intent
    }

    /**
     * Runs the main looper (and waits for background work) until the condition holds, or until
     * the time is up both on the looper's clock and on the wall clock.
     */
    fun idleUntil(timeoutMs: Long, condition: () -> Boolean): Boolean {
        val end = System.currentTimeMillis() + timeoutMs
        val looperEnd = SystemClock.uptimeMillis() + timeoutMs
        while (System.currentTimeMillis() < end || SystemClock.uptimeMillis() < looperEnd) {
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS)
            if (condition()) return true
            Thread.sleep(20)
        }
        return condition()
    }

    /**
     * Starts the service that the app asked for, as Android does: the running instance gets the
     * new start, or a new one is created.
     */
    fun startRequestedService(): Boolean {
        val intent = shadowOf(ApplicationProvider.getApplicationContext<AngApplication>()).nextStartedService ?: return false
        val running = V2RayServiceManager.service?.get()
        if (running != null) {
            running.onStartCommand(intent, 0, 2)
        } else {
            Robolectric.buildService(V2RayVpnService::class.java, intent).create().startCommand(0, 1)
        }
        return true
    }

    /** The visible texts under a view, in layout order. */
    fun texts(view: View): List<String> {
        if (view.visibility != View.VISIBLE) return emptyList()
        if (view is TextView) return listOf(view.text.toString()).filter { it.isNotEmpty() }
        if (view !is android.view.ViewGroup) return emptyList()
        return (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
    }
}
