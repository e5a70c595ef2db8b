/*
 * Flow and coroutine helpers of the decompiled state machines: kotlinx's FlowCollector of Any?,
 * the continuation-taking forms of emit, collect, join and withContext they call, and the small
 * flows and collectors they build.
 */
package unnamed

import kotlin.coroutines.Continuation
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.intrinsics.startCoroutineUninterceptedOrReturn
import kotlin.coroutines.intrinsics.suspendCoroutineUninterceptedOrReturn
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.ProducerScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.dropWhile
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.onCompletion
import kotlinx.coroutines.flow.onStart
import kotlinx.coroutines.flow.takeWhile

typealias FlowCollector = kotlinx.coroutines.flow.FlowCollector<Any?>

/** Runs [block] as a suspend call on behalf of [completion]: its result, or the suspended marker. */
internal fun callWith(completion: Continuation<Any?>, block: suspend () -> Any?): Any? =
    block.startCoroutineUninterceptedOrReturn(completion)

/** Calls a decompiled suspend lambda (continuation as last argument) from suspending code. */
internal suspend fun Function2<Any?, Any?, Any?>.callSuspending(receiver: Any?): Any? =
    suspendCoroutineUninterceptedOrReturn { invoke(receiver, it) }

/** [kotlinx.coroutines.flow.FlowCollector.emit] with an explicit continuation. */
fun FlowCollector.emit(value: Any?, completion: Continuation<Any?>): Any? = callWith(completion) { emit(value) }

/** [Flow.collect] with an explicit continuation. */
fun Flow<Any?>.collect(collector: FlowCollector, completion: Continuation<Any?>): Any? =
    callWith(completion) { collect(collector) }

/** [Job.join] with an explicit continuation. */
fun Job.join(completion: Continuation<Any?>): Any? = callWith(completion) { join() }

object CoroutineBuilders {
    /** kotlinx's withContext for a decompiled block taking (scope, continuation). */
    @JvmStatic
    fun withContext(context: CoroutineContext, block: Function2<Any?, Any?, Any?>, completion: Continuation<Any?>): Any? =
        callWith(completion) { runInScope(context, block) }
}

/** A collector the flow machinery has failed: collecting into it rethrows [error]. */
interface FailingCollector : FlowCollector {
    val error: Throwable
}

/** Sends every value into the channel of [scope]. */
class ChannelCollector(private val scope: ProducerScope<Any?>, @Suppress("UNUSED_PARAMETER") kind: Int) : FlowCollector {
    override suspend fun emit(value: Any?) = scope.send(value)
}

/**
 * One operator over a flow, chosen by [kind]: 0 runs the action [first] (a decompiled
 * FlowCollector block) before collecting the flow [second]; 2 drops values of the flow [first]
 * while the predicate [second] holds; 3 passes them on only while it holds.
 */
class TransformedFlow(private val first: Any?, private val second: Any?, private val kind: Int) : Flow<Any?> {
    @Suppress("UNCHECKED_CAST")
    override suspend fun collect(collector: FlowCollector) {
        val flow = when (kind) {
            0 -> (second as Flow<Any?>).onStart { (first as Function2<Any?, Any?, Any?>).callSuspending(this) }
            2 -> (first as Flow<Any?>).dropWhile { (second as Function2<Any?, Any?, Any?>).callSuspending(it) as Boolean }
            3 -> (first as Flow<Any?>).takeWhile { (second as Function2<Any?, Any?, Any?>).callSuspending(it) as Boolean }
            else -> throw IllegalArgumentException("Unknown flow operator $kind")
        }
        flow.collect(collector)
    }
}

/** Maps a flow of store states to their values: a read failure is thrown, a missing value is a bug. */
class MappedFlow(private val upstream: Flow<Any?>, @Suppress("UNUSED_PARAMETER") kind: Int) : Flow<Any?> {
    override suspend fun collect(collector: FlowCollector) {
        upstream.map {
            when (it) {
                is DataState -> it.value
                is ErrorState -> throw it.error
                else -> Errors.throwIllegalState("This is a bug in DataStore. Please file a bug at: https://issuetracker.google.com/issues/new?component=907884&template=1466542")
            }
        }.collect(collector)
    }
}

/** Runs [onDone] (a decompiled block taking collector, cause and continuation) when [upstream] completes. */
class CollectingFlow(private val upstream: Flow<Any?>, private val onDone: Function3<Any?, Any?, Any?, Any?>) : Flow<Any?> {
    override suspend fun collect(collector: FlowCollector) {
        upstream.onCompletion { cause ->
            suspendCoroutineUninterceptedOrReturn<Any?> { onDone.invoke(this, cause, it) }
        }.collect(collector)
    }
}

/**
 * A decompiled suspend lambda whose body is an ordinary suspend function: invoke makes a fresh
 * copy through [create] (which receives the invoke argument) and runs [body] on it once.
 */
abstract class SuspendTask(arity: Int, completion: Continuation<Any?>?) :
    SuspendLambda(arity, completion), Function2<Any?, Any?, Any?> {
    private var started = false

    protected abstract suspend fun body(): Any?

    override fun invoke(p1: Any?, p2: Any?): Any? =
        (create(p2 as Continuation<Any?>?, p1) as SuspendTask).invokeSuspend(Unit)

    override fun invokeSuspend(result: Any?): Any? {
        ResultKt.throwOnFailure(result)
        if (started) return result
        started = true
        return callWith(this) { body() }
    }
}

/** Collects [source] into the channel of [scope]; run through withContext by [WorkerCoroutine]. */
class ContextCollectTask(
    private val source: Flow<Any?>,
    private val scope: ProducerScope<Any?>,
    completion: Continuation<Any?>?,
    private val kind: Int,
) : SuspendTask(2, completion) {
    override fun create(completion: Continuation<Any?>?, value: Any?) = ContextCollectTask(source, scope, completion, kind)

    override suspend fun body(): Any? = source.collect(ChannelCollector(scope, 0))
}

/** A state flow that keeps null as [FlowSymbols.NULL], so compareAndSet takes either form. */
class MutableValueFlow<T>(initial: T) : Flow<T> {
    private val boxed = MutableStateFlow(initial ?: FlowSymbols.NULL)

    @Suppress("UNCHECKED_CAST")
    private fun unbox(value: Any): T = (if (value === FlowSymbols.NULL) null else value) as T

    val value: T
        get() = unbox(boxed.value)

    fun compareAndSet(expect: Any?, update: Any?): Boolean =
        boxed.compareAndSet(expect ?: FlowSymbols.NULL, update ?: FlowSymbols.NULL)

    override suspend fun collect(collector: kotlinx.coroutines.flow.FlowCollector<T>) {
        boxed.collect { collector.emit(unbox(it)) }
    }
}

object FlowSymbols {
    /** Stands for null inside a [MutableValueFlow]. */
    @JvmField
    val NULL: Any = object {
        override fun toString() = "NULL"
    }
}

object ValueFlows {
    @JvmStatic
    fun create(initial: Any?): MutableValueFlow<Any?> = MutableValueFlow(initial)
}
