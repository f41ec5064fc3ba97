/*
 * Defers the page's Next step until a resource copy task has run with the checkbox state as its
 * argument. The Next button is disabled when the task starts and re-enabled after it ends, so the
 * page cannot be advanced twice while copying. Only the task's completion callback calls the base
 * class's Next handling.
 */
package com.syvira.setupwizard.fragment

import android.widget.CheckBox
import android.widget.ImageView
import com.syvira.setupwizard.R
import util.ResourceCopyTask

class GooglePlayServicesSetupFragment : SetupPageFragment() {
    private val enablePlayServicesBox by lazy {
        requireView().findViewById<CheckBox>(R.id.enable_play_services)
    }
    private val ivImage by lazy { requireView().findViewById<ImageView>(R.id.iv_image) }

    companion object Factory {
        fun newInstance(listener: SetupPageFragment.OnPageActionListener): GooglePlayServicesSetupFragment {
            return GooglePlayServicesSetupFragment().apply { setListener(listener) }
        }
    }

    override fun getLayoutResId(): Int = R.layout.fragment_page_google_play_services

    override fun getLogoView(): ImageView = ivImage

    override fun postNext() {
        // The checkbox value is read once, when execute is called, and handed to the task.
        object : ResourceCopyTask(requireContext(), false) {
            override fun onPreExecute() {
                super.onPreExecute()
                getNextButton()?.isEnabled = false
            }

            override fun onPostExecute(unused: Void?) {
                super.onPostExecute(unused)
                // `super@` targets SetupPageFragment.postNext rather than this override, which
                // would otherwise start another copy.
                super@GooglePlayServicesSetupFragment.postNext()
                getNextButton()?.isEnabled = true
            }
        }.execute(enablePlayServicesBox.isChecked)
    }

    override fun getLogoName(): String = "img_play_services"
}
