/*
 * Builds a coroutine dispatcher on the main thread's looper, backed by a Handler whose messages
 * are asynchronous when the API level allows it. How that Handler is made depends on the API
 * level, with an ordinary Handler as the fallback when no async form can be created.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package app.main

import android.os.Build
import android.os.Handler
import android.os.Looper
import android.view.Choreographer
import kotlinx.coroutines.android.HandlerContext
import kotlinx.coroutines.android.HandlerDispatcher

object MainHandlerProvider {
    /**
     * Null when building the handler or the HandlerContext throws, because runCatching swallows
     * the failure, so callers must handle a missing dispatcher.
     */
    @JvmField
    val mainHandler: HandlerDispatcher? = runCatching { HandlerContext(createHandler(Looper.getMainLooper(),
        true)) }.getOrNull()

    @JvmStatic
    fun createHandler(looper: Looper, async: Boolean): Handler {
        // A plain Handler is returned when async messages are not requested or on API levels below
        // 16.
        if (!async || Build.VERSION.SDK_INT < 16) return Handler(looper)
        // From API 28 the static createAsync factory is looked up and called through reflection.
        if (Build.VERSION.SDK_INT >= 28) return Handler::class.java
            .getDeclaredMethod("createAsync", Looper::class.java)
            .invoke(null, looper) as Handler
        // Before API 28 the async constructor is hidden, so it is looked up by reflection.
        val ctor = try {
            Handler::class.java.getDeclaredConstructor(
                Looper::class.java,
                Handler.Callback::class.java,
                Boolean::class.javaPrimitiveType
            )
        } catch (e: NoSuchMethodException) {
            // When the hidden constructor is absent, this falls back to an ordinary Handler
            // instead of failing.
            return Handler(looper)
        }
        // The null callback and the true flag ask for a handler whose posted messages are
        // asynchronous.
        return ctor.newInstance(looper, null, true)
    }

    @Volatile
    private var choreographer: Choreographer? = null
}
