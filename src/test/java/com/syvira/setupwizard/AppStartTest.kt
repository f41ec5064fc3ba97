/*
 * Checks the app's start-up under a French device configuration. MainApplication must be the
 * application, and both locales must read en-US with the New York zone. The wizard must open on
 * the first of eight pages with the navigation bar setting rewritten. The status bar must stay
 * disabled until the wizard activity is destroyed. Creating a second SetupActivity must leave the
 * first one finishing.
 */
package com.syvira.setupwizard

import android.app.StatusBarManager
import android.provider.Settings
import com.syvira.setupwizard.activity.SetupActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowStatusBarManager
import java.util.Locale
import java.util.TimeZone

@RunWith(RobolectricTestRunner::class)
class AppStartTest {

    @Test
    @Config(qualifiers = "fr-rFR")
    fun startSetsLanguageShowsWelcomeAndHoldsStatusBar() {
        val app = RuntimeEnvironment.getApplication()
        assertEquals(MainApplication::class.java, app.javaClass)
        // The fr-rFR qualifier must not survive the start, so both the process default and the
        // resource configuration are checked for en-US.
        for (locale in listOf(Locale.getDefault(), app.resources.configuration.locales[0])) {
            assertEquals("en-US", locale.language + "-" + locale.country)
        }
        assertEquals("America/New_York", TimeZone.getDefault().id)

        // Starting from a nonzero value, 7, shows that the start rewrites the setting instead of
        // leaving it.
        Settings.System.putInt(app.contentResolver, "navigationbar_config", 7)
        val controller = startWizard()
        val pager = controller.get().pager
        assertEquals(8, pager.adapter!!.count)
        assertEquals(0, pager.currentItem)
        // Reset to 0 while unprovisioned, then the Complete page, kept alive offscreen, sets 0x10.
        assertEquals(0x10, Settings.System.getInt(app.contentResolver, "navigationbar_config"))

        val statusBar = Shadow.extract<ShadowStatusBarManager>(app.getSystemService(StatusBarManager::class.java))
        // The disable flags stay set while the wizard runs and go back to DISABLE_NONE only after
        // destroy.
        assertEquals(18939904, statusBar.disableFlags)
        Robolectric.buildActivity(SetupActivity::class.java).create()
        assertTrue(controller.get().isFinishing)
        controller.pause().stop().destroy()
        assertEquals(StatusBarManager.DISABLE_NONE, statusBar.disableFlags)
    }
}
