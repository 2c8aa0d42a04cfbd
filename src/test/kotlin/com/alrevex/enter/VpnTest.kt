/*
 * Drives the connect button and what follows it on MainActivity2, using the backend's three
 * servers. A connect asks for the VPN permission when it is not held. It picks one of the two
 * answering loopback servers, starts the service and schedules a worker tagged myVWorkerXray with
 * a 60-minute initial delay. Running that worker early disconnects and posts a notification that
 * reopens the main screen. Other tests cover a server picked in the side sheet, canceling while
 * connecting, reopening or stopping while connected, the ping row, and the blocked dialog shown
 * when no server answers.
 */
package com.alrevex.enter

import android.app.Activity
import android.app.NotificationManager
import android.content.Context
import android.telephony.TelephonyManager
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.core.widget.doAfterTextChanged
import androidx.recyclerview.widget.RecyclerView
import androidx.work.WorkManager
import androidx.work.testing.WorkManagerTestInitHelper
import com.alrevex.enter.service.V2RayServiceManager
import com.alrevex.enter.ui.meet.MainActivity2
import com.alrevex.enter.util.MmkvManager
import com.tencent.mmkv.MMKV
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowVpnService
import java.util.concurrent.TimeUnit

class VpnTest : AppTestBase() {

    @Test
    fun connectAsksForPermissionThenConnectsToTheFastestServer() {
        val main = launchToMain()
        main.view<View>(R.id.btnConnect).performClick()
        // No prepare result has been set yet, so the tap starts the permission screen for a
        // result, and the test takes that request.
        val request = shadowOf(main).nextStartedActivityForResult
        assertNotNull(request)
        // Set before the result is delivered, so any prepare check made after it sees the
        // permission held.
        ShadowVpnService.setPrepareResult(null)
        shadowOf(main).receiveResult(request.intent, Activity.RESULT_OK, null)
        // The status reads connecting as soon as the result arrives, before any wait.
        assertEquals(main.getString(R.string.connecting), status(main))

        Android.idleUntil(5000) { Android.startRequestedService() }
        Android.idleUntil(1000) { status(main) == main.getString(R.string.connected) }
        assertEquals(main.getString(R.string.connected), status(main))
        val server = runningServer()
        // Both answering servers listen on the same port, so either may turn out fastest. France
        // never answers.
        assertTrue(server, server == "Germany" || server == "Netherlands")
        assertEquals(server, main.view<TextView>(R.id.textSelectedServerName).text.toString())
        assertNotNull(main.view<ImageView>(R.id.imageFlag).drawable)
        assertTrue(V2RayServiceManager.v2rayPoint.isRunning)
        assertTrue(V2RayServiceManager.measureDelay() > 0)

        val work = WorkManager.getInstance(app).getWorkInfosByTag("myVWorkerXray").get().single()
        // The worker's initial delay is 60 minutes.
        assertEquals(TimeUnit.MINUTES.toMillis(60), work.initialDelayMillis)
    }

    @Test
    fun connectToTheServerPickedInTheSideSheet() {
        val main = launchToMain()
        ShadowVpnService.setPrepareResult(null)
        main.view<View>(R.id.cardServers).performClick()
        // sideRows lays out the list, so row 1, Netherlands, exists to be clicked.
        sideRows(main)[1].performClick()

        Android.idleUntil(5000) { Android.startRequestedService() }
        Android.idleUntil(1000) { status(main) == main.getString(R.string.connected) }
        assertEquals("Netherlands", runningServer())
        assertEquals("Netherlands", main.view<TextView>(R.id.textSelectedServerName).text.toString())
        // Picking a server by hand turns isSmartLocation off.
        assertFalse(main.isSmartLocation)
    }

    @Test
    fun tapWhileConnectingCancels() {
        // This link is the only server and points at the full accept queue, so probing it hangs.
        // That keeps the screen in its connecting state for the second tap.
        val slow = "vless://5c1e3d7a-2f0b-4c7e-9a51-6f2d8e4b1a90@127.0.0.1:${slowPort()}?type=tcp#Germany"
        backend.setData(data().put("servers", JSONArray().put(JSONObject().put("config", slow))))
        val main = launchToMain()
        ShadowVpnService.setPrepareResult(null)
        main.view<View>(R.id.btnConnect).performClick()
        assertEquals(main.getString(R.string.connecting), status(main))
        main.view<View>(R.id.btnConnect).performClick()
        Android.idleUntil(4000) { false }

        assertEquals(main.getString(R.string.not_connected), status(main))
        // No service start was requested after the cancel.
        assertFalse(Android.startRequestedService())
    }

