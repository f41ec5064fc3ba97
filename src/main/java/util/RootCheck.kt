package util

import java.io.File

object RootCheck {

    private val SU_DIRS = arrayOf("/system/bin", "/system/xbin", "/sbin", "/su/bin", "/system/sbin", "/vendor/bin")

    /**
     * Whether an su binary lies in one of the usual Android places.
     */
    fun isRooted(): Boolean = SU_DIRS.any { File(it, "su").exists() }
}
