/*
 * Exercises small helpers one at a time, each against a fresh BaseActivity screen or the
 * application context. History.hide and History.show must round-trip a link, and show returns null
 * for input that lacks a separator. The other tests check RecyclerAnim's layout animation, the
 * transparent status bar after edge-to-edge, the inflated bindings' roots and children, and
 * Utils.getUrl's decoding of the stored base64 URL.
 */
package com.alrevex.enter

import android.util.Base64
import android.view.LayoutInflater
import androidx.recyclerview.widget.RecyclerView
import com.alrevex.enter.databinding.ServersSideBinding
import com.alrevex.enter.databinding.TlsLayoutBinding
import com.alrevex.enter.databinding.WidgetSwitchBinding
import com.alrevex.enter.databinding.XraySwitchBinding
import com.alrevex.enter.ui.BaseActivity
import com.alrevex.enter.ui.meet.History
import com.alrevex.enter.ui.meet.RecyclerAnim
import com.alrevex.enter.ui.meet.Utils
import com.alrevex.enter.windowpreferences.WindowPreferencesManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Test
import org.robolectric.Robolectric

class HelpersTest : AppTestBase() {
    /**
     * An empty subclass, so Robolectric can build a BaseActivity with no behaviour of its own.
     */
    class Screen : BaseActivity()

    @Test
    fun historyRoundTripsAndRejectsDataWithoutSeparator() {
        /**
         * show gets only the key and the hidden string, so whatever the second argument adds must
         * travel inside the hidden string.
         */
        val hidden = History.hide("key", "0123456789abcdef", "vless://server")
        assertEquals("vless://server", History.show("key", hidden))
        assertNull(History.show("key", "no separator"))
    }

    @Test
    fun recyclerAnimSchedulesTheFallDownAnimation() {
        val list = RecyclerView(app)
        RecyclerAnim.recyclerAnim(list)
        assertEquals(0.15f, list.layoutAnimation.delay, 0.001f)
        assertNotNull(list.layoutAnimation.animation)
    }

    @Test
    fun edgeToEdgeLetsTheWindowDrawBehindTheBars() {
        val activity = Robolectric.buildActivity(Screen::class.java).setup().get()
        WindowPreferencesManager(activity).applyEdgeToEdgePreference(activity.window)
        assertEquals(android.graphics.Color.TRANSPARENT, activity.window.statusBarColor)
    }

    @Test
    fun bindingsInflateTheirLayouts() {
        val inflater = LayoutInflater.from(Robolectric.buildActivity(Screen::class.java).setup().get())
        val side = ServersSideBinding.inflate(inflater)
        assertSame(side.root, side.verticallyScrollingSideSheetContainer)
        // The TLS layout's root holds exactly eight direct children.
        assertEquals(8, TlsLayoutBinding.inflate(inflater).root.childCount)
        val widget = WidgetSwitchBinding.inflate(inflater)
        assertSame(widget.root, widget.layoutSwitch)
        assertNotNull(XraySwitchBinding.inflate(inflater).root)
    }

    @Test
    fun getUrlDecodesTheStoredUrl() {
        // A stored value that is not valid base64 makes getUrl return "" rather than throw.
        Utils.getMainUrl(app).edit().putString("url", "not base64!").commit()
        assertEquals("", Utils.getUrl())
        // Base64.DEFAULT ends the encoded text with a newline, so getUrl must give back the URL
        // without it.
        Utils.getMainUrl(app).edit().putString("url", Base64.encodeToString("http://127.0.0.1:8080".toByteArray(), Base64.DEFAULT)).commit()
        assertEquals("http://127.0.0.1:8080", Utils.getUrl())
    }
}
