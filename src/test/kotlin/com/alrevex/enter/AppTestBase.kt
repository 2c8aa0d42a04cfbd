/*
 * Before each test, startBackend wipes the three MMKV stores and the app-run preferences. It then
 * starts a Backend on a free port and points libv2ray at its URL through a system property. It
 * also installs a WorkManager that runs work synchronously. After each test, stopBackend stops the
 * VPN loop, then the backend, then every socket the test opened. The helpers share two pieces of
 * state: the backend and mainController, which openMain sets. Screen tests normally call
 * launchToMain first, then connect or sideRows on the MainActivity2 it returns.
 */
package com.alrevex.enter

import android.app.Activity
import android.content.Intent
import android.provider.Settings
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import org.junit.Assert.assertEquals
import org.robolectric.shadows.ShadowVpnService
import androidx.test.core.app.ApplicationProvider
import backend.Backend
import com.alrevex.enter.service.V2RayServiceManager
import com.alrevex.enter.ui.meet.MainActivity2
import com.alrevex.enter.ui.meet.SplashActivity
import com.alrevex.enter.util.MmkvManager
import com.tencent.mmkv.MMKV
import libv2ray.Libv2ray
import org.json.JSONObject
import androidx.work.Configuration
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows
import java.net.ServerSocket
import java.util.Base64

/**
 * Each test gets an empty store, a device id and its own backend stand-in on a free port, with
 * two servers that answer on this machine and one that doesn't.
 */
@RunWith(RobolectricTestRunner::class)
abstract class AppTestBase {
    protected val app: AngApplication get() = ApplicationProvider.getApplicationContext()
    protected lateinit var backend: Backend

    /** A listening socket stands for the servers that answer. */
    protected val answering = ServerSocket(0)
    /**
     * This is a getter, yet it yields the same link on every read, because answering binds its
     * port once when the test instance is built. The reality parameters (security, pbk=key) are
     * what importRules later reads back.
     */
    protected val vlessUp get() = "vless://5c1e3d7a-2f0b-4c7e-9a51-6f2d8e4b1a90@127.0.0.1:${answering.localPort}?security=reality&sni=example.org&fp=chrome&pbk=key&sid=ab&type=tcp&flow=xtls-rprx-vision#Germany"
    /**
     * The vmess link is the standard padded java.util.Base64 form of a JSON body that uses the
     * same loopback port, with "Netherlands" as its remark.
     */
    protected val vmessUp get() = "vmess://" + Base64.getEncoder().encodeToString(
        """{"v":"2","ps":"Netherlands","add":"127.0.0.1","port":"${answering.localPort}","id":"a3482e88-686a-4a58-8126-99c9df64b7bf","aid":"0","net":"tcp","tls":""}""".toByteArray())
    /**
     * Nothing listens on port 1 here, so this is the server whose ping is expected to fail.
     */
    protected val vlessDown = "vless://5c1e3d7a-2f0b-4c7e-9a51-6f2d8e4b1a90@127.0.0.1:1?security=none&type=tcp#France"

    /** Port of a server whose accept queue is full: a connect to it hangs until its timeout. */
    protected fun slowPort(): Int {
        // A backlog of 1 and no accept() call means the accept queue fills. Each probe socket is
        // kept open in closing so that it keeps its place in the queue. The loop stops at the
        // first 300 ms timeout. After 10 connects without one, it returns the port anyway.
        val slow = ServerSocket(0, 1).also { closing += it }
        for (i in 0 until 10) {
            val socket = java.net.Socket().also { closing += it }
            try {
                socket.connect(java.net.InetSocketAddress("127.0.0.1", slow.localPort), 300)
            } catch (e: java.net.SocketTimeoutException) {
                break
            }
        }
        return slow.localPort
    }
    /**
     * Everything added here is closed in stopBackend. The list is set up when the instance is
     * built, so it exists before any test calls slowPort.
     */
    private val closing = mutableListOf<java.io.Closeable>()

    /**
     * Status defaults to "ok" and ads to "off". The servers keep the order vlessUp, vmessUp,
     * vlessDown, which is why tests expect Germany, Netherlands, France in that order.
     */
    protected fun data(status: String = "ok", ads: String = "off") = JSONObject()
        .put("status", status).put("package_name", "com.alrevex.enter").put("admob_status", ads)
        .put("app_id", "app").put("unit_before_connect", "before").put("unit_after_connect", "after")
        .put("unit_change", "change").put("unit_disconnect", "disconnect").put("unit_native", "native")
        .put("servers", org.json.JSONArray(listOf(vlessUp, vmessUp, vlessDown).map { JSONObject().put("config", it) }))

