/*
 * Coroutine pieces that WidgetUpdateCoroutine's bodies use: the continuation-form helpers (launch,
 * delay, scoped runs, locked operations, list emission), a cancellable waiter with its cancel
 * handler, and the small values bodies unwrap.
 */
package unnamed

import java.util.concurrent.atomic.AtomicReference
import kotlin.coroutines.Continuation
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.EmptyCoroutineContext
import kotlin.coroutines.cancellation.CancellationException
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.DisposableHandle
import kotlinx.coroutines.InternalCoroutinesApi
import kotlinx.coroutines.Job
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.cancel
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

typealias OperationBlock = suspend (OperationTarget) -> Unit

object CoroutineHelpers {
    @JvmStatic
    fun isActive(scope: CoroutineScope): Boolean = scope.isActive

    /** kotlinx's coroutineScope running [block]; continuation form. */
    @JvmStatic
    fun runScoped(block: suspend CoroutineScope.() -> Unit, continuation: Continuation<Any?>): Any? =
        callWith(continuation) { coroutineScope(block) }

    /** The key a widget's session is kept under: the widget's unique name. */
    @JvmStatic
    fun sessionKey(appWidgetId: Int): String = uniqueWidgetName(appWidgetId)
}

object Launchers {
    /**
     * kotlinx's launch called with default arguments: bit 1 of [mask] stands for the default
     * [context], bit 2 for the default [start].
     */
    @JvmStatic
    fun launchDefault(
        scope: CoroutineScope,
        context: CoroutineContext?,
        start: CoroutineStart?,
        block: suspend CoroutineScope.() -> Unit,
        mask: Int,
    ): Job = scope.launch(
        if (mask and 1 != 0) EmptyCoroutineContext else context!!,
        if (mask and 2 != 0) CoroutineStart.DEFAULT else start!!,
        block,
    )
}

/**
 * A helper job's body that only keeps the job alive until it is cancelled. [arity] and
 * [completion] are the decompiled lambda's constructor arguments.
 */
class IdleBlock(
    @Suppress("UNUSED_PARAMETER") arity: Int,
    @Suppress("UNUSED_PARAMETER") completion: Continuation<Any?>?,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) = awaitCancellation()
}

object Delays {
    /** kotlinx's delay; continuation form. */
    @JvmStatic
    fun delayMillis(millis: Long, continuation: Continuation<Any?>): Any? =
        callWith(continuation) { delay(millis) }
}

object DispatcherPool {
    @JvmStatic
    val defaultDispatcher: CoroutineDispatcher
        get() = Dispatchers.Default
}

/** A task whose result can be awaited. */
interface AwaitTask {
    /** Its result; a suspend call in continuation form. */
    fun await(continuation: Continuation<Any?>): Any?
}

/** Something that waits on a [WaitState]. */
interface AwaitingHost {
    val state: WaitState
}

interface WaitState {
    val signal: WaitSignal

    /** The wait in progress, if any. */
    val pending: AtomicReference<PendingEntry?>
}

interface WaitSignal {
    /** Readies the signal for a new wait. */
    fun prepare()
}

/** The wait in progress on [state], with its [signal]. */
@Suppress("UNUSED_PARAMETER")
class PendingEntry(state: WaitState, signal: WaitSignal)

/**
 * Ends a host's wait when it is cancelled: drops the pending entry and cancels [scope] with the
 * same cause. [kind] is the lambda-group id the caller passes.
 */
class CancelHandler(
    private val scope: CoroutineScope,
    private val host: AwaitingHost,
    @Suppress("UNUSED_PARAMETER") kind: Byte,
) : (Throwable?) -> Unit {
    override fun invoke(cause: Throwable?) {
        host.state.pending.set(null)
        scope.cancel(cause as? CancellationException)
    }
}

