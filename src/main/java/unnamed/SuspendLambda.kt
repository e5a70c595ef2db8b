/*
 * The small coroutine base that the state-machine classes (WidgetUpdateCoroutine, WorkerCoroutine,
 * BlockInvocation) extend, with the names they use for the stdlib's internal pieces: the failure
 * check on a resumed result and the dispatched continuation.
 */
package unnamed

import kotlin.coroutines.Continuation
import kotlin.coroutines.ContinuationInterceptor
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.EmptyCoroutineContext
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED
import kotlin.coroutines.intrinsics.intercepted as interceptedContinuation

typealias ResultChecks = ResultKt

/**
 * A suspend lambda compiled to a state machine: [invokeSuspend] runs the body from its last
 * suspension point and returns a value or [COROUTINE_SUSPENDED]. Resuming runs
 * the body again and hands a finished outcome (a failure as [Result.failure]) to the completion.
 */
abstract class SuspendLambda(val arity: Int, private var completion: Continuation<Any?>?) :
    Continuation<Any?>, Cloneable {
    private var intercepted: Continuation<Any?>? = null

    override val context: CoroutineContext
        get() = completion?.context ?: EmptyCoroutineContext

    /** The context of the coroutine this body runs in. */
    val callContext: CoroutineContext
        get() = context

    /** Runs the body; [result] is the value resumed with, or a failed [Result] for [ResultKt.throwOnFailure]. */
    abstract fun invokeSuspend(result: Any?): Any?

    /** A fresh copy of this lambda bound to [completion]; classes with captured state override it. */
    open fun create(completion: Continuation<Any?>?, value: Any?): Continuation<Any?>? =
        (clone() as SuspendLambda).also {
            it.completion = completion
            it.intercepted = null
        }

    /** This continuation wrapped by the context's interceptor (dispatcher), made once. */
    fun intercepted(): Continuation<Any?> = intercepted
        ?: (context[ContinuationInterceptor]?.interceptContinuation(this) ?: this).also { intercepted = it }

    override fun resumeWith(result: Result<Any?>) {
        val outcome = try {
            val value = invokeSuspend(if (result.isFailure) result else result.getOrNull())
            if (value === COROUTINE_SUSPENDED) return
            Result.success(value)
        } catch (e: Throwable) {
            Result.failure(e)
        }
        intercepted?.let { if (it !== this) context[ContinuationInterceptor]?.releaseInterceptedContinuation(it) }
        intercepted = null
        checkNotNull(completion).resumeWith(outcome)
    }
}

object ResultKt {
    /** Rethrows the failure when [result] is a failed [Result] handed in by [SuspendLambda.resumeWith]. */
    @JvmStatic
    fun throwOnFailure(result: Any?) {
        if (result is Result<*>) result.getOrThrow()
    }
}

object IntrinsicsRef {
    /** [continuation] as dispatched by its context's interceptor. */
    @JvmStatic
    @Suppress("UNCHECKED_CAST")
    fun <T> intercepted(continuation: Continuation<T>): Continuation<T> =
        (continuation as? SuspendLambda)?.intercepted() as Continuation<T>? ?: continuation.interceptedContinuation()
}
