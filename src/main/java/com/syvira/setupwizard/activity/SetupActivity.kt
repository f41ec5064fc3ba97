/*
 * Hosts the setup wizard as a pager of fixed pages and moves between them when a page reports next
 * or back, skipping the preinstalled apps page when no preinstall files exist. The pages are
 * rebuilt each time the activity starts or its configuration changes, and the current position is
 * kept across pause and resume. While the activity is visible, the status bar and navigation bar
 * are restricted. Game controller shoulder and start buttons ask the current page to go back or
 * forward.
 */
package com.syvira.setupwizard.activity

import android.annotation.SuppressLint
import android.app.StatusBarManager
import android.content.res.Configuration
import android.os.Bundle
import android.provider.Settings
import android.view.KeyEvent
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.FragmentStatePagerAdapter
import androidx.viewpager.widget.ViewPager
import com.syvira.setupwizard.R
import com.syvira.setupwizard.fragment.CompleteSetupFragment
import com.syvira.setupwizard.fragment.GooglePlayServicesSetupFragment
import com.syvira.setupwizard.fragment.InternetSetupFragment
import com.syvira.setupwizard.fragment.LanguageSetupFragment
import com.syvira.setupwizard.fragment.LauncherSetupFragment
import com.syvira.setupwizard.fragment.PreinstalledAppsSetupFragment
import com.syvira.setupwizard.fragment.SetupPageFragment
import com.syvira.setupwizard.fragment.TimezoneSetupFragment
import com.syvira.setupwizard.fragment.WelcomeFragment
import java.io.File

@SuppressLint("NewApi")
class SetupActivity : AppCompatActivity(), SetupPageFragment.OnPageActionListener {

	/**
	 * Each adapter builds a fresh set of page fragments. Their order in fragments is the
	 * navigation order, and onNext and onBack find a page's position with indexOf on this array.
	 */
	private inner class SetupFragmentAdapter : FragmentStatePagerAdapter(supportFragmentManager) {

		val fragments = arrayOf(
				WelcomeFragment.create(this@SetupActivity),
				LanguageSetupFragment.newInstance(this@SetupActivity),
				InternetSetupFragment.newInstance(this@SetupActivity),
				TimezoneSetupFragment.create(this@SetupActivity),
				GooglePlayServicesSetupFragment.newInstance(this@SetupActivity),
				PreinstalledAppsSetupFragment.newInstance(this@SetupActivity),
				LauncherSetupFragment.newInstance(this@SetupActivity),
				CompleteSetupFragment.newInstance(this@SetupActivity)
		)

		override fun getCount(): Int {
			return fragments.size
		}

		/**
		 * Returns the prebuilt instance rather than a new one, so repeated calls for a position
		 * give the same fragment.
		 */
		override fun getItem(position: Int): SetupPageFragment {
			return fragments[position]
		}
	}

	private var savedPagePosition = -1
	private val viewPager: ViewPager by lazy { findViewById<ViewPager>(R.id.pager) }
	private val statusBarManager: StatusBarManager by lazy { getSystemService(StatusBarManager::class.java) }

	// The preinstalled apps page is only shown when a preinstall folder holds any files.
	private fun isFragmentAvailable(fragment: SetupPageFragment): Boolean
	{
		if (fragment is PreinstalledAppsSetupFragment) {
			// Either location is enough; a folder that is missing or has no entries counts as
			// empty.
			val systemApkFile = File("/system/preinstall/apk")
			val vendorApkFile = File("/vendor/preinstall/apk")

			if (systemApkFile.exists() && systemApkFile.list().isNotEmpty()) {
				return true
			}

			if (vendorApkFile.exists() && vendorApkFile.list().isNotEmpty()) {
				return true
			}

			return false
		}

		return true
	}

	override fun onNext(fragment: SetupPageFragment) {
		val adapter = (viewPager.adapter as SetupFragmentAdapter)
		// indexOf gives -1 for a fragment not held by this adapter, which makes next equal to 0.
		val next = adapter.fragments.indexOf(fragment) + 1

		if (next < adapter.count) {
			// Only one unavailable page is skipped. For example, from the Google Play services
			// page at 4, next is 5 (preinstalled apps), and when that page is unavailable the
			// pager jumps to 6, the launcher page.
			if (!isFragmentAvailable(adapter.fragments[next])) {
				val next2 = next + 1
				// If the skipped page is the last one, the pager stays where it is.
				if (next2 < adapter.count) {
					viewPager.currentItem = next2
				}
			} else {
				viewPager.currentItem = next
			}
		}
	}

