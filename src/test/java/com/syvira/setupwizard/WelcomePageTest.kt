/*
 * Checks, under Robolectric, that the welcome page puts the device model in its title and loads
 * its logo from /vendor/etc/res/SetupWizard/img_welcome.png when that file exists. It also checks
 * that the validation tools start only after five taps on the image close enough together. Taps
 * come in bursts, with the main looper's clock advanced between them.
 */
package com.syvira.setupwizard

import android.graphics.drawable.BitmapDrawable
import android.os.Looper
import android.widget.ImageView
import android.widget.TextView
import com.syvira.setupwizard.fragment.WelcomeFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class WelcomePageTest {
    @get:Rule
    val deviceFiles = DeviceFiles()

    /** Taps the image after a pause of two seconds. */
    private fun tapImage(page: WelcomeFragment, times: Int, apart: Duration) {
        // The two-second pause keeps taps from an earlier burst apart from this one.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        repeat(times) {
            shadowOf(Looper.getMainLooper()).idleFor(apart)
            page.click(R.id.iv_image)
        }
    }

    @Test
    fun titleShowsModelAndFiveQuickTapsOpenTheValidationTools() {
        val page = startWizard().get().page(WelcomeFragment::class.java)
        assertEquals("Welcome to your robolectric", page.requireView().findViewById<TextView>(R.id.title).text)
        // With no vendor file, the image holds a BitmapDrawable without a bitmap.
        assertNull((page.requireView().findViewById<ImageView>(R.id.iv_image).drawable as BitmapDrawable).bitmap)

        // Four taps are too few, and five taps 300 ms apart are too slow; five taps 200 ms apart
        // are enough.
        tapImage(page, 4, Duration.ofMillis(100))
        assertNull(nextStartedActivity())
        tapImage(page, 5, Duration.ofMillis(300))
        assertNull(nextStartedActivity())
        tapImage(page, 5, Duration.ofMillis(200))
        assertEquals("com.ro.factorytest/.ValidationToolsMainActivity", nextStartedActivity())
    }

    @Test
    fun logoIsReadFromTheVendorFolder() {
        // A 4-by-1 PNG, so a bitmap width of 4 shows that the file was used.
        deviceFiles.write("/vendor/etc/res/SetupWizard/img_welcome.png", png(4))
        val page = startWizard().get().page(WelcomeFragment::class.java)
        val logo = page.requireView().findViewById<ImageView>(R.id.iv_image).drawable as BitmapDrawable
        assertEquals(4, logo.bitmap.width)
    }
}
