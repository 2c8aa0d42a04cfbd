/*
 * Runs SplashActivity against AppTestBase's backend for three answers: ok, update, and a refusal
 * when no device id is set. With ok, it records every progress text the splash shows and checks
 * the raw links saved under "config". It then checks that a MainActivity2 opened from the splash's
 * intent lists the servers in order. With update, it presses both dialog buttons and reads the two
 * intents they start. With no id, the splash shows a toast, hides its progress texts and opens
 * nothing.
 */
package com.alrevex.enter

import android.content.Intent
import android.view.View
import android.widget.TextView
import androidx.core.widget.doAfterTextChanged
import com.alrevex.enter.ui.meet.SplashActivity
import com.alrevex.enter.ui.meet.Utils
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast

class SplashTest : AppTestBase() {

    @Test
    fun okStatusStoresServersAndOpensMainWithThem() {
        // Only create() is called, so the watcher is attached before later updates. The text
        // present after onCreate is recorded first.
        val splash = Robolectric.buildActivity(SplashActivity::class.java).create().get()
        val percentages = mutableListOf(splash.view<TextView>(R.id.textPercentage).text.toString())
        splash.view<TextView>(R.id.textPercentage).doAfterTextChanged { percentages.add(it.toString()) }
        val next = Android.follow(splash, 5000)!!

        assertEquals(listOf("10%", "30%", "40%", "50%", "100%"), percentages)
        // Every link is stored followed by "\n", in data()'s order.
        assertEquals("$vlessUp\n$vmessUp\n$vlessDown\n", Utils.getConfig(app).getString("config", null))
        val main = openMain(next)
        assertEquals(listOf("Germany", "Netherlands", "France"), main.mainViewModel.serversCache.map { it.config.remarks })
    }

    @Test
    fun updateStatusShowsTheUpdateDialog() {
        backend.setData(data(status = "update"))
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        Android.idleUntil(3000) { ShadowDialog.getLatestDialog() != null }
        val dialog = ShadowDialog.getLatestDialog() as androidx.appcompat.app.AlertDialog

        dialog.getButton(android.content.DialogInterface.BUTTON_NEGATIVE).performClick()
        // Running the main looper's posted work lets the started activity be recorded.
        ShadowLooper.idleMainLooper()
        val mail = shadowOf(splash).nextStartedActivity
        assertEquals(Intent.ACTION_SENDTO, mail.action)
        // The mail body carries the device id set in startBackend.
        assertEquals("DeviceID : device-1\n", mail.getStringExtra(Intent.EXTRA_TEXT))

        dialog.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick()
        ShadowLooper.idleMainLooper()
        val store = shadowOf(splash).nextStartedActivity
        assertEquals("com.android.vending", store.`package`)
        assertEquals("https://play.google.com/store/apps/details?id=com.alrevex.enter", store.dataString)
        // After both intents have been read none remains, so exactly two activities were started.
        assertNull(shadowOf(splash).nextStartedActivity)
    }

    @Test
    fun requestWithoutDeviceIdIsRefused() {
        // With no ANDROID_ID, the request goes out without an id, and Backend answers
        // {"status":"error"}.
        android.provider.Settings.Secure.putString(app.contentResolver, android.provider.Settings.Secure.ANDROID_ID, null)
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        Android.idleUntil(3000) { ShadowToast.getLatestToast() != null }

        assertEquals("Please try again later.", ShadowToast.getTextOfLatestToast())
        assertEquals(View.INVISIBLE, splash.view<View>(R.id.textPercentage).visibility)
        assertEquals(View.INVISIBLE, splash.view<View>(R.id.textView2).visibility)
        // A null result means no next screen was started within 1.5 s.
        assertNull(Android.follow(splash, 1500))
    }
}
