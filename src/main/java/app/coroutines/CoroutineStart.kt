@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE", "EXPOSED_PARAMETER_TYPE")

package app.coroutines

import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED
import kotlin.coroutines.jvm.internal.CoroutineStackFrame
import kotlin.coroutines.jvm.internal.probeCoroutineCreated
import kotlinx.coroutines.COMPLETING_WAITING_CHILDREN
import kotlinx.coroutines.CompletedExceptionally
import kotlinx.coroutines.RECOVER_STACK_TRACES
import kotlinx.coroutines.internal.ScopeCoroutine
import kotlinx.coroutines.internal.restoreThreadContext
import kotlinx.coroutines.internal.recoverStackTrace
import kotlinx.coroutines.internal.updateThreadContext
import kotlinx.coroutines.unboxState

/**
 * Starts this coroutine on the **current thread** until its first suspension point,
 * with the thread context of [completion] applied while it runs.
 *
 * A result or exception produced before the first suspension is passed to [completion].
 */
@Suppress("UNCHECKED_CAST")
fun <T> (suspend () -> T).startUndispatchedWithoutNonLocalReturn(completion: Continuation<T>) {
	val actualCompletion = probeCoroutineCreated(completion)
	val value = try {
		val context = completion.context
		val oldValue = updateThreadContext(context, null)
		try {
			(this as (Continuation<T>) -> Any?).invoke(actualCompletion)
		} finally {
			// Restoring in finally puts the caller's thread context back whether the block
			// returns, suspends or throws.
			restoreThreadContext(context, oldValue)
		}
	} catch (e: Throwable) {
		// An exception thrown before the first suspension goes to the completion instead of to the
		// caller.
		actualCompletion.resumeWith(Result.failure(e))
		return
	}
	// A suspended coroutine resumes its completion itself later, so nothing is delivered here.
	if (value !== COROUTINE_SUSPENDED) {
		actualCompletion.resumeWith(Result.success(value as T))
	}
}

/**
 * Starts this coroutine with [receiver] on the **current thread** until its first suspension point,
 * with the thread context of [completion] applied while it runs.
 *
 * A result or exception produced before the first suspension is passed to [completion].
 */
@Suppress("UNCHECKED_CAST")
fun <R, T> (suspend R.() -> T).startUndispatchedWithReceiver(receiver: R,
															  completion: Continuation<T>) {
	val actualCompletion = probeCoroutineCreated(completion)
	val value = try {
		val context = completion.context
		val oldValue = updateThreadContext(context, null)
		try {
			(this as (R, Continuation<T>) -> Any?).invoke(receiver, actualCompletion)
		} finally {
			restoreThreadContext(context, oldValue)
		}
	} catch (e: Throwable) {
		actualCompletion.resumeWith(Result.failure(e))
		return
	}
	if (value !== COROUTINE_SUSPENDED) {
		actualCompletion.resumeWith(Result.success(value as T))
	}
}

/**
 * Runs [block] with [receiver] directly in [uCont] and returns its result, or
 * [COROUTINE_SUSPENDED] when it suspends or still waits for children.
 * A failure is rethrown.
 */
@Suppress("UNCHECKED_CAST")
fun <T, R> undispatchedResult(uCont: ScopeCoroutine<T>,
							  receiver: R,
							  block: suspend R.() -> T): Any? {
	val result = try {
		(block as (R, Continuation<T>) -> Any?).invoke(receiver, uCont)
	} catch (e: Throwable) {
		// Wrapping the exception lets it take the same completion path as a normal result.
		CompletedExceptionally(e)
	}
	if (result === COROUTINE_SUSPENDED) return COROUTINE_SUSPENDED
	val state = uCont.makeCompletingOnce(result)
	// The final state is not yet known while children are still running, so the caller is told to
	// suspend.
	if (state === COMPLETING_WAITING_CHILDREN) return COROUTINE_SUSPENDED
	if (state is CompletedExceptionally) {
		val frame = uCont.uCont
		// Stack trace recovery through recoverStackTrace is applied only when enabled and when the
		// continuation is a CoroutineStackFrame.
		throw if (RECOVER_STACK_TRACES && frame is CoroutineStackFrame) recoverStackTrace(state.cause, frame) else state.cause
	}
	return state.unboxState()
}
