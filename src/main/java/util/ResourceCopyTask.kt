package util

import android.content.Context
import android.content.pm.PackageManager
import android.os.AsyncTask

/**
 * Enables the installed Google Play packages when the task is given true and disables them when
 * given false. [killApps] says whether a changed app may be stopped.
 */
open class ResourceCopyTask(context: Context, private val killApps: Boolean) :
    AsyncTask<Boolean, Void, Void>() {

    private val packageManager = context.packageManager

    override fun doInBackground(vararg enable: Boolean?): Void? {
        val state = if (enable[0] == true) PackageManager.COMPONENT_ENABLED_STATE_ENABLED
            else PackageManager.COMPONENT_ENABLED_STATE_DISABLED
        val flags = if (killApps) 0 else PackageManager.DONT_KILL_APP
        for (pkg in GOOGLE_PACKAGES) {
            try {
                packageManager.getPackageInfo(pkg, 0)
            } catch (e: PackageManager.NameNotFoundException) {
                continue
            }
            packageManager.setApplicationEnabledSetting(pkg, state, flags)
        }
        return null
    }

    companion object {
        private val GOOGLE_PACKAGES = arrayOf("com.google.android.gms", "com.google.android.gsf", "com.android.vending")
    }
}