/**
 * A one-shot wait over [delegate], as kotlinx's CancellableContinuationImpl: the outcome, a resume
 * or a cancellation, is returned by [getResult] when it came first and otherwise resumes
 * [delegate]. In a cancellable [mode] (1 or 2, numbered as kotlinx does) cancelling the job of the
 * context cancels the wait.
 */
class CancellableWaiter(private val mode: Int, private val delegate: Continuation<Any?>) : Continuation<Any?> {
    private var outcome: Result<Any?>? = null
    private var suspended = false
    private val handlers = ArrayList<(Throwable?) -> Unit>()
    private var parentHandle: DisposableHandle? = null

    override val context: CoroutineContext
        get() = delegate.context

    @OptIn(InternalCoroutinesApi::class)
    fun initCancellability() {
        if (mode != 1 && mode != 2) return
        val job = context[Job] ?: return
        parentHandle = job.invokeOnCompletion(onCancelling = true) { cancel(it) }
    }

    /** Runs [handler] when the wait is cancelled, at once if it already was. */
    fun invokeOnCancellation(handler: (Throwable?) -> Unit) {
        val cause = synchronized(this) {
            val done = outcome
            if (done == null) {
                handlers.add(handler)
                return
            }
            done.exceptionOrNull() as? CancellationException ?: return
        }
        handler(cause)
    }

    /** Cancels the wait and runs the cancellation handlers; false when it had already ended. */
    fun cancel(cause: Throwable?): Boolean {
        val failure = cause as? CancellationException ?: CancellationException("The wait was cancelled", cause)
        val toRun = synchronized(this) {
            if (outcome != null) return false
            outcome = Result.failure(failure)
            handlers.toList().also { handlers.clear() }
        }
        toRun.forEach { it(cause) }
        finish()
        return true
    }

    /** A resume after the wait has ended (by cancellation) is dropped. */
    override fun resumeWith(result: Result<Any?>) {
        synchronized(this) {
            if (outcome != null) return
            outcome = result
        }
        finish()
    }

    /** Hands the outcome to [delegate] when [getResult] has already reported suspension. */
    private fun finish() {
        parentHandle?.dispose()
        val done = synchronized(this) { if (suspended) outcome else null }
        if (done != null) delegate.resumeWith(done)
    }

    /** The outcome when it is already there, otherwise the suspended marker. */
    fun getResult(): Any? = synchronized(this) {
        val done = outcome
        if (done == null) {
            suspended = true
            return COROUTINE_SUSPENDED
        }
        done.getOrThrow()
    }
}

/** Copies every value it collects into [target]. [kind] is the lambda-group id the caller passes. */
class CollectorAdapter(private val target: MutableStateFlow<Any?>, @Suppress("UNUSED_PARAMETER") kind: Byte) : FlowCollector {
    override suspend fun emit(value: Any?) {
        target.value = value
    }
}

/** Something operations run on, one at a time. */
interface OperationTarget {
    val mutex: Mutex
}

object Operations {
    /** Runs [block] on [target] while holding the target's mutex; continuation form. */
    @JvmStatic
    fun perform(target: OperationTarget, block: OperationBlock, continuation: Continuation<Any?>): Any? =
        callWith(continuation) { target.mutex.withLock { block(target) } }

    @JvmField
    val batcher = ListBatcher()
}

/** Emits lists item by item. */
class ListBatcher {
    /** Emits every item of [items] in order into [collector]; continuation form. */
    fun run(items: List<*>, collector: FlowCollector, continuation: Continuation<Any?>): Any? =
        callWith(continuation) { for (item in items) collector.emit(item) }
}

/** The receiver of an action's run. */
interface ActionScope

interface ActionRunner {
    /** Runs in [scope]; a suspend call in continuation form. */
    fun runIn(scope: ActionScope, continuation: Continuation<Any?>): Any?
}

/** An argument handed on as it is. */
interface PendingArgument

interface ValueBox {
    val value: Any?
}

interface PayloadBox {
    val payload: Any?
}
