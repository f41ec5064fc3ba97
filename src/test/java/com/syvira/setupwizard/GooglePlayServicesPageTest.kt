/*
 * Checks that Next on the Play services page runs the enable-or-disable task for the installed
 * Play packages and moves on only when that task is done. Two of the packages are installed, and
 * AsyncTask work is collected in a list instead of being run. Each round of the loop runs one
 * queued task by hand, so the page can be seen both while the task is pending and after it
 * finishes.
 */
package com.syvira.setupwizard

import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.widget.CheckBox
import com.syvira.setupwizard.fragment.GooglePlayServicesSetupFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowPausedAsyncTask

@RunWith(RobolectricTestRunner::class)
class GooglePlayServicesPageTest {

    @Test
    fun nextAppliesTheCheckboxToTheInstalledPlayPackagesThenMovesOn() {
        val pm = RuntimeEnvironment.getApplication().packageManager
        val installed = listOf("com.google.android.gms", "com.android.vending")
        installed.forEach { shadowOf(pm).installPackage(PackageInfo().apply { packageName = it }) }
        val tasks = ArrayList<Runnable>()
        // Holding the runnables back keeps the task pending until the test runs it.
        ShadowPausedAsyncTask.overrideExecutor { tasks += it }
        val activity = startWizard().get()
        val page = activity.page(GooglePlayServicesSetupFragment::class.java)
        val next = page.getNextButton()

        for ((checked, state) in listOf(
            false to PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
            true to PackageManager.COMPONENT_ENABLED_STATE_ENABLED)) {
            activity.pager.currentItem = 4
            page.requireView().findViewById<CheckBox>(R.id.enable_play_services).isChecked = checked
            page.click(R.id.btn_next)
            // While the task is pending, Next is disabled and the pager stays on page 4.
            assertFalse(next.isEnabled)
            assertEquals(4, activity.pager.currentItem)
            tasks.removeAt(0).run()
            idleMain()
            assertTrue(next.isEnabled)
            // The pager goes from 4 straight to 6, because the preinstalled apps page at 5 is
            // skipped in this setup.
            assertEquals(6, activity.pager.currentItem)
            // Unchecked must disable and checked must enable, for each installed package.
            installed.forEach { assertEquals(state, pm.getApplicationEnabledSetting(it)) }
        }
    }
}
