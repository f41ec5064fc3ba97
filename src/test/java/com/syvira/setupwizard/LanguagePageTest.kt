/*
 * Checks that each language button on the language page sets the default locale and time zone
 * together. The chosen button's text must be drawn in the highlight color while the others stay
 * black. After the configuration change that applies the new locale, the wizard must come back on
 * the language page with the new choice highlighted. The Other button opens the locale editor in
 * the settings.
 */
package com.syvira.setupwizard

import android.content.res.Configuration
import android.graphics.Color
import android.widget.Button
import com.syvira.setupwizard.fragment.LanguageSetupFragment
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.util.Locale
import java.util.TimeZone

@RunWith(RobolectricTestRunner::class)
class LanguagePageTest {
    /**
     * The order here is the order of the colors in the assertions: English, Traditional Chinese,
     * Simplified Chinese, Other.
     */
    private val buttons = listOf(R.id.btn_english, R.id.btn_traditional_chinese, R.id.btn_simplified_chinese, R.id.btn_other_language)

    private fun LanguageSetupFragment.textColors() =
        buttons.map { requireView().findViewById<Button>(it).currentTextColor }

    @Test
    fun languageButtonsSetLocaleAndZoneAndTheWizardComesBackToTheLanguagePage() {
        val controller = startWizard()
        val activity = controller.get()
        activity.pager.currentItem = 1
        val purple = activity.getColor(R.color.colorQueenPurple)
        // With nothing clicked yet, English is the highlighted button.
        assertEquals(listOf(purple, Color.BLACK, Color.BLACK, Color.BLACK),
            activity.page(LanguageSetupFragment::class.java).textColors())

        // The last click leaves zh-TW with Asia/Taipei set, which the configuration change below
        // then applies.
        for ((button, locale, zone) in listOf(
            Triple(R.id.btn_simplified_chinese, "zh-CN", "Asia/Shanghai"),
            Triple(R.id.btn_english, "en-US", "America/New_York"),
            Triple(R.id.btn_traditional_chinese, "zh-TW", "Asia/Taipei"))) {
            activity.page(LanguageSetupFragment::class.java).click(button)
            assertEquals(locale, Locale.getDefault().run { "$language-$country" })
            assertEquals(zone, TimeZone.getDefault().id)
        }

        // After the change the page is looked up again, and the pager must still be on page 1.
        controller.configurationChange(Configuration(activity.resources.configuration).apply {
            setLocale(Locale.getDefault())
        })
        idleMain()
        assertEquals(1, activity.pager.currentItem)
        val page = activity.page(LanguageSetupFragment::class.java)
        // The second button, Traditional Chinese, is now highlighted, matching the zh-TW left by
        // the loop.
        assertEquals(listOf(Color.BLACK, purple, Color.BLACK, Color.BLACK), page.textColors())
        page.click(R.id.btn_next)
        assertEquals(2, activity.pager.currentItem)
    }

    @Test
    fun otherOpensTheSettingsLocaleEditor() {
        startWizard().get().page(LanguageSetupFragment::class.java).click(R.id.btn_other_language)
        assertEquals("com.android.settings/.SubSettings com.android.settings.localepicker.LocaleListEditor",
            nextStartedActivity())
    }
}
