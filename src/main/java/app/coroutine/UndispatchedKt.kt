package app.coroutine

import b.p0_2
import b.w1
import b.y_2
import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED
import kotlin.coroutines.jvm.internal.CoroutineStackFrame
import kotlin.coroutines.jvm.internal.probeCoroutineCreated
import kotlinx.coroutines.internal.c0_2
import kotlinx.coroutines.internal.w_2
import kotlinx.coroutines.internal.x_2

/**
 * Runs this block with [receiver] directly in the current thread, inside the thread context
 * of [completion], and resumes [completion] with the result unless the block suspended.
 */
@Suppress("UNCHECKED_CAST")
fun <R, T> (suspend R.() -> T).startCoroutineUndispatched(
	receiver: R,
	completion: Continuation<T>
) {
	// The probe may wrap completion, so every later resume goes through c instead of completion.
	val c = probeCoroutineCreated(completion)
	val x = try {
		val context = completion.context
		// The context elements are installed for the body and the old value is kept, so the
		// previous thread state can be put back.
		val oldValue = c0_2.c(context, null)
		try {
			val x = (this as Function2<R, Continuation<T>, Any?>).invoke(receiver, c)
			x
		} finally {
			// The thread state is restored before completion is resumed, even when the block
			// throws.
			c0_2.a(context, oldValue)
		}
	} catch (e: Throwable) {
		// A throw from the block counts as the coroutine's failure and is not passed on to the
		// caller.
		c.resumeWith(Result.failure(e))
		return
	}
	// A suspended block resumes completion later by itself, so it must not be resumed here.
	if (x !== COROUTINE_SUSPENDED)
		c.resumeWith(Result.success(x as T))
}

/**
 * Runs [block] with [receiver] on this scope and completes the scope with its outcome.
 * Returns [COROUTINE_SUSPENDED] when the block or the completion has to wait;
 * an exceptional outcome is thrown.
 */
@Suppress("UNCHECKED_CAST")
fun <T, R> w_2<T>.runSelectBlock(
	receiver: R,
	block: suspend R.() -> T
): Any? {
	val x0 = runCatching {
		(block as Function2<R, Continuation<T>, Any?>).invoke(receiver, this)
	}.getOrElse { y_2(it) }
	if (x0 === COROUTINE_SUSPENDED) return COROUTINE_SUSPENDED
	val y = this.Z(x0)
	return when {
		// w1.b means the scope is still waiting on its children, so the caller has to suspend.
		y === w1.b -> COROUTINE_SUSPENDED
		y is y_2 -> {
			val uCont = this.g
			// The exception is only rebuilt with the stack frame of the continuation when p0_2.d()
			// holds and the continuation carries frame information.
			throw if (p0_2.d() && uCont is CoroutineStackFrame)
				x_2.a(y.a, uCont)
			else
				y.a
		}
		else -> w1.h(y)
	}
}
