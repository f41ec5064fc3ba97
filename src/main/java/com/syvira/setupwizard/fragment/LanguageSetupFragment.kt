/*
 * Offers three fixed language buttons, each setting a system locale and a matching time zone, plus
 * a button that opens the system locale list editor. The installed locales are looked up once when
 * the view is created and shared by the three handlers. Button text colours mark the language that
 * matches the current default locale. That highlighting is only computed when the view is created.
 */
package com.syvira.setupwizard.fragment

import android.app.AlarmManager
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import com.android.internal.app.LocalePicker
import com.google.android.material.button.MaterialButton
import com.syvira.setupwizard.R
import java.util.Locale

class LanguageSetupFragment : SetupPageFragment() {

    companion object Factory {
        fun newInstance(listener: SetupPageFragment.OnPageActionListener): LanguageSetupFragment {
            return LanguageSetupFragment().apply { setListener(listener) }
        }
    }

    override fun getLayoutResId(): Int = R.layout.fragment_home_page_language

    /**
     * Looked up on first read through requireView, so it is only valid once the view exists.
     */
    private val englishButton by lazy {
        requireView().findViewById<MaterialButton>(R.id.btn_english)
    }

    private val traditionalChineseButton by lazy {
        requireView().findViewById<MaterialButton>(R.id.btn_traditional_chinese)
    }

    private val simplifiedChineseButton by lazy {
        requireView().findViewById<MaterialButton>(R.id.btn_simplified_chinese)
    }

    private val otherLanguageButton by lazy {
        requireView().findViewById<MaterialButton>(R.id.btn_other_language)
    }

    /**
     * Changing the time zone through AlarmManager requires the SET_TIME_ZONE permission.
     */
    private val alarmManager by lazy {
        requireContext().getSystemService(AlarmManager::class.java)
    }

    private val ivImage by lazy { requireView().findViewById<ImageView>(R.id.iv_image) }

    private fun selectUsLocale(locales: Array<Locale>, view: View) {
        // Language and country must both match, so en_GB is skipped. If several entries match,
        // find returns the first one in array order, and it returns null when there is none.
        val usLocale = locales.find { it.language == "en" && it.country == "US" }
        LocalePicker.updateLocale(usLocale)
        alarmManager.setTimeZone("America/New_York")
    }

    private fun selectTaiwanLocale(locales: Array<Locale>, view: View) {
        val taiwanLocale = locales.find { it.language == "zh" && it.country == "TW" }
        LocalePicker.updateLocale(taiwanLocale)
        alarmManager.setTimeZone("Asia/Taipei")
    }


    private fun selectChinaLocale(locales: Array<Locale>, view: View) {
        val chinaLocale = locales.find { it.language == "zh" && it.country == "CN" }
        LocalePicker.updateLocale(chinaLocale)
        alarmManager.setTimeZone("Asia/Shanghai")
    }

    private fun openLocaleSettings(view: View) {
        startActivity(
            Intent()
                .setClassName("com.android.settings", "com.android.settings.SubSettings")
                .putExtra(":settings:show_fragment", "com.android.settings.localepicker.LocaleListEditor")
                .putExtra(":settings:extra_prefs_set_back_text", "")
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
        )
    }

    /**
     * English lights up for any "en" locale, while the Chinese buttons need an exact country. For
     * zh_HK, traditional is false (HK is not TW), simplified is false, and other is false (the
     * language is zh), so no button is highlighted.
     */
    private fun updateLanguageButtons() {
        val currentLocale = Locale.getDefault()
        setButtonHighlighted(englishButton, currentLocale.language == "en")
        setButtonHighlighted(
            traditionalChineseButton,
            currentLocale.language == "zh" && currentLocale.country == "TW"
        )
        setButtonHighlighted(
            simplifiedChineseButton,
            currentLocale.language == "zh" && currentLocale.country == "CN"
        )
        setButtonHighlighted(
            otherLanguageButton,
            currentLocale.language != "en" && currentLocale.language != "zh"
        )
    }

    private fun setButtonHighlighted(button: MaterialButton, value: Boolean) {
        // Passing a null theme resolves the colour resources without theme attributes.
        button.setTextColor(resources.getColor(if (value) R.color.colorQueenPurple else android.R.color.black, null))
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Fetched once here and captured by all three click lambdas, instead of being looked up on
        // every click.
        val locales = Locale.getAvailableLocales()
        englishButton.setOnClickListener { selectUsLocale(locales, it) }
        traditionalChineseButton.setOnClickListener { selectTaiwanLocale(locales, it) }
        simplifiedChineseButton.setOnClickListener { selectChinaLocale(locales, it) }
        // The method reference works because openLocaleSettings takes a single View, matching the
        // click listener.
        otherLanguageButton.setOnClickListener(::openLocaleSettings)
        updateLanguageButtons()
    }

    override fun getLogoName(): String = "img_language"

    override fun getLogoView(): ImageView = ivImage
}
