/*
 * Finds APK files in the vendor and system preinstall folders, lists them as checkable rows, and
 * installs the chosen ones when the user moves on. Scanning runs on the IO dispatcher and then
 * sets the list adapter; packages already on the device start selected. The select-all box, each
 * row's checkbox and the counter all read and change the shared selectedApps set. postNext
 * installs selected apps that are missing or older than the bundled APK through a shell "pm
 * install", shows progress, clears launcher3 data and then calls the base postNext.
 */
package com.syvira.setupwizard.fragment

import android.app.ProgressDialog
import android.content.pm.PackageManager
import android.graphics.drawable.Drawable
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.syvira.setupwizard.LauncherIntentHelper
import com.syvira.setupwizard.R
import util.Shell
import java.io.File
import java.text.Collator
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class PreinstalledAppsSetupFragment : SetupPageFragment() {
    private val imageView: ImageView by lazy { requireView().findViewById(R.id.image_view) }
    private var appsList: RecyclerView? = null
    private var countView: TextView? = null
    private var selectAllCheckBox: CheckBox? = null
    private var selectAllView: TextView? = null

    /**
     * Entries are matched by data class equality over all seven fields, so adding an entry that is
     * already present changes nothing.
     */
    private val selectedApps = LinkedHashSet<PreinstalledAppInfo>()

    // These packages are not offered on Android 14 and later.
    fun isNotExcluded(pkgName: String): Boolean =
        Build.VERSION.SDK_INT < 34 || pkgName !in arrayOf(
            "com.shatteredpixel.shatteredpixeldungeon",
            "org.openbor.engine",
            "com.SAUnity.SAUnity",
            "com.retroarch.ra32"
        )

    override fun getLogoView(): ImageView = imageView

    override fun getLayoutResId(): Int = R.layout.fragment_preinstalled_apps

    override fun getLogoName(): String = "img_apps"

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        selectAllView = requireView().findViewById(R.id.select_all_view)
        countView = requireView().findViewById(R.id.count_view)
        selectAllCheckBox = requireView().findViewById(R.id.select_all_check_box)
        val appsList = requireView().findViewById<RecyclerView>(R.id.apps_list)
        appsList.layoutManager = GridLayoutManager(requireContext(), 1)
        this.appsList = appsList
        // Tapping the label toggles the checkbox, which runs the listener below.
        selectAllView?.setOnClickListener { selectAllCheckBox?.toggle() }
        selectAllCheckBox?.setOnCheckedChangeListener { _, isChecked ->
            // Before the scan has set the adapter there is nothing to select.
            val adapter = this.appsList!!.adapter as? PreinstalledAppsAdapter
                ?: return@setOnCheckedChangeListener
            // Adds every scanned entry; entries already in the set stay single.
            if (isChecked) {
                selectedApps.addAll(adapter.apks)
            } else {
                // Installed apps stay selected.
                selectedApps.removeIf { !isPackageInstalled(it.pkgName) }
            }
            // Rebinding each row sets its checkbox from the set; the row listener then adds or
            // removes the same entry, so the set does not change.
            adapter.notifyDataSetChanged()
            updateCounter()
        }
        loadPreinstalledApps()
    }

    /**
     * getPackageInfo throws when the package is missing, and any exception here counts as not
     * installed.
     */
    private fun isPackageInstalled(packageName: String): Boolean =
        try {
            requireContext().packageManager.getPackageInfo(packageName, 0)
            true
        } catch (e: Exception) {
            false
        }

    /**
     * True only for an installed package whose version code is lower, e.g. installed 5 and APK 7
     * gives true; a missing package throws and gives false.
     */
    private fun isUpdateAvailable(packageName: String, versionCodeNew: Long): Boolean =
        try {
            requireContext().packageManager.getPackageInfo(
                packageName,
                0
            ).longVersionCode < versionCodeNew
        } catch (e: Exception) {
            false
        }

    fun loadPreinstalledApps() {
        val pm = requireContext().packageManager
        // Next and Back stay disabled until the scan ends, so the page cannot be left halfway.
        CoroutineScope(Dispatchers.Main).launch {
            getNextButton()?.isEnabled = false
            getBackButton()?.isEnabled = false
            appsList!!.adapter = withContext(Dispatchers.IO) {
                // Each folder's list is sorted on its own, so vendor apps come first and the
                // joined list is not sorted as a whole.
                val apks =
                    scanApkDir(
                        File("/vendor/preinstall/apk"),
                        pm
                    ) + scanApkDir(File("/system/preinstall/apk"), pm)
                // Selection restarts from the installed packages on every scan.
                selectedApps.clear()
                apks.forEach {
                    if (isPackageInstalled(it.pkgName)) {
                        selectedApps.add(it)
                    }
                }
                PreinstalledAppsAdapter(apks)
            }
            // The buttons and counter are updated only while the fragment is not being removed.
            if (!isRemoving) {
                getNextButton()?.isEnabled = true
                getBackButton()?.isEnabled = true
                updateCounter()
            }
        }
    }

    /**
     * Returns an empty list when the folder is missing or is not a directory; only names ending in
     * ".apk" are read.
     */
    private fun scanApkDir(dir: File, pm: PackageManager): List<PreinstalledAppInfo> {
        val list = ArrayList<PreinstalledAppInfo>()
        if (dir.exists() && dir.isDirectory)
            list.addAll(
                dir.listFiles { _, name -> name.endsWith(".apk") }!!
                    .map { Pair(it, pm.getPackageArchiveInfo(it.path, 0)!!) }
                    .onEach { (file, pkg) ->
                        pkg.applicationInfo.sourceDir = file.path
                        // Pointing both source paths at the archive lets loadIcon and loadLabel
                        // read resources from the APK file.
                        pkg.applicationInfo.publicSourceDir = file.path
                    }
                    .map { (file, pkg) ->
                        if (pkg.versionName == null)
                            // PreinstalledAppInfo.version cannot be null, so a missing version
                            // name becomes an empty string.
                            pkg.versionName = ""
                        PreinstalledAppInfo(
                            file.path,
                            pkg.applicationInfo.loadIcon(pm),
                            pkg.applicationInfo.loadLabel(pm),
                            pkg.versionName,
                            file.length(),
                            pkg.packageName,
                            pkg.longVersionCode
                        )
                    }
                    .filter { isNotExcluded(it.pkgName) }
                    .sortedWith { a, b ->
                        Collator.getInstance().compare(a.name.toString(), b.name.toString())
                    }
            )
        return list
    }

    /**
     * Shows selected over total, e.g. 3 of 10 rows gives "3/10"; the total is 0 until the adapter
     * is set, and installed apps count as selected.
     */
    fun updateCounter() {
        if (countView != null) {
            countView!!.text =
                selectedApps.size.toString() + "/" + (appsList!!.adapter?.itemCount ?: 0).toString()
        }
    }

    override fun postNext() {
        val context = requireContext()
        // The base postNext is run later, from the dialog button or after installing.
        val superPostNext = { super.postNext() }
        // With nothing selected, Confirm moves on and Cancel keeps the user on this page.
        if (selectedApps.isEmpty()) {
            LauncherIntentHelper.show(
                AlertDialog.Builder(context)
                    .setTitle(getString(R.string.setup_preinstalled_apps_empty))
                    .setPositiveButton(R.string.setup_alert_confirm) { _, _ ->
                        superPostNext()
                    }
                    .setNegativeButton(R.string.setup_alert_cancelled, null)
                    .create()
            )
            return
        }
        // Missing packages.
        val newApps = selectedApps.filter { !isPackageInstalled(it.pkgName) }
        // Packages that are installed but older than the APK; no entry can be in both lists,
        // because this one needs an installed package. E.g. A missing, B installed v3 with APK v4,
        // and C installed v4 with APK v4 give installApps [A, B] and a maximum of 2.
        val updateApps = selectedApps.filter { isUpdateAvailable(it.pkgName, it.versionCode) }
        val installApps = newApps + updateApps
        // Everything selected is already installed and current, so there is nothing to do.
        if (newApps.isEmpty() && updateApps.isEmpty()) {
            superPostNext()
            return
        }
        CoroutineScope(Dispatchers.Main).launch {
            val progressDialog =
                ProgressDialog(context).apply {
                    // A determinate bar whose steps match the number of installs.
                    isIndeterminate = false
                    max = newApps.size + updateApps.size
                    setMessage(getString(R.string.setup_preinstalled_apps_install_tip))
                    setProgressStyle(ProgressDialog.STYLE_HORIZONTAL)
                    create()
                }.also {
                    LauncherIntentHelper.show(it)
                }
            // Keep the screen on while installing.
            requireActivity().window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
            // Installs run one after another off the main thread.
            withContext(Dispatchers.IO) {
                installApps.forEachIndexed { index, app ->
                    withContext(Dispatchers.Main) {
                        progressDialog.setMessage(
                            getString(
                                R.string.setup_preinstalled_apps_install_tip,
                                app.name
                            )
                        )
                        // Progress counts the app about to be installed, so the first app shows 1.
                        progressDialog.progress = index + 1
                    }
                    // "-r" replaces an existing package, which lets the same command serve both
                    // new installs and updates.
                    Shell.execute("pm install -r ${app.apkPath}")
                }
                // A failure while clearing launcher data is only printed and does not stop the
                // page from moving on.
                try {
                    Shell.execute("pm clear com.android.launcher3")
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
            // Removed only after every install has finished.
            requireActivity().window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
            progressDialog.dismiss()
            superPostNext()
            // Rebinding makes the newly installed rows show as checked and disabled.
            appsList!!.adapter?.notifyDataSetChanged()
        }
    }

    inner class PreinstalledAppsAdapter(val apks: List<PreinstalledAppInfo>) :
        RecyclerView.Adapter<ViewHolder>() {
        override fun getItemCount(): Int = apks.size

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            holder.bind(apks[position])
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            val view = LayoutInflater.from(parent.context)
                .inflate(R.layout.item_preinstalled_app, parent, false).also {
                    // Each row gets a new Drawable built from the Next button's background, so
                    // rows do not share drawable state; the Next button and its background must
                    // exist.
                    it.background = getNextButton()?.background?.constantState!!.newDrawable()
                }
            return ViewHolder(view)
        }
    }

    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        /**
         * The listener is attached once per holder, the first time checkBox is used.
         */
        private val checkBox: CheckBox by lazy {
            itemView.findViewById<CheckBox>(R.id.check_box).apply {
                setOnCheckedChangeListener { _, isChecked ->
                    if (isChecked) {
                        // bind sets info before it changes isChecked, so info is set whenever this
                        // listener runs.
                        selectedApps.add(this@ViewHolder.info!!)
                    } else {
                        selectedApps.remove(this@ViewHolder.info)
                    }
                    updateCounter()
                }
            }
        }
        private val detailView: TextView by lazy { itemView.findViewById(R.id.detail_view) }
        private val iconView: ImageView by lazy { itemView.findViewById(R.id.icon_view) }
        private val nameView: TextView by lazy { itemView.findViewById(R.id.name_view) }
        var info: PreinstalledAppInfo? = null

        init {
            itemView.setOnClickListener {
                // Disabled checkboxes belong to installed apps, so tapping their rows does
                // nothing.
                if (checkBox.isEnabled) {
                    checkBox.toggle()
                }
            }
        }

        fun bind(preinstalledAppInfo: PreinstalledAppInfo) {
            info = preinstalledAppInfo
            iconView.setImageDrawable(preinstalledAppInfo.icon)
            nameView.text = preinstalledAppInfo.name
            detailView.text = preinstalledAppInfo.version
            val packageName = preinstalledAppInfo.pkgName
            val installed =
                isPackageInstalled(packageName)
            // Installed apps are always checked and cannot be unchecked.
            checkBox.isEnabled = !installed
            // Setting isChecked runs the listener, which adds every installed app to selectedApps.
            checkBox.isChecked = selectedApps.contains(info) || installed
        }
    }

    data class PreinstalledAppInfo(
        val apkPath: String,
        val icon: Drawable,
        val name: CharSequence,
        val version: String,
        val size: Long,
        val pkgName: String,
        val versionCode: Long
    )

    companion object {
        /**
         * Gives the new fragment its page-action listener before it is shown.
         */
        fun newInstance(listener: OnPageActionListener): PreinstalledAppsSetupFragment =
            PreinstalledAppsSetupFragment().apply { setListener(listener) }
    }

}
