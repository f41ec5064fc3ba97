/*
 * Walks the finish of the wizard in two stages. With the device marked provisioned, the stored
 * navigation bar bits must be kept and the Complete page must add its own. With provisioning
 * cleared again, choosing the AOSP launcher and pressing START on the last page must set four
 * things: the device is provisioned and user setup is complete, that launcher is the only
 * preferred home, the wizard package is disabled, and the activity is finishing.
 */
package com.syvira.setupwizard

import android.content.pm.PackageManager
import android.provider.Settings
import android.view.KeyEvent
import android.widget.TextView
import com.syvira.setupwizard.fragment.CompleteSetupFragment
import com.syvira.setupwizard.fragment.LauncherSetupFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import stubs.DeviceLaunchers

@RunWith(RobolectricTestRunner::class)
class CompletePageTest {

    @Test
    fun finishMarksSetupCompleteMakesTheChosenLauncherHomeAndDisablesTheWizard() {
        val app = RuntimeEnvironment.getApplication()
        val resolver = app.contentResolver
        // Provisioned, so the start keeps the stored navigation bar bits.
        Settings.Global.putInt(resolver, Settings.Global.DEVICE_PROVISIONED, 1)
        Settings.System.putInt(resolver, "navigationbar_config", 2)
        val activity = startWizard().get()
        // The stored 2 is kept and the Complete page adds 0x10, which gives 2 or 0x10 = 0x12.
        assertEquals(0x12, Settings.System.getInt(resolver, "navigationbar_config"))
        assertEquals("Your robolectric is ready.", activity.page(CompleteSetupFragment::class.java)
            .requireView().findViewById<TextView>(R.id.complete_text).text)

        // Cleared again, so a later value of 1 can only come from finishing the wizard.
        Settings.Global.putInt(resolver, Settings.Global.DEVICE_PROVISIONED, 0)
        activity.page(LauncherSetupFragment::class.java).click(R.id.btn_aosp_launcher)
        // Page 7 is the last page, the one on which START finishes the wizard.
        activity.pager.currentItem = 7
        activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_START))
        // Idling the main looper runs whatever the key press queued before the settings and
        // package state are read.
        idleMain()
        assertEquals(1, Settings.Global.getInt(resolver, Settings.Global.DEVICE_PROVISIONED))
        assertEquals(1, Settings.Secure.getInt(resolver, Settings.Secure.USER_SETUP_COMPLETE))
        assertEquals(listOf(DeviceLaunchers.AOSP.flattenToShortString()), preferredActivities())
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, app.packageManager.getApplicationEnabledSetting(app.packageName))
        assertTrue(activity.isFinishing)
    }
}