    @Test
    fun screenOpenedWhileConnectedShowsConnected() {
        connect(launchToMain())
        // A second screen opened from a plain intent still has to show connected, taken from the
        // VPN that is already running.
        val again = openMain(android.content.Intent(app, MainActivity2::class.java))
        assertEquals(again.getString(R.string.connected), status(again))
        assertTrue(again.view<View>(R.id.linGetPing).isEnabled)
    }

    @Test
    fun tapWhileConnectedStopsTheVpn() {
        val main = launchToMain()
        connect(main)
        main.view<View>(R.id.btnConnect).performClick()
        Android.idleUntil(1000) { status(main) == main.getString(R.string.not_connected) }

        assertEquals(main.getString(R.string.not_connected), status(main))
        assertFalse(V2RayServiceManager.v2rayPoint.isRunning)
    }

    @Test
    fun pingRowShowsTheRunningServersDelay() {
        val main = launchToMain()
        connect(main)
        val result = main.view<TextView>(R.id.textConnectionStatus2)
        val shown = mutableListOf<String>()
        // The watcher catches the short-lived testing text, which the final assertion alone would
        // miss.
        result.doAfterTextChanged { shown.add(it.toString()) }
        main.view<View>(R.id.linGetPing).performClick()
        Android.idleUntil(3000) { result.text.contains("ms") }
        assertEquals(main.getString(R.string.connection_test_testing), shown.first())
        assertTrue(result.text.toString(), result.text.matches(Regex("Connected, delay \\d+ ms")))

        // Closing the listener makes the running server unreachable, so the next ping must report
        // failure.
        answering.close()
        main.view<View>(R.id.linGetPing).performClick()
        Android.idleUntil(3000) { result.text == main.getString(R.string.connection_test_fail) }
        assertEquals(main.getString(R.string.connection_test_fail), result.text.toString())
    }

    @Test
    fun noServerAnsweringShowsTheBlockedDialogOnlyOnMci() {
        backend.setData(data().put("servers", JSONArray().put(JSONObject().put("config", vlessDown))))
        val telephony = shadowOf(app.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager)
        // Each pass sets the operator name and relaunches main. Only the second name in this list
        // may bring up the blocked dialog.
        for ((operator, dialog) in listOf("Irancell" to false, "MCI" to true)) {
            telephony.setSimOperatorName(operator)
            // Cleared, so a dialog from the first pass cannot count for the second.
            ShadowDialog.reset()
            val main = launchToMain()
            ShadowVpnService.setPrepareResult(null)
            main.view<View>(R.id.btnConnect).performClick()
            Android.idleUntil(3000) { ShadowDialog.getLatestDialog() != null }

            assertEquals(dialog, ShadowDialog.getLatestDialog() != null)
            if (dialog) assertEquals(main.getString(R.string.hamrah),
                ShadowDialog.getLatestDialog().findViewById<TextView>(androidx.appcompat.R.id.alertTitle).text.toString())
        }
    }

    @Test
    fun timedDisconnectStopsTheVpnAndNotifies() {
        val main = launchToMain()
        connect(main)
        val work = WorkManager.getInstance(app).getWorkInfosByTag("myVWorkerXray").get().single()
        // Marking the initial delay as met runs the worker now, on the synchronous executor,
        // instead of after 60 minutes.
        WorkManagerTestInitHelper.getTestDriver(app)!!.setInitialDelayMet(work.id)
        Android.idleUntil(1000) { status(main) == main.getString(R.string.not_connected) }

        assertFalse(V2RayServiceManager.v2rayPoint.isRunning)
        assertEquals(main.getString(R.string.not_connected), status(main))
        // The notification is read by the id the app posts it under. Sending its content intent
        // must start MainActivity2 with from=disconnectedNotification.
        val notification = shadowOf(app.getSystemService(NotificationManager::class.java)).getNotification(1378)
        notification.contentIntent.send()
        val opened = shadowOf(app).nextStartedActivity
        assertEquals(MainActivity2::class.java.name, opened.component?.className)
        assertEquals("disconnectedNotification", opened.getStringExtra("from"))
        assertNull(ShadowDialog.getLatestDialog())
    }
}
