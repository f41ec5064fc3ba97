/*
 * Checks the undispatched start helpers with a completion that only records its outcome. The tests
 * cover a block run on the caller's thread, a failure passed on as a result, and a suspension that
 * delivers only after its continuation is resumed by hand. They also cover the three outcomes of
 * undispatchedResult. waitForValue parks the coroutine and keeps its continuation in resume, which
 * is how a test finishes a suspended block later.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package app.coroutines

import kotlinx.coroutines.internal.ScopeCoroutine
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Test
import kotlin.coroutines.Continuation
import kotlin.coroutines.EmptyCoroutineContext
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine

class CoroutineStartTest {
    /**
     * Stores whatever outcome it receives; a null result means the coroutine has not finished yet.
     */
    private class Completion<T> : Continuation<T> {
        var result: Result<T>? = null
        override val context = EmptyCoroutineContext
        override fun resumeWith(result: Result<T>) {
            this.result = result
        }
    }

    private var resume: Continuation<Int>? = null
    /**
     * suspendCoroutine hands the continuation to resume and suspends, and the value later passed
     * to resume becomes this function's result.
     */
    private suspend fun waitForValue() = suspendCoroutine { resume = it }

    @Test
    fun runsOnTheCallingThreadAndHandsTheOutcomeToTheCompletion() {
        val caller = Thread.currentThread()
        var ranOn: Thread? = null
        val value = Completion<String>()
        suspend { ranOn = Thread.currentThread(); "done" }.startUndispatchedWithoutNonLocalReturn(value)
        assertSame(caller, ranOn)
        assertEquals(Result.success("done"), value.result)

        val error = IllegalStateException()
        val failure = Completion<String>()
        val failing: suspend () -> String = { throw error }
        failing.startUndispatchedWithoutNonLocalReturn(failure)
        assertSame(error, failure.result!!.exceptionOrNull())

        // With "four" as receiver, length 4 is read before the suspension, so the completion stays
        // empty until resume(10) ends the block with 4 + 10 = 14.
        val later = Completion<Int>()
        val block: suspend String.() -> Int = { length + waitForValue() }
        block.startUndispatchedWithReceiver("four", later)
        assertNull(later.result)
        resume!!.resume(10)
        assertEquals(Result.success(14), later.result)
    }

    @Test
    fun undispatchedResultReturnsTheValueSuspendsOrRethrows() {
        // Each call builds a fresh ScopeCoroutine, so the state left by one run's
        // makeCompletingOnce is not seen by the next.
        fun run(block: suspend String.() -> Int) =
            undispatchedResult(ScopeCoroutine(EmptyCoroutineContext, Completion<Int>()), "four", block)
        assertEquals(4, run { length })
        assertSame(COROUTINE_SUSPENDED, run { waitForValue() })
        val error = IllegalStateException()
        assertSame(error, assertThrows(IllegalStateException::class.java) { run { throw error } })
    }
}
