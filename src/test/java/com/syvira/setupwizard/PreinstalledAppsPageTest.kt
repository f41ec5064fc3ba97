/*
 * Drives, under Robolectric, the wizard page that lists APK archives from /vendor/preinstall/apk
 * and /system/preinstall/apk and installs the chosen ones on Next. Each test writes archives
 * through the DeviceFiles rule and may register installed versions in the shadow package manager.
 * It then opens the page and waits for Next to turn on, which marks the end of the scan. Package
 * manager commands are read back from target/pm-calls.log.
 */
package com.syvira.setupwizard

import android.app.ProgressDialog
import android.content.DialogInterface
import android.content.pm.PackageInfo
import android.view.View
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.syvira.setupwizard.activity.SetupActivity
import com.syvira.setupwizard.fragment.PreinstalledAppsSetupFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.io.File

@RunWith(RobolectricTestRunner::class)
class PreinstalledAppsPageTest {
    @get:Rule
    val deviceFiles = DeviceFiles()

    /**
     * Cleared before each test, so a file that never appears means no command ran.
     */
    private val pmCalls = File("target/pm-calls.log")

    @Before
    fun clearPmCalls() {
        pmCalls.delete()
    }

    /**
     * Registers an installed version that the page weighs each archive's versionCode against.
     */
    private fun install(packageName: String, versionCode: Long) = shadowOf(RuntimeEnvironment.getApplication().packageManager)
        .installPackage(PackageInfo().apply { this.packageName = packageName; longVersionCode = versionCode })

    private fun showPage(): Pair<SetupActivity, PreinstalledAppsSetupFragment> {
        val activity = startWizard().get()
        activity.pager.currentItem = 5
        val page = activity.page(PreinstalledAppsSetupFragment::class.java)
        // The scan runs off the main thread, so the main looper is pumped until Next is enabled.
        idleUntil { page.getNextButton().isEnabled }
        return activity to page
    }

    private val PreinstalledAppsSetupFragment.counter
        get() = requireView().findViewById<TextView>(R.id.count_view).text.toString()

    @Test
    fun listsTheArchivesAndInstallsTheNewAndNewerSelectedOnes() {
        // Written out of order: rows are expected sorted by label within each folder, vendor
        // before system.
        deviceFiles.write("/vendor/preinstall/apk/zeta.apk", makeApk("com.example.zeta", "Zeta", 1, "1.0"))
        deviceFiles.write("/vendor/preinstall/apk/alpha.apk", makeApk("com.example.alpha", "Alpha", 1, "1.1"))
        deviceFiles.write("/system/preinstall/apk/gamma.apk", makeApk("com.example.gamma", "Gamma", 3, "3.0"))
        deviceFiles.write("/system/preinstall/apk/delta.apk", makeApk("com.example.delta", "Delta", 2, "2.0"))
        install("com.example.gamma", 1)
        install("com.example.delta", 2)
        val (activity, page) = showPage()

        val list = page.requireView().findViewById<RecyclerView>(R.id.apps_list)
        val rows = (0 until 4).map { list.findViewHolderForAdapterPosition(it)!!.itemView }
        assertEquals(listOf("Alpha 1.1", "Zeta 1.0", "Delta 2.0", "Gamma 3.0"), rows.map {
            "${it.findViewById<TextView>(R.id.name_view).text} ${it.findViewById<TextView>(R.id.detail_view).text}"
        })
        assertTrue(rows.all { it.findViewById<ImageView>(R.id.icon_view).drawable != null })
        val boxes = rows.map { it.findViewById<CheckBox>(R.id.check_box) }
        // Gamma and Delta are already installed, so their rows come checked and locked; Alpha and
        // Zeta start free.
        assertEquals(listOf(false, false, true, true), boxes.map { it.isChecked })
        assertEquals(listOf(true, true, false, false), boxes.map { it.isEnabled })
        assertEquals("2/4", page.counter)

        page.click(R.id.select_all_view)
        assertEquals("4/4", page.counter)
        // The second tap clears the free rows again, and tapping locked Delta changes nothing,
        // leaving 2/4.
        page.click(R.id.select_all_view)
        rows[2].performClick()
        assertEquals("2/4", page.counter)
        rows[0].performClick()
        assertEquals("3/4", page.counter)

        page.click(R.id.btn_next)
        idleUntil { activity.pager.currentItem == 6 }
        // Alpha is new and Gamma's archive 3 beats installed 1; Delta is checked but equal in
        // version, so it is skipped. Launcher3's data is cleared after the installs.
        assertEquals(listOf("install -r /vendor/preinstall/apk/alpha.apk", "install -r /system/preinstall/apk/gamma.apk",
            "clear com.android.launcher3"), pmCalls.readLines())
        assertFalse((ShadowDialog.getLatestDialog() as ProgressDialog).isShowing)
    }

    @Test
    fun anEmptySelectionAsksFirstAndNothingNewMovesOnAtOnce() {
        deviceFiles.write("/vendor/preinstall/apk/solo.apk", makeApk("com.example.solo", "Solo", 1, "1.0"))
        val (activity, page) = showPage()
        assertEquals("0/1", page.counter)
        // Negative keeps the pager at 5 and positive moves it to 6; the pager is reset to 5 before
        // each round.
        for ((button, position) in listOf(DialogInterface.BUTTON_NEGATIVE to 5, DialogInterface.BUTTON_POSITIVE to 6)) {
            activity.pager.currentItem = 5
            page.click(R.id.btn_next)
            (ShadowDialog.getLatestDialog() as AlertDialog).getButton(button).performClick()
            idleMain()
            assertEquals(position, activity.pager.currentItem)
        }

        // Installed at the archive's own version, solo is no longer new, so Next moves on at once
        // with no dialog and nothing reaches the log.
        install("com.example.solo", 1)
        activity.pager.currentItem = 5
        page.click(R.id.select_all_view)
        page.click(R.id.btn_next)
        assertEquals(6, activity.pager.currentItem)
        assertFalse(pmCalls.exists())
    }

    @Test
    fun selectAllWhileTheScanRunsIsIgnored() {
        deviceFiles.write("/vendor/preinstall/apk/early.apk", makeApk("com.example.early", "Early", 1, "1.0"))
        val activity = startWizard(idle = false).get()
        val page = activity.page(PreinstalledAppsSetupFragment::class.java)
        // A bare performClick, without click()'s idling, so the tap lands before the scan ends.
        page.requireView().findViewById<View>(R.id.select_all_view).performClick()
        idleUntil { page.getNextButton().isEnabled }
        assertEquals("0/1", page.counter)
    }
}
