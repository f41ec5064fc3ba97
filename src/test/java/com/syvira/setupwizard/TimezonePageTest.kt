/*
 * Checks, under Robolectric, that the time zone page's subtitle names the current zone with its id
 * and UTC offset. It also checks that the subtitle is read again on each resume after AlarmManager
 * changes the zone, and that the page's button opens the time zone screen of Settings.
 */
package com.syvira.setupwizard

import android.app.AlarmManager
import android.widget.TextView
import com.syvira.setupwizard.fragment.TimezoneSetupFragment
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.util.Date
import java.util.TimeZone

@RunWith(RobolectricTestRunner::class)
class TimezonePageTest {

    @Test
    fun subtitleShowsTheCurrentZoneOnEveryResumeAndTheButtonOpensZoneSettings() {
        val controller = startWizard()
        val page = controller.get().page(TimezoneSetupFragment::class.java)
        val subtitle = page.requireView().findViewById<TextView>(R.id.tv_subtitle)
        val newYork = TimeZone.getTimeZone("America/New_York").displayName
        // The expected offset follows the run date: New York is UTC-4 during daylight time and
        // UTC-5 otherwise, and the test starts in that zone.
        val newYorkOffset = if (TimeZone.getTimeZone("America/New_York").inDaylightTime(Date())) -4 else -5
        assertEquals("Time zone: $newYork (America/New_York UTC$newYorkOffset)", subtitle.text)

        controller.get().getSystemService(AlarmManager::class.java).setTimeZone("Asia/Taipei")
        controller.pause().resume()
        val taipei = TimeZone.getTimeZone("Asia/Taipei").displayName
        assertEquals("Time zone: $taipei (Asia/Taipei UTC+8)", subtitle.text)
        controller.get().getSystemService(AlarmManager::class.java).setTimeZone("Asia/Kolkata")
        controller.pause().resume()
        // Minutes appear for this half-hour offset, as in UTC+5:30, but not for whole hours such
        // as UTC+8.
        assertEquals("Time zone: ${TimeZone.getTimeZone("Asia/Kolkata").displayName} (Asia/Kolkata UTC+5:30)", subtitle.text)

        page.click(R.id.btn_timezone_setup)
        assertEquals("com.android.settings/.SubSettings com.android.settings.datetime.timezone.TimeZoneSettings",
            nextStartedActivity())
    }
}
