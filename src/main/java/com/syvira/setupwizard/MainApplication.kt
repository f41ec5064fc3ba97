/*
 * Switches the device to a US English locale and a fixed time zone when the application process
 * starts. It then watches activity creation so that each newly created activity finishes the setup
 * activity recorded last, keeping only the newest setup screen open.
 */
package com.syvira.setupwizard

import android.app.Activity
import android.app.AlarmManager
import android.app.Application
import android.os.Bundle
import com.android.internal.app.LocalePicker
import com.syvira.setupwizard.activity.SetupActivity
import java.util.Locale

class MainApplication : Application(), Application.ActivityLifecycleCallbacks {

	private var currentActivity: SetupActivity? = null
	private val alarmManager: AlarmManager by lazy { getSystemService(AlarmManager::class.java) }

	private fun setDefaultLanguage() {
		// firstOrNull yields null when no available locale is en-US, and that value is passed to
		// updateLocale as it is.
		val locale = Locale.getAvailableLocales().firstOrNull { it.language == "en" && it.country == "US" }
		LocalePicker.updateLocale(locale)

		alarmManager.setTimeZone("America/New_York")
	}

	override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
		// This runs for every created activity, setup or not, so any new activity finishes the
		// setup activity recorded before it.
		currentActivity?.finish()

		if (activity is SetupActivity) {
			currentActivity = activity
		}
	}

	override fun onCreate() {
		super.onCreate()
		setDefaultLanguage()
		// Registered here so that every activity this process creates afterwards passes through
		// onActivityCreated.
		registerActivityLifecycleCallbacks(this)
	}

	override fun onActivityDestroyed(activity: Activity) {}
	override fun onActivityPaused(activity: Activity) {}
	override fun onActivityResumed(activity: Activity) {}
	override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
	override fun onActivityStarted(activity: Activity) {}
	override fun onActivityStopped(activity: Activity) {}
}
