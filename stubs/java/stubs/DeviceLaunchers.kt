package stubs

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import org.robolectric.Shadows.shadowOf

/**
 * Stand-in for the home apps installed on the device: puts their HOME activities into
 * Robolectric's package manager. The wizard needs launcher3's (LauncherSetupFragment's companion
 * throws without it) and brand launchers, whose packages hold "syvira"; BRAND carries the
 * new_brand_launcher meta-data, which makes it win over BRAND_OLD.
 */
object DeviceLaunchers {
    val AOSP = ComponentName("com.android.launcher3", "com.android.launcher3.Launcher")
    val BRAND = ComponentName("com.syvira.home", "com.syvira.home.HomeActivity")
    val BRAND_OLD = ComponentName("com.syvira.launcher", "com.syvira.launcher.HomeActivity")

    fun install(context: Context) {
        val packageManager = shadowOf(context.packageManager)
        for (component in listOf(AOSP, BRAND, BRAND_OLD)) {
            val activity = packageManager.addActivityIfNotPresent(component)
            if (component == BRAND) {
                activity.metaData = Bundle().apply { putBoolean("new_brand_launcher", true) }
                packageManager.addOrUpdateActivity(activity)
            }
            packageManager.addIntentFilterForActivity(component, IntentFilter(Intent.ACTION_MAIN).apply {
                addCategory(Intent.CATEGORY_HOME)
                addCategory(Intent.CATEGORY_DEFAULT)
            })
        }
    }
}
