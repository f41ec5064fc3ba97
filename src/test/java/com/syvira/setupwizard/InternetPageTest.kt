/*
 * Checks the internet page's connection text, its WLAN button and its broadcast receiver. The text
 * starts as not connected and is refreshed when a network state broadcast arrives. The WLAN button
 * opens the Wi-Fi settings screen, and the receiver is gone once the activity is destroyed. Next
 * without a connection asks first in a dialog: the negative answer stays on page 2 and the
 * positive one moves to page 3. With Wi-Fi connected, Next moves on without a dialog.
 */
package com.syvira.setupwizard

import android.content.DialogInterface
import android.content.Intent
import android.net.wifi.WifiManager
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.syvira.setupwizard.fragment.InternetSetupFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class InternetPageTest {

    @Test
    fun showsTheConnectionRefreshedOnBroadcastAndOpensWifiSettings() {
        val app = RuntimeEnvironment.getApplication()
        val controller = startWizard()
        val page = controller.get().page(InternetSetupFragment::class.java)
        val state = page.requireView().findViewById<TextView>(R.id.text_connection_state)
        assertEquals("Not connected to a network", state.text)

        connectWifi("Home")
        // The broadcast followed by an idle lets the page read the new connection, and the network
        // name is shown in quotes.
        app.sendBroadcast(Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION))
        idleMain()
        assertEquals("Connected\nNetwork: \"Home\"", state.text)

        page.click(R.id.btn_open_wlan_settings)
        assertEquals("com.android.settings/.SubSettings com.android.settings.wifi.WifiSettings", nextStartedActivity())

        controller.pause().stop().destroy()
        // No receiver for NETWORK_STATE_CHANGED_ACTION may stay registered after destroy.
        assertTrue(shadowOf(app).registeredReceivers.none {
            it.intentFilter.hasAction(WifiManager.NETWORK_STATE_CHANGED_ACTION)
        })
    }

    @Test
    fun nextWithoutConnectionAsksWhetherToContinue() {
        val activity = startWizard().get()
        activity.pager.currentItem = 2
        val page = activity.page(InternetSetupFragment::class.java)
        // Presses Next, answers the dialog it shows with the given button, and returns the pager's
        // page once the looper has idled.
        fun answer(button: Int): Int {
            page.click(R.id.btn_next)
            val dialog = ShadowDialog.getLatestDialog() as AlertDialog
            assertTrue(dialog.isShowing)
            dialog.getButton(button).performClick()
            idleMain()
            return activity.pager.currentItem
        }
        assertEquals(2, answer(DialogInterface.BUTTON_NEGATIVE))
        assertEquals(3, answer(DialogInterface.BUTTON_POSITIVE))

        connectWifi("Home")
        activity.pager.currentItem = 2
        // Counting the shown dialogs before the click proves that no new dialog appears while
        // connected.
        val asked = ShadowDialog.getShownDialogs().size
        page.click(R.id.btn_next)
        assertEquals(3, activity.pager.currentItem)
        assertEquals(asked, ShadowDialog.getShownDialogs().size)
    }
}
