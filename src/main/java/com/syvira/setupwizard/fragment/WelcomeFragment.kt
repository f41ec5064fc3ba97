/*
 * Shows the welcome page with the device model in its title, and the image carries a hidden
 * gesture that opens a factory validation activity. Taps are kept in a five-slot window of
 * timestamps, and each tap shifts the window left.
 */
package com.syvira.setupwizard.fragment

import android.content.ComponentName
import android.content.Intent
import android.os.Bundle
import android.os.SystemClock
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.syvira.setupwizard.R

class WelcomeFragment : SetupPageFragment() {

    private val titleWelcomeTv: TextView by lazy { requireView().findViewById(R.id.title) }
    private val ivImage:        ImageView by lazy { requireView().findViewById(R.id.iv_image) }
    /**
     * The oldest tap is at index 0 and the newest is at the last index.
     */
    private val tapTimestamps = LongArray(5)

    override fun getLayoutResId(): Int = R.layout.fragment_welcome
    override fun getLogoView(): ImageView = ivImage
    override fun getLogoName(): String = "img_welcome"

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        titleWelcomeTv.text = String.format(getString(R.string.title_welcome), getDeviceModel())
        ivImage.setOnClickListener { onImageTapped(it) }
        // Focus navigation skips the image, so the gesture relies on clicks.
        ivImage.isFocusable = false
    }

    // Five taps within one second open the factory validation tools.
    private fun onImageTapped(v: View) {
        System.arraycopy(tapTimestamps, 1, tapTimestamps, 0, tapTimestamps.size - 1)
        tapTimestamps[tapTimestamps.size - 1] = SystemClock.uptimeMillis()
        // For example, taps at 5000, 5200, 5400, 5600 and 5900 ms give a span of 900, which opens
        // the activity.
        if (tapTimestamps[tapTimestamps.size - 1] - tapTimestamps[0] <= 1000) {
            startActivity(Intent().setComponent(
                ComponentName.createRelative("com.ro.factorytest", ".ValidationToolsMainActivity")))
        }
    }

    companion object Factory {
        fun create(listener: OnPageActionListener): WelcomeFragment =
            WelcomeFragment().apply { setListener(listener) }
    }
}