    @Before
    fun startBackend() {
        listOf(MmkvManager.ID_MAIN, MmkvManager.ID_SERVER_CONFIG, MmkvManager.ID_XRAY).forEach {
            MMKV.mmkvWithID(it, MMKV.MULTI_PROCESS_MODE).clearAll()
        }
        // Port 0 picks a free port. The backend has to be started before url() is read, because
        // url() reports the port it actually bound.
        backend = Backend(0, data())
        System.setProperty(Libv2ray.BACKEND_PROPERTY, backend.url())
        // "device-1" is the id that tests later expect in the backend's query and in the update
        // mail text.
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, "device-1")
        // With SynchronousExecutor, enqueued work is recorded at once, so tests can read its
        // WorkInfo straight after connecting.
        WorkManagerTestInitHelper.initializeTestWorkManager(app, Configuration.Builder().setExecutor(SynchronousExecutor()).build())
        // Tests set appRun in these preferences, for example to 2, to choose a path, so it must
        // start empty.
        com.alrevex.enter.ui.meet.Utils.appRun(app).edit().clear().commit()
        // Each call removes one queued request. The empty loop therefore runs until the queue is
        // drained, and later waits on a service start only see this test's requests.
        while (Shadows.shadowOf(app).nextStartedService != null) {
            // a start request left by an earlier test's screen
        }
    }

    @After
    fun stopBackend() {
        // V2RayServiceManager is reached statically, so a loop left running here would still be
        // running in the next test.
        V2RayServiceManager.stopV2Ray()
        V2RayServiceManager.v2rayPoint.stopLoop()
        backend.stop()
        answering.close()
        closing.forEach { it.close() }
    }

    /** Opens the splash as the launcher does and follows it into the main screen. */
    protected fun launchToMain(): MainActivity2 {
        // Starts that earlier screens recorded are dropped, so follow only sees what the splash
        // starts.
        Android.forgetStartedActivities()
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        // The result is the intent the splash started within 5000 ms, or null if it started none.
        val next = Android.follow(splash, 5000)
        assertEquals(MainActivity2::class.java.name, next?.component?.className)
        // The main screen is built from the splash's own intent, so any extras the splash put on
        // it reach MainActivity2.
        return openMain(next!!)
    }

    /**
     * Set only by openMain. Reading it before openMain has run throws, because it is lateinit.
     */
    protected lateinit var mainController: org.robolectric.android.controller.ActivityController<MainActivity2>

    protected fun openMain(intent: Intent): MainActivity2 {
        mainController = Robolectric.buildActivity(MainActivity2::class.java, intent).setup()
        val main = mainController.get()
        // The condition never holds, so this is a pause that lets the new screen's posted work
        // run.
        Android.idleUntil(200) { false }
        return main
    }

    protected fun status(main: MainActivity2) = main.view<TextView>(R.id.textConnectionStatus).text.toString()

    /**
     * Returns the remarks of the server MmkvManager holds as selected, or null when none is
     * selected.
     */
    protected fun runningServer(): String? = MmkvManager.decodeSelectedServer()?.remarks

    /** Taps connect with the VPN permission held, and plays Android's part until connected. */
    protected fun connect(main: MainActivity2) {
        // A null prepare result means VpnService.prepare reports the permission as already held,
        // so no permission screen is started.
        ShadowVpnService.setPrepareResult(null)
        main.view<View>(R.id.btnConnect).performClick()
        // There are two waits: first until the requested service start has been played out, then
        // up to 1 s for the status text to read connected.
        Android.idleUntil(5000) { Android.startRequestedService() }
        Android.idleUntil(1000) { status(main) == main.getString(R.string.connected) }
        assertEquals(main.getString(R.string.connected), status(main))
    }

    /** The side sheet's rows, laid out. */
    protected fun sideRows(main: MainActivity2): List<View> {
        val list = main.view<RecyclerView>(R.id.sideRecyclerView)
        // A RecyclerView creates no rows until it is measured and laid out. The fixed 600×2000 px
        // size leaves room for the three servers' rows.
        list.measure(View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 600, 2000)
        return (0 until list.childCount).map { list.getChildAt(it) }
    }

    /**
     * T is inferred at each call site, so asking for the wrong view type fails at the cast.
     */
    protected fun <T : View> Activity.view(id: Int): T = findViewById(id)
}
