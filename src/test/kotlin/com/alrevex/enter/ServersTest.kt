/*
 * Tests the servers side sheet on MainActivity2 and the batch import of links. Tapping cardServers
 * must expand the sheet. Its rows list data()'s three servers in order, each with a flag. Once
 * pings finish, the two loopback servers show a delay and the port-1 server shows the failure
 * text. Each of the three ways to hide the sheet must cancel a ping that is still pending.
 * importRules feeds AngConfigManager.importBatchConfig mixed, base64 and repeated input and reads
 * the result back from MmkvManager.
 */
package com.alrevex.enter

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.alrevex.enter.service.V2RayServiceManager
import com.alrevex.enter.ui.meet.MainActivity2
import com.alrevex.enter.util.AngConfigManager
import com.alrevex.enter.util.MmkvManager
import com.alrevex.enter.util.Utils
import com.google.android.material.sidesheet.SideSheetBehavior
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class ServersTest : AppTestBase() {

    private fun open(main: MainActivity2) {
        main.view<View>(R.id.cardServers).performClick()
        Android.idleUntil(300) { false }
        assertEquals(SideSheetBehavior.STATE_EXPANDED, main.sideSheetBehavior.state)
    }

    @Test
    fun sideSheetListsServersWithTheirPings() {
        val main = launchToMain()
        assertEquals(SideSheetBehavior.STATE_HIDDEN, main.sideSheetBehavior.state)
        open(main)
        val rows = sideRows(main)
        assertEquals(listOf("Germany", "Netherlands", "France"), rows.map { it.findViewById<TextView>(R.id.textRemarks).text.toString() })
        rows.forEach { assertNotEquals(null, it.findViewById<ImageView>(R.id.imageFlag).drawable) }

        // The rows are laid out again on each check, because pings arrive after the first layout.
        Android.idleUntil(5000) { sideRows(main).all { it.findViewById<TextView>(R.id.textPing).text.isNotEmpty() } }
        val pings = sideRows(main).map { it.findViewById<TextView>(R.id.textPing).text.toString() }
        assertTrue(pings[0], pings[0].matches(Regex("\\d+ ms")))
        assertTrue(pings[1], pings[1].matches(Regex("\\d+ ms")))
        // Row 2 is France, on port 1, where nothing listens.
        assertEquals(main.getString(R.string.ping_failed), pings[2])
    }

    @Test
    fun closeBackAndTapOutsideHideTheSheetAndCancelPings() {
        val main = launchToMain()
        val hides = listOf<() -> Unit>(
            { main.view<View>(R.id.close_icon_button).performClick() },
            { main.onBackPressedDispatcher.onBackPressed() },
            { main.view<View>(R.id.slideSheetBah).performClick() },
        )
        // The only outbound points at slowPort, so a real ping through this loop hangs and is
        // still pending when the sheet is hidden. stopBackend stops the loop afterwards.
        V2RayServiceManager.v2rayPoint.runLoop("""{"outbounds":[{"settings":{"vnext":[{"address":"127.0.0.1","port":${slowPort()}}]}}]}""")
        for (hide in hides) {
            open(main)
            main.mainViewModel.testCurrentServerRealPing("dev")
            // The 100 ms gives the ping time to start before the sheet is hidden.
            Android.idleUntil(100) { false }
            hide()
            Android.idleUntil(1000) { main.sideSheetBehavior.state == SideSheetBehavior.STATE_HIDDEN }
            assertEquals(SideSheetBehavior.STATE_HIDDEN, main.sideSheetBehavior.state)
            assertEquals("noConnection canceled", main.mainViewModel.updateTestResultActionForDev.value)
            // Reset, so the next hiding method cannot pass on this iteration's value.
            main.mainViewModel.updateTestResultActionForDev.value = ""
        }
    }

    @Test
    fun importRules() {
        // Of the four lines, the two full links count. The plain text and the vless link with
        // nothing after the scheme do not, giving 2.
        val count = AngConfigManager.importBatchConfig("$vlessUp\nnot a link\nvless://broken\n$vmessUp", "", true)
        assertEquals(2, count)
        val stored = MmkvManager.decodeServerList().map { MmkvManager.decodeServerConfig(it)!! }
        assertEquals(listOf("Germany", "Netherlands"), stored.map { it.remarks })
        assertEquals(listOf("vless", "vmess"), stored.map { it.protocol })
        assertEquals(listOf("127.0.0.1", "127.0.0.1"), stored.map { it.address })
        assertEquals("reality", stored[0].params["security"])
        assertTrue(stored[0].toXrayJson().contains("\"publicKey\":\"key\""))

        // This is one link plus a newline, encoded without wrapping. Given raw, importBatchConfig
        // imports nothing, so decoding is left to the caller through Utils.decode.
        val base64 = android.util.Base64.encodeToString("$vlessDown\n".toByteArray(), android.util.Base64.NO_WRAP)
        assertEquals(0, AngConfigManager.importBatchConfig(base64, "", false))
        assertEquals(1, AngConfigManager.importBatchConfig(Utils.decode(base64), "", false))
        // By this point the two entries from the first import are no longer listed.
        assertEquals(listOf("France"), MmkvManager.decodeServerList().map { MmkvManager.decodeServerConfig(it)!!.remarks })

        // Importing the same link again still reports 1, yet the list stays at a single entry.
        assertEquals(1, AngConfigManager.importBatchConfig(vlessDown, "", false))
        assertEquals(1, MmkvManager.decodeServerList().size)
    }
}
