/*
 * Checks the launcher page, with preview images written where the page reads them. On start the
 * brand launcher must be the preferred home with its button highlighted. Focusing the AOSP button
 * must only swap the preview. Clicking it must make AOSP the preferred home and move the
 * highlight. The two previews are told apart by bitmap width, 3 for the brand image and 2 for the
 * AOSP one.
 */
package com.syvira.setupwizard

import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.widget.Button
import android.widget.ImageView
import com.syvira.setupwizard.fragment.LauncherSetupFragment
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.DeviceLaunchers

@RunWith(RobolectricTestRunner::class)
class LauncherPageTest {
    @get:Rule
    val deviceFiles = DeviceFiles()

    @Test
    fun brandLauncherIsChosenOnStartAndAClickMakesAospTheDefaultHome() {
        deviceFiles.write("/vendor/etc/res/SetupWizard/img_retroid_launcher_selected.png", png(3))
        deviceFiles.write("/vendor/etc/res/SetupWizard/img_aosp_launcher_selected.png", png(2))
        val activity = startWizard().get()
        val page = activity.page(LauncherSetupFragment::class.java)
        val aosp = page.requireView().findViewById<Button>(R.id.btn_aosp_launcher)
        val brand = page.requireView().findViewById<Button>(R.id.btn_rp_launcher)
        val selected = activity.getColor(R.color.primary_selected)
        // Gathers the preferred home activities, both buttons' text colors and the preview width
        // into one list, so a whole state is compared at once.
        fun state() = listOf(preferredActivities(), aosp.currentTextColor, brand.currentTextColor,
            (page.requireView().findViewById<ImageView>(R.id.iv_preview).drawable as BitmapDrawable).bitmap.width)

        assertEquals("robolectric launcher", brand.text)
        val brandState = listOf(listOf(DeviceLaunchers.BRAND.flattenToShortString()), Color.BLACK, selected, 3)
        assertEquals(brandState, state())
        aosp.onFocusChangeListener.onFocusChange(aosp, true)
        // Focus changes only the preview width from 3 to 2, while the preferred home and both
        // colors stay as they were.
        assertEquals(brandState.dropLast(1) + 2, state())
        page.click(R.id.btn_aosp_launcher)
        assertEquals(listOf(listOf(DeviceLaunchers.AOSP.flattenToShortString()), selected, Color.BLACK, 2), state())
    }
}
