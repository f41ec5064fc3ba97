/*
 * Lets the user pick one of two home-screen launchers and makes that launcher the default. A
 * companion-level map is built once per process from the package manager's home activities, and it
 * links each button id to a flattened component name. A click recolors both buttons, swaps the
 * preview, stores the mapped component in the shared selectedLauncherPackage and passes it to
 * LauncherIntentHelper. Focus alone only swaps the preview. When the view is created, the page
 * clicks the second button itself, so that launcher is selected when the page opens.
 */
package com.syvira.setupwizard.fragment

import android.app.AppGlobals
import android.content.ComponentName
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import com.google.android.material.button.MaterialButton
import com.syvira.setupwizard.LauncherIntentHelper
import com.syvira.setupwizard.R

class LauncherSetupFragment : SetupPageFragment() {

    /**
     * These views resolve lazily through requireView(), so they must not be read before
     * onViewCreated or after the view is destroyed.
     */
    private val btnAospLauncher:  MaterialButton by lazy { requireView().findViewById(R.id.btn_aosp_launcher)  }
    private val btnRpLauncher:    MaterialButton by lazy { requireView().findViewById(R.id.btn_rp_launcher)    }
    private val ivPreview:        ImageView      by lazy { requireView().findViewById(R.id.iv_preview)          }

    override fun getLayoutResId(): Int = R.layout.fragment_launcher_setup
    override fun getLogoView(): ImageView = ivPreview
    override fun getLogoName(): String = "img_apps"

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        listOf(btnAospLauncher, btnRpLauncher).forEach { button ->
            val isAosp = button.id == R.id.btn_aosp_launcher
            button.setOnClickListener       { onLauncherClicked(isAosp, it) }
            button.setOnFocusChangeListener  { v, hasFocus ->
                onLauncherFocusChanged(isAosp, v, hasFocus) }
        }
        // Selects the second launcher by running the full click path, which also sets it as the
        // default launcher.
        btnRpLauncher.performClick()
    }

    private fun onLauncherClicked(isAosp: Boolean, v: View) {
        updateButtonColors(isAosp)
        updatePreview(isAosp)
        // This is null when the map has no entry for the button's id, which happens when no
        // matching home activity was found.
        selectedLauncherPackage = SYS_LAUNCHER_MAP[v.id]
        LauncherIntentHelper.setDefaultLauncher(requireContext(), selectedLauncherPackage)
    }

    /**
     * Focus only changes the preview, while the selection and the default launcher change only on
     * a click.
     */
    private fun onLauncherFocusChanged(isAosp: Boolean, v: View, hasFocus: Boolean) {
        if (hasFocus) updatePreview(isAosp)
    }

    private fun updateButtonColors(isAospSelected: Boolean) {
        applyTextColor(btnAospLauncher, isAospSelected)
        applyTextColor(btnRpLauncher, !isAospSelected)
    }

    private fun applyTextColor(button: MaterialButton, selected: Boolean) {
        val colorRes = if (selected) R.color.primary_selected else android.R.color.black
        button.setTextColor(resources.getColor(colorRes, null))
    }

    private fun updatePreview(isAosp: Boolean) {
        btnRpLauncher.text = getString(R.string.retroid_launcher, getDeviceModel())
        val logo = if (isAosp) "img_aosp_launcher_selected" else "img_retroid_launcher_selected"
        ivPreview.setImageBitmap(loadLogo(logo))
    }

    companion object {
        /**
         * This holds a flattened component string such as package/.Activity, not a bare package
         * name, and other classes can read it but only this code can set it.
         */
        var selectedLauncherPackage: String? = null
            private set

        /**
         * Reading this value initializes SYS_LAUNCHER_MAP, and the !! throws if no
         * com.android.launcher3 home activity was found.
         */
        val aospLauncherPackage: String =
            SYS_LAUNCHER_MAP[R.id.btn_aosp_launcher]!!

        fun newInstance(listener: OnPageActionListener): LauncherSetupFragment =
            LauncherSetupFragment().apply { setListener(listener) }

        // Maps each launcher button id to the flattened component of its home activity.
        object SYS_LAUNCHER_MAP : HashMap<Int, String>() {
            init {
                val intent = Intent(Intent.ACTION_MAIN).apply {
                    addCategory(Intent.CATEGORY_HOME)
                    addCategory(Intent.CATEGORY_DEFAULT)
                }
                val app = AppGlobals.getInitialApplication()
                val pkg = app.packageName
                // Takes the text between the first and last dot, e.g.
                // "com.syvira.setupwizard" gives positions 4..17 and "syvira". A
                // package with fewer than two dots makes substring throw.
                val prodNamePos = pkg.indexOf(".") + 1
                val prodName = pkg.substring(
                    prodNamePos, pkg.lastIndexOf("."))
                val resolvedInfoList = app.packageManager.queryIntentActivities(
                    intent, PackageManager.GET_META_DATA)
                if (resolvedInfoList.isNotEmpty()) {
                    var newBrandLauncher: ComponentName? = null
                    for (resolvedInfo in resolvedInfoList) {
                        val activityInfo = resolvedInfo.activityInfo ?: continue
                        // flattenToShortString shortens a class name that lies inside its package,
                        // so package p with class p.Main gives "p/.Main".
                        val flattenName = ComponentName.createRelative(
                            activityInfo.packageName, activityInfo.name
                        ).flattenToShortString()
                        if ("com.android.launcher3" == activityInfo.packageName) {
                            this[R.id.btn_aosp_launcher] = flattenName
                        }
                        // Candidates are other packages whose names contain prodName, matched
                        // case-sensitively. Until a candidate carries the new_brand_launcher
                        // meta-data flag, each candidate overwrites the second button's entry. The
                        // result is therefore the first flagged candidate, or the last candidate
                        // if none is flagged. For example, candidates A, B (flagged) and C give B.
                        if (activityInfo.packageName != app.packageName &&
                            activityInfo.packageName.contains(prodName, false) &&
                            newBrandLauncher == null
                        ) {
                            val metaData = activityInfo.metaData
                            if (metaData != null && metaData.getBoolean("new_brand_launcher")) {
                                newBrandLauncher =
                                    ComponentName.unflattenFromString(flattenName)
                            }
                            this[R.id.btn_rp_launcher] = flattenName
                        }
                    }
                }
            }
        }
    }
}