	override fun onBack(fragment: SetupPageFragment) {
		val adapter = (viewPager.adapter as SetupFragmentAdapter)
		val previous = adapter.fragments.indexOf(fragment) - 1

		if (previous >= 0) {
			// This mirrors onNext: from the launcher page at 6, previous is 5, and an unavailable
			// preinstalled page sends the pager to 4.
			if (!isFragmentAvailable(adapter.fragments[previous])) {
				val previous2 = previous - 1
				if (previous2 >= 0) {
					viewPager.currentItem = previous2
				}
			} else {
				viewPager.currentItem = previous
			}
		}
	}

	override fun onBackPressed() {
	    val pagerPosition = viewPager.currentItem

		// On the first page the back press does nothing, because super.onBackPressed is never
		// called; on other pages it is handled as if the current page reported back.
		if (pagerPosition > 0) {
			val adapter = viewPager.adapter as SetupFragmentAdapter
			onBack(adapter.getItem(pagerPosition))
		}
	}

	override fun onConfigurationChanged(newConfig: Configuration) {
		super.onConfigurationChanged(newConfig)

		// Clearing the adapter first makes the pager drop its pages before the new adapter with
		// new fragments is attached. The pager then lands on index 1, the language page, whatever
		// page was showing before.
		viewPager.adapter = null
		viewPager.adapter = SetupFragmentAdapter()
		viewPager.currentItem = 1
	}

	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)
		setContentView(R.layout.activity_setup)
		// Defaults to 0, so a missing setting is treated as not provisioned.
		val provisioned = Settings.Global.getInt(contentResolver, Settings.Global.DEVICE_PROVISIONED, 0)

		// Reset the navigation bar setting while the device is not provisioned yet.
		if (provisioned == 0) {
			Settings.System.putInt(contentResolver, "navigationbar_config", 0)
		}
	}

	override fun onDestroy() {
		super.onDestroy()
		// Lifts the status bar restrictions that onResume sets.
		statusBarManager.disable(StatusBarManager.DISABLE_NONE)
	}

	override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
		// Repeat events from a held button go to super, so one press moves at most one page.
		if (event.repeatCount == 0) {
			val adapter = (viewPager.adapter as SetupFragmentAdapter)
			val pagerPosition = viewPager.currentItem

			// L1 works on every page but the first and goes through the page's postBack rather
			// than calling onBack directly.
			if (keyCode == KeyEvent.KEYCODE_BUTTON_L1 && pagerPosition - 1 >= 0) {
				adapter.getItem(pagerPosition).postBack()
				return true
			}

			// R1 works on every page but the last, and START works only on the last page: with 8
			// pages, START acts when currentItem is 7.
			if ((keyCode == KeyEvent.KEYCODE_BUTTON_R1 && pagerPosition + 1 < adapter.count) ||
			    (keyCode == KeyEvent.KEYCODE_BUTTON_START && pagerPosition + 1 == adapter.count)) {
				adapter.getItem(pagerPosition).postNext()
				return true
			}
		}

		return super.onKeyDown(keyCode, event)
	}

	override fun onPause() {
		super.onPause()
	    // Stored so that onResume can return to this page after onStart has attached a new
	    // adapter.
	    savedPagePosition = viewPager.currentItem
	}

	override fun onResume() {
		super.onResume()

		// -1 means no pause has happened yet, so the first resume keeps the pager's own position.
		if (savedPagePosition != -1) {
			viewPager.currentItem = savedPagePosition
		}

		// Blocks expanding the status bar and the home and recents buttons while the activity is
		// in the foreground.
		statusBarManager.disable(
			StatusBarManager.DISABLE_EXPAND or StatusBarManager.DISABLE_HOME or StatusBarManager.DISABLE_RECENT)
	}

	override fun onStart() {
		super.onStart()
	    val pager = viewPager
		pager.adapter = SetupFragmentAdapter()
		// Setting the limit to the page count keeps every page attached instead of destroying it
		// when it goes off screen.
		pager.offscreenPageLimit = pager.adapter!!.count
	}

	override fun onWindowFocusChanged(hasFocus: Boolean) {
		super.onWindowFocusChanged(hasFocus)

		if (hasFocus) {
			// Reapplied each time focus returns to hide the navigation bar; with the sticky
			// immersive flag, a swipe shows the bar only briefly.
			window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
		}
	}
}
