/*
 * Checks that handlers from MainHandlerProvider use the given looper and mark their messages
 * asynchronous only when asked. It also checks that a coroutine launched on mainHandler runs on
 * the looper's thread, and only once the main looper is idled.
 */
package app.main

import android.os.Looper
import android.os.Message
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainHandlerProviderTest {

    @Test
    fun createsAsyncOrPlainHandlersAndRunsLaunchedBlocksOnTheMainLooper() {
        val looper = Looper.getMainLooper()
        // Mapping true then false must give back the same list, because each message's
        // isAsynchronous flag has to follow the handler's async argument.
        assertEquals(listOf(true, false), listOf(true, false).map { async ->
            val handler = MainHandlerProvider.createHandler(looper, async)
            assertSame(looper, handler.looper)
            Message.obtain(handler) {}.also { handler.sendMessage(it) }.isAsynchronous
        })

        var ranOn: Thread? = null
        CoroutineScope(MainHandlerProvider.mainHandler!!).launch { ranOn = Thread.currentThread() }
        // The block is queued rather than run at launch, so ranOn is still null until the looper
        // is idled.
        assertNull(ranOn)
        shadowOf(looper).idle()
        assertSame(looper.thread, ranOn)
    }
}
