package app.coroutine

import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.createCoroutineUnintercepted
import kotlin.coroutines.intrinsics.intercepted
import kotlinx.coroutines.internal.g_2

/**
 * Resumes [continuation] with the failure [e] and then rethrows [e].
 */
fun failCompletion(continuation: Continuation<*>, e: Throwable) {
	// Resuming with the failure does not stop the caller here, because the helper always rethrows
	// the same exception afterwards.
	continuation.resumeWithFailure(e)
}

private fun Continuation<*>.resumeWithFailure(e: Throwable) {
	resumeWith(Result.failure(e))
	// The rethrow sends the error on to the caller as well, so it is both delivered to the
	// continuation and raised.
	throw e
}

/**
 * Resumes this continuation through its interceptor.
 * A failure while doing so is reported to [fatalCompletion].
 */
fun Continuation<Unit>.startCoroutineSafely(fatalCompletion: Continuation<*>) {
	runCatching {
		// the successful result is passed in its unboxed form
		g_2.c(intercepted(), Unit, null, 2, null)
	}.onFailure {
		// The completion gets the failure instead of this continuation, because the start itself
		// failed and this coroutine never ran.
		failCompletion(fatalCompletion, it)
	}
}

/**
 * Creates a coroutine from this block with [receiver] and [completion] and starts it through
 * its interceptor; [onCancellation] is handed on with the start.
 * A failure while doing so is reported to [completion].
 */
fun <R, T> (suspend R.() -> T).startCoroutineSafelyUndispatched(
	receiver: R,
	completion: Continuation<T>,
	onCancellation: ((Throwable) -> Unit)? = null
) {
	runCatching {
		// The coroutine is created without a dispatcher and then wrapped in its context
		// interceptor, so the start that follows goes through that interceptor.
		val intercepted = createCoroutineUnintercepted(receiver, completion).intercepted()
		// the successful result is passed in its unboxed form
		g_2.b(intercepted, Unit, onCancellation)
	}.onFailure {
		// A failure during creation or start lands in completion, which is then resumed
		// exceptionally and the error rethrown.
		failCompletion(completion, it)
	}
}
