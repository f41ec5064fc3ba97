/*
 * Shows the device's current time zone and its UTC offset, and offers a button that opens the
 * system time zone settings. The text is rebuilt in onResume, so a zone changed in settings
 * appears once this page is visible again.
 */
package com.syvira.setupwizard.fragment

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import com.syvira.setupwizard.R
import java.util.Locale
import java.util.TimeZone
import kotlin.math.abs

class TimezoneSetupFragment : SetupPageFragment() {

    private val ivImage:           ImageView   by lazy { requireView().findViewById(R.id.iv_image)                }
    private val tvDetail:          TextView    by lazy { requireView().findViewById(R.id.tv_subtitle)             }
    private val btnTimezoneSetup:  Button      by lazy { requireView().findViewById(R.id.btn_timezone_setup)     }

    override fun getLayoutResId(): Int = R.layout.fragment_timezone_setup
    override fun getLogoView(): ImageView = ivImage
    override fun getLogoName(): String = "img_timezone"

    override fun onResume() {
        super.onResume()
        val timeZone = TimeZone.getDefault()
        // The offset in effect now, DST included, in minutes; partial hours are shown, e.g.
        // 19800000 ms gives "UTC+5:30". %+d always prints the sign.
        val offset = timeZone.getOffset(System.currentTimeMillis()) / 60000
        tvDetail.text = getString(R.string.timezone_info, String.format(
            Locale.getDefault(), "%s (%s UTC%+d%s)",
            timeZone.displayName, timeZone.id, offset / 60,
            if (offset % 60 == 0) "" else ":${abs(offset % 60)}"))
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        btnTimezoneSetup.setOnClickListener { onSetupClicked(it) }
    }

    // Opens the system time zone settings page directly.
    private fun onSetupClicked(v: View) {
        // Launches the Settings app's SubSettings activity with the time zone fragment named in
        // the extras, and the flags start it in a new task that is cleared first.
        startActivity(
            Intent()
                .setClassName("com.android.settings", "com.android.settings.SubSettings")
                .putExtra(":settings:show_fragment",
                    "com.android.settings.datetime.timezone.TimeZoneSettings")
                .putExtra(":settings:extra_prefs_set_back_text", "")
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
        )
    }

    companion object Factory {
        /**
         * Builds the page with its listener already set.
         */
        fun create(listener: OnPageActionListener): TimezoneSetupFragment =
            TimezoneSetupFragment().apply { setListener(listener) }
    }
}
