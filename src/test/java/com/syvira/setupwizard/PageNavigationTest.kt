/*
 * Checks moving through the wizard's eight pages by buttons, the back key and gamepad keys. Before
 * each test Wi-Fi is connected, so the internet page does not stop Next with its dialog. AsyncTask
 * work also runs at once, so pages with background work move on straight away. Page 5, the
 * preinstalled apps page, is skipped in both directions unless one of the preinstall folders holds
 * a file. The current page is kept when the activity is stopped and started again.
 */
package com.syvira.setupwizard

import android.view.KeyEvent
import android.view.View
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowPausedAsyncTask

@RunWith(RobolectricTestRunner::class)
class PageNavigationTest {
    @get:Rule
    val deviceFiles = DeviceFiles()

    @Before
    fun connectWifiAndRunTasksAtOnce() {
        connectWifi("Home")
        ShadowPausedAsyncTask.overrideExecutor { it.run() }
    }

    /**
     * Clicks the given button on whichever page is current, six times, and records the page after
     * each click.
     */
    private fun walk(activity: com.syvira.setupwizard.activity.SetupActivity, button: Int) =
        List(6) { activity.currentPage().click(button); activity.pager.currentItem }

    @Test
    fun nextAndBackMoveOnePageAndSkipTheEmptyPreinstalledAppsPage() {
        val activity = startWizard().get()
        // Next goes from 0 through 1, 2, 3 and 4, then jumps over 5 to 6 and 7, and Back returns
        // the same way to 0.
        assertEquals(listOf(1, 2, 3, 4, 6, 7), walk(activity, R.id.btn_next))
        assertEquals(listOf(6, 4, 3, 2, 1, 0), walk(activity, R.id.btn_back))
    }

    @Test
    fun preinstalledAppsPageIsShownWhenEitherFolderHoldsAFile() {
        for (folder in listOf("/system/preinstall/apk", "/vendor/preinstall/apk")) {
            // A single file in either folder is enough, and it is deleted after each round so the
            // second folder is tested on its own.
            val file = deviceFiles.write("$folder/readme.txt")
            val activity = startWizard().get()
            activity.pager.currentItem = 4
            activity.currentPage().click(R.id.btn_next)
            assertEquals(5, activity.pager.currentItem)
            activity.pager.currentItem = 6
            activity.currentPage().click(R.id.btn_back)
            assertEquals(5, activity.pager.currentItem)
            file.delete()
        }
    }

    @Test
    fun backKeyGoesBackAndNeverLeavesTheWizard() {
        val activity = startWizard().get()
        // Sends a full press, down then up, and idles the looper so any navigation the press
        // queued has run.
        fun pressBack() {
            activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK))
            activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK))
            idleMain()
        }
        // On the first page back does nothing, and the activity must not finish.
        pressBack()
        assertEquals(0, activity.pager.currentItem)
        assertFalse(activity.isFinishing)
        activity.pager.currentItem = 3
        pressBack()
        assertEquals(2, activity.pager.currentItem)
    }

    @Test
    fun gamepadL1GoesBackR1ForwardStartOnlyOnTheLastPageAndRepeatsAreIgnored() {
        val activity = startWizard().get()
        // Sends a key down with the given repeat count, where a count above 0 marks a held key.
        fun press(keyCode: Int, repeat: Int = 0): Int {
            activity.dispatchKeyEvent(KeyEvent(0, 0, KeyEvent.ACTION_DOWN, keyCode, repeat))
            idleMain()
            return activity.pager.currentItem
        }
        assertEquals(1, press(KeyEvent.KEYCODE_BUTTON_R1))
        // The repeated press is ignored, so the pager stays on 1.
        assertEquals(1, press(KeyEvent.KEYCODE_BUTTON_R1, repeat = 1))
        // START on page 1 does nothing, because it acts only on the last page.
        assertEquals(1, press(KeyEvent.KEYCODE_BUTTON_START))
        assertEquals(0, press(KeyEvent.KEYCODE_BUTTON_L1))
        // L1 on page 0 has no earlier page to go to, so the pager stays on 0.
        assertEquals(0, press(KeyEvent.KEYCODE_BUTTON_L1))
    }

    @Test
    fun pageIsKeptWhenTheActivityComesBackAndNextGoesOnFromIt() {
        val controller = startWizard()
        val activity = controller.get()
        activity.currentPage().click(R.id.btn_next)
        activity.currentPage().click(R.id.btn_next)
        val adapter = activity.pager.adapter
        // Stopping and restarting builds a new adapter, yet the pager must come back on page 2 and
        // the window must take the immersive flags again.
        controller.pause().stop().restart().resume().windowFocusChanged(true)
        idleMain()
        assertNotSame(adapter, activity.pager.adapter)
        assertEquals(2, activity.pager.currentItem)
        activity.currentPage().click(R.id.btn_next)
        assertEquals(3, activity.pager.currentItem)
        val immersive = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
        // Masking with the two immersive flags ignores the other visibility bits, so only those
        // two are compared.
        assertEquals(immersive, activity.window.decorView.systemUiVisibility and immersive)
    }
}
