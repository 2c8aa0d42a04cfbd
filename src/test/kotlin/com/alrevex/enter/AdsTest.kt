/*
 * Robolectric tests of the flows that run when the backend switches ads on: splash progress and
 * handoff, connecting and disconnecting, falling back to a smart location, the rate sheet and its
 * six-hour charge, the native ad after the time-up notification, and the drawer's links. Most
 * cases loop twice, once with an ad fill and once without, using helpers from AppTestBase.
 */
package com.alrevex.enter

import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.net.Uri
import android.telephony.TelephonyManager
import android.view.View
import android.widget.TextView
import androidx.core.widget.doAfterTextChanged
import androidx.work.WorkManager
import com.alrevex.enter.service.V2RayServiceManager
import com.alrevex.enter.ui.meet.MainActivity2
import com.alrevex.enter.ui.meet.SplashActivity
import com.alrevex.enter.ui.meet.Utils
import com.alrevex.enter.util.MmkvManager
import com.google.android.gms.ads.MobileAds
import com.google.android.gms.ads.nativead.NativeAdView
import com.google.android.material.elevation.SurfaceColors
import com.tencent.mmkv.MMKV
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowVpnService
import java.util.concurrent.TimeUnit

class AdsTest : AppTestBase() {
    /**
     * A getter, so every read opens the same XRAY store that MmkvManager writes.
     */
    private val xray get() = MMKV.mmkvWithID(MmkvManager.ID_XRAY, MMKV.MULTI_PROCESS_MODE)

    @Before
    fun adsOn() {
        // Runs before every test, so every flow sees ads switched on.
        backend.setData(data(ads = "on"))
    }

    @Test
    fun splashWithAdsOpensMainAfterTheInterstitial() {
        // Runs without a fill first, then with one, each on a fresh splash.
        for (fill in listOf(false, true)) {
            if (fill) MobileAds.fillNextLoad()
            val splash = Robolectric.buildActivity(SplashActivity::class.java).create().get()
            val percentages = mutableListOf<String>()
            // Records each text the progress label shows.
            splash.view<TextView>(R.id.textPercentage).doAfterTextChanged { percentages.add(it.toString()) }
            val next = Android.follow(splash, 5000)

            assertEquals(MainActivity2::class.java.name, next?.component?.className)
            // The status answer's ad switch and native unit were stored under the keys the screens
            // read.
            assertEquals("on", xray.decodeString("MIFA_KEYS_IS_ADD_ON"))
            assertEquals("native", xray.decodeString("MIFA_KEYS_UNIT_NATIVE"))
            // A filled ad adds a 70% step between 60% and 100%.
            assertEquals(if (fill) listOf("30%", "40%", "50%", "60%", "70%", "100%") else listOf("30%", "40%", "50%", "60%", "100%"), percentages)
        }
    }

    @Test
    fun connectAndDisconnectWithAds() {
        val main = launchToMain()
        for (fill in listOf(false, true)) {
            // A fill is queued before both the connect and the disconnect clicks, so both ad paths
            // run with and without an ad.
            if (fill) MobileAds.fillNextLoad()
            connect(main)
            if (fill) MobileAds.fillNextLoad()
            main.view<View>(R.id.btnConnect).performClick()
            // The status changes at once, before the core has stopped.
            assertEquals(main.getString(R.string.disconnecting), status(main))
            Android.idleUntil(2000) { status(main) == main.getString(R.string.not_connected) }
            // The core is checked as stopped only after the status settles.
            assertFalse(V2RayServiceManager.v2rayPoint.isRunning)
        }
    }

    @Test
    fun pickedServerThatDoesNotAnswerOffersSmartLocation() {
        val main = launchToMain()
        // A null prepare result means VPN permission is already granted, so no consent screen
        // appears.
        ShadowVpnService.setPrepareResult(null)
        for (yes in listOf(false, true)) {
            // Cleared each round so getLatestDialog returns this round's dialog.
            ShadowDialog.reset()
            main.view<View>(R.id.cardServers).performClick()
            // The third row, which the later asserts treat as a server named France that does not
            // answer.
            sideRows(main)[2].performClick()
            Android.idleUntil(3000) { Android.startRequestedService() }
            Android.idleUntil(3000) { ShadowDialog.getLatestDialog() != null }
            val dialog = ShadowDialog.getLatestDialog() as androidx.appcompat.app.AlertDialog
            assertEquals(main.getString(R.string.serverNotWorking), dialog.findViewById<TextView>(android.R.id.message)!!.text.toString())

            dialog.getButton(if (yes) android.content.DialogInterface.BUTTON_POSITIVE else android.content.DialogInterface.BUTTON_NEGATIVE).performClick()
            if (yes) {
                Android.idleUntil(5000) { Android.startRequestedService() }
                // Waits for a connection to some other server chosen by the smart location.
                Android.idleUntil(2000) { status(main) == main.getString(R.string.connected) && runningServer() != "France" }
                assertTrue(main.isSmartLocation)
                assertTrue(runningServer(), runningServer() != "France")
            } else {
                // Lets the looper run for 500 ms; the condition never holds.
                Android.idleUntil(500) { false }
                // Declining leaves the button usable to stop the attempt.
                assertTrue(main.view<View>(R.id.btnConnect).isEnabled)
                main.view<View>(R.id.btnConnect).performClick()
                Android.idleUntil(2000) { status(main) == main.getString(R.string.not_connected) }
            }
            assertEquals(if (yes) main.getString(R.string.connected) else main.getString(R.string.not_connected), status(main))
        }
    }

