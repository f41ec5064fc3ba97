/*
 * Builds the last setup page and finishes setup on Next. When its view is created, it fills the
 * description with the device model and ORs a flag into a system navigation bar setting. On Next,
 * it first copies font files through shell commands, but only when the root check passes. It then
 * marks the device provisioned and user setup complete, and makes the chosen launcher the default.
 * Last, it disables this app's own package and finishes the activity.
 */
package com.syvira.setupwizard.fragment

import android.annotation.SuppressLint
import android.content.ComponentName
import android.content.pm.PackageManager
import android.os.Bundle
import android.provider.Settings
import android.util.Log
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.syvira.setupwizard.LauncherIntentHelper
import com.syvira.setupwizard.R
import util.RootCheck
import util.Shell

class CompleteSetupFragment : SetupPageFragment() {

    /**
     * Resolved on first read through requireView, so it must not be read before the view exists;
     * `lazy` then keeps that first result.
     */
    private val completeTextTv by lazy { requireView().findViewById<TextView>(R.id.complete_text) }
    private val ivImage by lazy { requireView().findViewById<ImageView>(R.id.iv_image) }

    companion object Factory {
        fun newInstance(listener: SetupPageFragment.OnPageActionListener) = CompleteSetupFragment().apply {
            setListener(listener)
        }
    }

    override fun getLayoutResId(): Int = R.layout.fragment_page_complete

    override fun getLogoView(): ImageView = ivImage

    // sets bit 0x10 in the navigation bar config
    private fun setNavigationBarFlag(){
        val cr = requireActivity().contentResolver
        // A missing key reads as 0, giving 0x10 after the OR. Other bits are kept, so 0x03 becomes
        // 0x13, and a value that already has the bit is unchanged.
        val v: Int = Settings.System.getInt(cr, "navigationbar_config", 0)
        Settings.System.putInt(cr, "navigationbar_config", v or 0x10)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        completeTextTv.text = getString(R.string.complete_desc, getDeviceModel())

        setNavigationBarFlag()
    }

    override fun postNext() {
        if (RootCheck.isRooted()) {
            copyGoogleResources()
        }

        requireActivity().run {
            Settings.Global.putInt(contentResolver, Settings.Global.DEVICE_PROVISIONED, 1)
            Settings.Secure.putInt(contentResolver, Settings.Secure.USER_SETUP_COMPLETE, 1)
            // A launcher picked on the launcher page wins; otherwise the fallback package string
            // is used.
            val launcher = LauncherSetupFragment.selectedLauncherPackage
                    ?: LauncherSetupFragment.aospLauncherPackage
            // unflattenFromString needs a "package/class" string and returns null without the
            // slash, which `!!` turns into an exception before any later step runs.
            LauncherIntentHelper.setDefaultLauncher(this, ComponentName.unflattenFromString(launcher)!!)
            // The flags argument is 0, so DONT_KILL_APP is not passed. The settings writes and the
            // default-launcher call come before this line for that reason.
            packageManager.setApplicationEnabledSetting(
                packageName, PackageManager.COMPONENT_ENABLED_STATE_DISABLED, 0
            )
            finish()
        }
    }

    // copies the bundled Google font resources into the Play Services font directory
    @SuppressLint("SdCardPath")
    fun copyGoogleResources() {
        Log.d("rp", "copyGoogleRes")
        // `mkdir -p` creates missing parent folders and does not fail when the folder already
        // exists. Because `cp -r` copies the source folder into the parent, the files end up in
        // the folder created here.
        Shell.execute("mkdir -p /data/data/com.google.android.gms/files/fonts/directory/22")
        Shell.execute("chmod 777 /data/data/com.google.android.gms/files/fonts/directory/22")
        Shell.execute("cp -r /vendor/etc/res/google/22 /data/data/com.google.android.gms/files/fonts/directory")
    }

    override fun getLogoName(): String = "img_complete"
}
