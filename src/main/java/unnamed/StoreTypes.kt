/*
 * DataStore's store and its state machine as the decompiled data flow ([WorkerCoroutine] kind 0)
 * and the in-memory cache ([DataStoreHolder]) use them, with the small suspend lambdas the data
 * flow chains together.
 */
package unnamed

import kotlin.coroutines.Continuation
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.Flow

/** A state of a store's in-memory cache; a newer [version] replaces an older data state. */
sealed class StoreState(val version: Int)

/** Nothing read yet. */
class UninitializedState private constructor() : StoreState(-1) {
    companion object {
        @JvmField
        val INSTANCE = UninitializedState()
    }
}

/** A value read or written at [version]. */
class DataState(val value: Any?, version: Int) : StoreState(version)

/** Reading failed with [error]; the next state replaces it. */
class ErrorState(val error: Throwable, version: Int) : StoreState(version)

/** The store was closed; no state replaces this one. */
class ClosedState : StoreState(Int.MAX_VALUE)

/** A state the cache must never hold: meeting one is a DataStore bug. */
class InvalidState(version: Int) : StoreState(version)

/** A store as its data flow sees it. */
interface StoreImpl {
    val scope: CoroutineScope
    val memoryCache: DataStoreHolder

    /** The current state, read from storage when the cache does not hold a current one. */
    suspend fun readState(): StoreState

    /** Counts a new collector of the data flow (the store stays active while any collects). */
    suspend fun incrementCollector()

    suspend fun decrementCollector()
}

fun CoroutineScope.context() = coroutineContext

/** The cache's states as a flow. */
val DataStoreHolder.flow: Flow<Any?>
    get() = state

/** A store lambda by [kind]: 1 reads the current state, 0 counts a new collector. */
class StoreReadTask(private val store: StoreImpl, completion: Continuation<Any?>?, private val kind: Int) :
    SuspendTask(2, completion) {
    override fun create(completion: Continuation<Any?>?, value: Any?) = StoreReadTask(store, completion, kind)

    override suspend fun body(): Any? = if (kind == 1) store.readState() else store.incrementCollector()
}

/**
 * A predicate over cache states by [kind]: 0 holds while the store is not closed; 1 holds for
 * data no newer than the state [start] that was already emitted.
 */
class FilterTask private constructor(
    private val start: StoreState?,
    arity: Int,
    completion: Continuation<Any?>?,
    private val kind: Int,
) : SuspendTask(arity, completion) {
    private var state: Any? = null

    constructor(arity: Int, completion: Continuation<Any?>?, kind: Int) : this(null, arity, completion, kind)

    constructor(start: StoreState, completion: Continuation<Any?>?, kind: Int) : this(start, 2, completion, kind)

    override fun create(completion: Continuation<Any?>?, value: Any?) =
        FilterTask(start, arity, completion, kind).also { it.state = value }

    override suspend fun body(): Any? = when (kind) {
        0 -> state !is ClosedState
        else -> state.let { it is DataState && it.version <= checkNotNull(start).version }
    }
}

/** Run when the data flow completes: the collector no longer counts. */
class CompletionTask(private val store: StoreImpl, completion: Continuation<Any?>?) :
    SuspendTask(3, completion), Function3<Any?, Any?, Any?, Any?> {
    override fun create(completion: Continuation<Any?>?, value: Any?) = CompletionTask(store, completion)

    override fun invoke(p1: Any?, p2: Any?, p3: Any?): Any? = invoke(p1, p3)

    override suspend fun body(): Any? = store.decrementCollector()
}