    @Test
    fun rateSheetAfterTheAfterConnectAdForIranianUsers() {
        val telephony = shadowOf(app.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager)
        Utils.appRun(app).edit().putInt("appRun", 1).commit()
        // An operator outside the Iranian list, an Iranian one already rated, and an Iranian one
        // not rated; only the last shows the sheet.
        for ((operator, rated, shows) in listOf(Triple("Vodafone", false, false), Triple("MCI", true, false), Triple("MCI", false, true))) {
            telephony.setSimOperatorName(operator)
            Utils.appRun(app).edit().putBoolean("rated", rated).commit()
            val main = launchToMain()
            MobileAds.fillNextLoad()
            connect(main)
            // The sheet is looked up by the tag it is added with.
            val sheet = main.supportFragmentManager.findFragmentByTag("AllBottomSh")
            assertEquals(shows, sheet != null)
            if (shows) {
                sheet!!.requireView().findViewById<View>(R.id.btnRate).performClick()
                val store = shadowOf(app).nextStartedActivity
                // The store intent targets the Play Store app.
                assertEquals("com.android.vending", store.`package`)
                assertTrue(Utils.appRun(app).getBoolean("rated", false))
                // The pause and resume is what applies the charge after rating.
                mainController.pause().resume()
                Android.idleUntil(500) { false }
                // Exactly one charge job, with a fixed id and a six-hour delay.
                val work = WorkManager.getInstance(app).getWorkInfosByTag("myVWorkerXray").get().single()
                assertEquals("8ee41c74-a265-4bfd-a675-d9dde16dc496", work.id.toString())
                assertEquals(TimeUnit.HOURS.toMillis(6), work.initialDelayMillis)
                assertEquals("اتصال به مدت 6 ساعت شارژ شد.", ShadowToast.getTextOfLatestToast())
            }
            // Every round ends disconnected so the next one starts clean.
            main.view<View>(R.id.btnConnect).performClick()
            Android.idleUntil(2000) { status(main) == main.getString(R.string.not_connected) }
        }
    }

    @Test
    fun nativeAdFromTheDisconnectNotification() {
        // The ad settings are saved directly because this path skips the splash.
        MmkvManager.saveMifaKeys(data(ads = "on"))
        for (fill in listOf(true, false)) {
            if (fill) MobileAds.fillNextLoad()
            // Opens the main screen as the notification's tap would.
            val main = openMain(Intent(app, MainActivity2::class.java).putExtra("from", "disconnectedNotification"))
            Android.idleUntil(500) { false }
            val frame = main.view<android.widget.FrameLayout>(R.id.adFrame)
            // With a fill, the frame holds only the native ad view; without one, the navigation
            // bar keeps the base surface colour.
            assertEquals(fill, frame.childCount == 1 && frame.getChildAt(0) is NativeAdView)
            if (!fill) assertEquals(SurfaceColors.SURFACE_0.getColor(main), main.window.navigationBarColor)
            // Destroyed each round so the next round opens a new screen.
            mainController.destroy()
        }
    }

    @Test
    fun drawerOpensTheStoreChannelAndPrivacyPages() {
        val main = launchToMain()
        val menu = main.view<com.google.android.material.navigation.NavigationView>(R.id.navView).menu
        // Selects a menu item and returns the intent it started.
        fun select(id: Int): Intent {
            main.onNavigationItemSelected(menu.findItem(id))
            return shadowOf(app).nextStartedActivity
        }
        val share = select(R.id.share_vpn)
        // Share wraps the store link in a chooser.
        assertEquals(Intent.ACTION_CHOOSER, share.action)
        assertEquals("https://play.google.com/store/apps/details?id=com.alrevex.enter",
            share.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!.getStringExtra(Intent.EXTRA_TEXT))
        assertEquals("https://telegram.me/example_channel", select(R.id.tel_channel).dataString)
        assertEquals("https://sites.google.com/view/example-app/home", select(R.id.privacy).dataString)
        // Both items aim at the Play Store app.
        for (id in listOf(R.id.rate_app, R.id.update_app)) {
            assertEquals("com.android.vending", select(id).`package`)
        }

        val store = Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.alrevex.enter"))
        // Lets a browser resolve the plain store link.
        shadowOf(app.packageManager).addResolveInfoForIntent(store, ResolveInfo().apply {
            activityInfo = ActivityInfo().apply { packageName = "org.browser"; name = "Browser" }
        })
        // Unresolvable intents now throw, so the Play Store copy fails and the plain intent, which
        // has no package, is started instead.
        shadowOf(app).checkActivities(true)
        val viewer = select(R.id.rate_app)
        assertNull(viewer.`package`)
        assertEquals(store.dataString, viewer.dataString)
    }
}
