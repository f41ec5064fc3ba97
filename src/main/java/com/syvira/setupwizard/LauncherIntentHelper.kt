package com.syvira.setupwizard

import android.app.Dialog
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.view.View
import android.view.WindowManager

/**
 * Shows the wizard's dialogs and makes a launcher the default home app.
 */
object LauncherIntentHelper {

    fun show(dialog: Dialog) {
        dialog.show()
    }

    /**
     * The window is kept unfocusable while it is shown, so showing it does not bring the system
     * bars back; it then takes the activity's immersive flags and becomes focusable again.
     */
    fun showImmersive(dialog: Dialog) {
        val window = dialog.window!!
        window.addFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE)
        dialog.show()
        window.decorView.systemUiVisibility =
            View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
        window.clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE)
    }

    /**
     * Makes [launcher] the preferred HOME activity over every other home activity: the home
     * apps' earlier preferences are cleared first.
     */
    fun setDefaultLauncher(context: Context, launcher: ComponentName) {
        val pm = context.packageManager
        val intent = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME)
            .addCategory(Intent.CATEGORY_DEFAULT)
        val homeActivities = pm.queryIntentActivities(intent, 0)
            .map { ComponentName(it.activityInfo.packageName, it.activityInfo.name) }
        val filter = IntentFilter(Intent.ACTION_MAIN).apply {
            addCategory(Intent.CATEGORY_HOME)
            addCategory(Intent.CATEGORY_DEFAULT)
        }
        homeActivities.forEach { pm.clearPackagePreferredActivities(it.packageName) }
        pm.addPreferredActivity(filter, IntentFilter.MATCH_CATEGORY_EMPTY,
            homeActivities.toTypedArray(), launcher)
    }

    /**
     * [launcher] is a flattened "package/class" name; null changes nothing.
     */
    fun setDefaultLauncher(context: Context, launcher: String?) {
        launcher?.let { setDefaultLauncher(context, ComponentName.unflattenFromString(it)!!) }
    }
}
