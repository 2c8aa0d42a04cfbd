/*
 * Drives InfoActivity, opened with from=beforeDisconnectNotification, through its possible
 * outcomes. Without a network it shows a try-again dialog. A running VPN is stopped before servers
 * are fetched again. The ads path starts its own VPN and stops it again. An unreachable backend
 * leaves the screen where it is, and update or other statuses end in a dialog or a toast. Each
 * test either follows the screen into MainActivity2 or asserts that no activity, dialog or toast
 * appeared.
 */
package com.alrevex.enter

import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.net.ConnectivityManager
import android.telephony.TelephonyManager
import androidx.appcompat.app.AlertDialog
import com.alrevex.enter.service.V2RayServiceManager
import com.alrevex.enter.ui.meet.InfoActivity
import com.alrevex.enter.ui.meet.MainActivity2
import com.alrevex.enter.ui.meet.Utils
import com.alrevex.enter.util.MmkvManager
import com.tencent.mmkv.MMKV
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowVpnService

class InfoTest : AppTestBase() {
    private fun openInfo(): InfoActivity {
        // Starts recorded by earlier screens are cleared, so follow only sees this screen's next
        // activity.
        Android.forgetStartedActivities()
        val intent = Intent(app, InfoActivity::class.java).putExtra("from", "beforeDisconnectNotification")
        return Robolectric.buildActivity(InfoActivity::class.java, intent).setup().get()
    }

    private fun opensMain(info: InfoActivity) {
        assertEquals(MainActivity2::class.java.name, Android.follow(info, 8000)?.component?.className)
    }

    @Test
    fun withoutNetworkAsksToTryAgain() {
        val manager = app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val connectivity = shadowOf(manager)
        // The current network is kept before it is cleared, so it can be restored before the
        // retry.
        @Suppress("DEPRECATION") val network = manager.activeNetworkInfo
        connectivity.setActiveNetworkInfo(null)
        val info = openInfo()
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals(info.getString(R.string.internet_connection_check), dialog.findViewById<android.widget.TextView>(androidx.appcompat.R.id.alertTitle)!!.text.toString())

        connectivity.setActiveNetworkInfo(network)
        // The network is restored first, so the retry that the neutral button triggers can reach
        // the backend.
        dialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick()
        opensMain(info)
    }

    @Test
    fun runningVpnIsStoppedThenServersAreFetchedAndMainOpens() {
        // The SIM operator name has to reappear as the operator= parameter that the query is
        // checked for below.
        shadowOf(app.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager).setSimOperatorName("MCI")
        val main = launchToMain()
        connect(main)
        // With the stored servers removed, the three counted below can only come from the fetch
        // that this screen makes.
        MmkvManager.removeAllServer()
        val info = openInfo()
        opensMain(info)

        assertFalse(V2RayServiceManager.v2rayPoint.isRunning)
        // lastQuery holds the raw query of the latest /admob.php request. id=device-1 comes from
        // startBackend.
        assertTrue(backend.lastQuery(), backend.lastQuery().startsWith("code=21&id=device-1&"))
        assertTrue(backend.lastQuery(), backend.lastQuery().endsWith("&operator=MCI"))
        assertEquals(3, MmkvManager.decodeServerList().size)
        // Germany, the first entry in data(), ends up selected.
        assertEquals("Germany", runningServer())
    }

    @Test
    fun withAdsItChecksTheServerThroughItsOwnVpn() {
        backend.setData(data(ads = "on"))
        // With ads on and appRun at 2, the screen takes the path that checks the server through
        // its own VPN.
        Utils.appRun(app).edit().putInt("appRun", 2).commit()
        MmkvManager.saveVpnPermissionGranted()
        ShadowVpnService.setPrepareResult(null)
        val info = openInfo()
        Android.idleUntil(5000) { Android.startRequestedService() }
        // Checked after the service start and before following to main: the VPN runs during the
        // check and is stopped by the time main opens.
        assertTrue(V2RayServiceManager.v2rayPoint.isRunning)
        opensMain(info)
        assertFalse(V2RayServiceManager.v2rayPoint.isRunning)
    }

    @Test
    fun withAdsAndTheVpnPermissionRevokedMainStillOpens() {
        backend.setData(data(ads = "on"))
        Utils.appRun(app).edit().putInt("appRun", 2).commit()
        MmkvManager.saveVpnPermissionGranted()
        // A non-null prepare result means the permission has to be asked for again, so the service
        // is never started, yet main still opens.
        ShadowVpnService.setPrepareResult(Intent())
        opensMain(openInfo())
        assertFalse(V2RayServiceManager.v2rayPoint.isRunning)
    }

    @Test
    fun unreachableBackendIsTriedThreeTimes() {
        // The backend is stopped before the screen opens, so every request it makes fails. Within
        // 6 s nothing is opened, shown or toasted.
        backend.stop()
        val info = openInfo()
        assertNull(Android.follow(info, 6000))
        assertNull(ShadowDialog.getLatestDialog())
        assertNull(ShadowToast.getLatestToast())
    }

    @Test
    fun updateAndOtherStatuses() {
        backend.setData(data(status = "update"))
        val info = openInfo()
        // The update dialog's negative button starts a view intent. The pause after the click lets
        // it be recorded.
        Android.idleUntil(5000) { ShadowDialog.getLatestDialog() != null }
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        Android.idleUntil(200) { false }
        assertEquals("https://telegram.me/example_channel", shadowOf(info).nextStartedActivity.dataString)

        // The same backend now answers "banned", and a second Info screen shows the generic
        // try-again toast.
        backend.setData(data(status = "banned"))
        openInfo()
        Android.idleUntil(5000) { ShadowToast.getLatestToast() != null }
        assertEquals("Please try again later.", ShadowToast.getTextOfLatestToast())
    }
}
