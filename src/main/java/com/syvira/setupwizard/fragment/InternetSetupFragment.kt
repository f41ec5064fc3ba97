/*
 * Shows the Wi-Fi connection state and lets the user open the system Wi-Fi settings screen. A
 * broadcast receiver keeps the status text current; it is registered in onViewCreated and
 * unregistered in onDestroyView, so the two calls must stay paired. Next advances at once when the
 * supplicant reports COMPLETED. Otherwise a dialog lets the user continue anyway or stay on the
 * page.
 */
package com.syvira.setupwizard.fragment

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.wifi.SupplicantState
import android.net.wifi.WifiManager
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.syvira.setupwizard.LauncherIntentHelper
import com.syvira.setupwizard.R

class InternetSetupFragment : SetupPageFragment() {

    /**
     * Fetched on first use and then reused by both postNext and refreshConnectionStatus.
     */
    private val wifiManager by lazy { requireContext().getSystemService(WifiManager::class.java) }

    private val ivImage by lazy { requireView().findViewById<ImageView>(R.id.iv_image) }

    private val openWlanSettingsButton by lazy {
        requireView().findViewById<Button>(R.id.btn_open_wlan_settings)
    }

    private val connectionText by lazy {
        requireView().findViewById<TextView>(R.id.text_connection_state)
    }

    companion object Factory {
        fun newInstance(listener: SetupPageFragment.OnPageActionListener): InternetSetupFragment {
            return InternetSetupFragment().apply { setListener(listener) }
        }
    }

    override fun getLayoutResId(): Int = R.layout.fragment_page_internet

    override fun getLogoView(): ImageView = ivImage

    override fun postNext() {
        val wifiInfo = wifiManager.connectionInfo
        // COMPLETED only means the Wi-Fi association and authentication finished; internet
        // reachability is not checked.
        if (wifiInfo.supplicantState == SupplicantState.COMPLETED) {
            super.postNext()
        } else {
            // Only the positive button advances. The negative button has a null listener, so it
            // simply dismisses the dialog.
            val dialog = AlertDialog.Builder(requireContext())
                .setTitle(R.string.wifi_missing)
                .setPositiveButton(R.string.anyway) { _, _ ->
                    super.postNext()
                }
                .setNegativeButton(R.string.cancel, null)
                .create()
            LauncherIntentHelper.showImmersive(dialog)
        }
    }

    override fun getLogoName(): String = "img_wifi"

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        openWlanSettingsButton.setOnClickListener(::openWlanSettings)
        // Each onViewCreated registers once and each onDestroyView unregisters once. Unregistering
        // a receiver that was never registered throws, so moving only one side would break.
        requireContext().registerReceiver(wifiStateReceiver, IntentFilter(WifiManager.NETWORK_STATE_CHANGED_ACTION))
        // Sets the text right away instead of waiting for the first network change broadcast.
        refreshConnectionStatus()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        requireContext().unregisterReceiver(wifiStateReceiver)
    }

    /**
     * The `view` parameter gives this method the click-listener shape needed for the method
     * reference.
     */
    private fun openWlanSettings(view: View) {
        startActivity(
            Intent()
                .setClassName("com.android.settings", "com.android.settings.SubSettings")
                .putExtra(":settings:show_fragment", "com.android.settings.wifi.WifiSettings")
                .putExtra(":settings:extra_prefs_set_back_text", "")
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
        )
    }

    /**
     * A property initializer, so it exists from construction, before onViewCreated registers it.
     */
    private val wifiStateReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            refreshConnectionStatus()
        }
    }

    private fun refreshConnectionStatus() {
        val wifiInfo = wifiManager.connectionInfo
        if (wifiInfo.supplicantState == SupplicantState.COMPLETED) {
            // Two strings joined by a newline; the second is formatted with the SSID as WifiInfo
            // reports it.
            connectionText.text =
                "${getString(R.string.connected_network)}\n${getString(R.string.connected_network_ssid, wifiInfo.ssid)}"
        } else {
            connectionText.text = getString(R.string.not_connected_to_network)
        }
    }

}
