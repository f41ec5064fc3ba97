package com.syvira.setupwizard

import android.content.ComponentName
import android.graphics.Bitmap
import android.net.wifi.SupplicantState
import android.net.wifi.WifiManager
import android.os.Looper
import android.view.View
import androidx.viewpager.widget.ViewPager
import com.syvira.setupwizard.activity.SetupActivity
import com.syvira.setupwizard.fragment.CompleteSetupFragment
import com.syvira.setupwizard.fragment.GooglePlayServicesSetupFragment
import com.syvira.setupwizard.fragment.InternetSetupFragment
import com.syvira.setupwizard.fragment.LanguageSetupFragment
import com.syvira.setupwizard.fragment.LauncherSetupFragment
import com.syvira.setupwizard.fragment.PreinstalledAppsSetupFragment
import com.syvira.setupwizard.fragment.SetupPageFragment
import com.syvira.setupwizard.fragment.TimezoneSetupFragment
import com.syvira.setupwizard.fragment.WelcomeFragment
import org.junit.rules.ExternalResource
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import stubs.DeviceLaunchers
import java.io.ByteArrayOutputStream
import java.io.File
import java.nio.file.Files

val PAGE_ORDER = listOf(
    WelcomeFragment::class.java, LanguageSetupFragment::class.java, InternetSetupFragment::class.java,
    TimezoneSetupFragment::class.java, GooglePlayServicesSetupFragment::class.java,
    PreinstalledAppsSetupFragment::class.java, LauncherSetupFragment::class.java, CompleteSetupFragment::class.java
)

/**
 * Starts the wizard as the system does, with the device's home apps installed; [idle] runs what
 * the start posted.
 */
fun startWizard(idle: Boolean = true): ActivityController<SetupActivity> {
    DeviceLaunchers.install(RuntimeEnvironment.getApplication())
    return Robolectric.buildActivity(SetupActivity::class.java).setup().also { if (idle) idleMain() }
}

fun idleMain() = shadowOf(Looper.getMainLooper()).idle()

/** Runs the main looper until [done] holds, while other threads work. */
fun idleUntil(done: () -> Boolean) {
    val end = System.currentTimeMillis() + 10_000
    while (!done()) {
        check(System.currentTimeMillis() < end) { "timed out" }
        Thread.sleep(5)
        idleMain()
    }
}

/** Connects Wi-Fi to [ssid] as the device reports it. */
fun connectWifi(ssid: String) {
    val wifiManager = RuntimeEnvironment.getApplication().getSystemService(WifiManager::class.java)
    val info = wifiManager.connectionInfo
    shadowOf(info).setSupplicantState(SupplicantState.COMPLETED)
    shadowOf(info).setSSID(ssid)
    shadowOf(wifiManager).setConnectionInfo(info)
}

val SetupActivity.pager: ViewPager get() = findViewById(R.id.pager)

fun <T : SetupPageFragment> SetupActivity.page(type: Class<T>): T =
    supportFragmentManager.fragments.filterIsInstance(type).single()

fun SetupActivity.currentPage(): SetupPageFragment = page(PAGE_ORDER[pager.currentItem])

/** Clicks the page's view as a user does and runs what the click posts. */
fun SetupPageFragment.click(id: Int) {
    requireView().findViewById<View>(id).performClick()
    idleMain()
}

/**
 * Files that a test makes under the device's paths (/system, /vendor) on this machine; removed,
 * with the folders made for them, after the test.
 */
class DeviceFiles : ExternalResource() {
    private val made = ArrayList<File>()

    fun write(path: String, bytes: ByteArray = ByteArray(0)): File {
        val file = File(path)
        var top = file
        while (top.parentFile?.exists() == false) top = top.parentFile!!
        made += top
        file.parentFile!!.mkdirs()
        file.writeBytes(bytes)
        return file
    }

    override fun after() {
        made.asReversed().forEach { it.deleteRecursively() }
    }
}

/** The activity that the app started last, as "component fragment" for the Settings screens. */
fun nextStartedActivity(): String? = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity?.let {
    listOfNotNull(it.component?.flattenToShortString(), it.getStringExtra(":settings:show_fragment")).joinToString(" ")
}

/** A small real APK, linked by aapt from a manifest with [label], [versionCode] and [versionName]. */
fun makeApk(packageName: String, label: String, versionCode: Int, versionName: String): ByteArray {
    val dir = Files.createTempDirectory("apk").toFile()
    try {
        File(dir, "AndroidManifest.xml").writeText("""
            <manifest xmlns:android="http://schemas.android.com/apk/res/android" package="$packageName"
                android:versionCode="$versionCode" android:versionName="$versionName">
                <application android:label="$label" />
            </manifest>""".trimIndent())
        val apk = File(dir, "app.apk")
        val aapt = ProcessBuilder("aapt", "package", "-M", "$dir/AndroidManifest.xml",
            "-I", "/usr/share/android-framework-res/framework-res.apk", "-F", apk.path).inheritIO().start()
        check(aapt.waitFor() == 0) { "aapt failed" }
        return apk.readBytes()
    } finally {
        dir.deleteRecursively()
    }
}

/** The preferred activities, as flattened component names. */
fun preferredActivities(): List<String> = ArrayList<ComponentName>().also {
    RuntimeEnvironment.getApplication().packageManager.getPreferredActivities(ArrayList(), it, null)
}.map { it.flattenToShortString() }

/** A PNG of [width] x 1 pixels. */
fun png(width: Int): ByteArray = ByteArrayOutputStream().also {
    Bitmap.createBitmap(width, 1, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it)
}.toByteArray()
