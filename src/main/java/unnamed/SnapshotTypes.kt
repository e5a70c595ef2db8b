/*
 * Snapshot-observer pieces that MultiTypeWrapper.runAndWatch uses: observer managers that record
 * which scopes (state objects read) each channel depends on, and the thread's current snapshot
 * that reports reads to an observer.
 */
package unnamed

/** Something whose reads are watched: a channel of an observer manager. */
typealias WatchTarget = Any

typealias Action = () -> Any?

/** Records, per channel, the scopes read while that channel's block runs. */
interface ObserverManager {
    /** The read observer that records a read scope for [target]. */
    fun observerFor(target: WatchTarget): (Any) -> Unit

    fun beginWatch(target: WatchTarget)

    fun endWatch()
}

/** A manager that watches one channel. */
interface SingleScopeManager : ObserverManager {
    val channel: WatchTarget?
    /** The channel's scopes when it has more than one, else null. */
    val scopes: ScopeSet?
    /** The channel's only scope when [scopes] is null. */
    val scope: Any?

    fun dispose()

    /** A scatter set: slot i of [elements] is full when byte i of [metadata] is below 0x80. */
    interface ScopeSet {
        val elements: Array<Any?>
        val metadata: LongArray
    }
}

class ScopeSubscription(@JvmField val scope: Any?, @JvmField val channel: WatchTarget)

/** A manager for any number of channels. */
class MultiScopeManager : ObserverManager {
    /** Subscriptions added since the last [commit]. */
    @JvmField
    val subscriptions = ArrayList<ScopeSubscription>()
    private val scopesByChannel = LinkedHashMap<WatchTarget, MutableSet<Any?>>()
    private var watching: WatchTarget? = null

    private fun scopesOf(channel: WatchTarget) = scopesByChannel.getOrPut(channel) { LinkedHashSet() }

    /** Moves the added subscriptions into the channels' scope sets. */
    fun commit() {
        for (subscription in subscriptions) {
            scopesOf(subscription.channel).add(subscription.scope)
        }
        subscriptions.clear()
    }

    override fun observerFor(target: WatchTarget): (Any) -> Unit = { scopesOf(target).add(it) }

    /** Forgets the scopes [target] read last time, as its block is about to run again. */
    override fun beginWatch(target: WatchTarget) {
        scopesOf(target).clear()
        watching = target
    }

    /** Drops the watched channel when its block read nothing. */
    override fun endWatch() {
        val target = watching ?: return
        if (scopesByChannel[target].isNullOrEmpty()) {
            scopesByChannel.remove(target)
        }
        watching = null
    }
}

/** A scope of state reads: while it is the thread's current snapshot, reads go to [readObserver]. */
class StateSnapshot(@JvmField var readObserver: ((Any) -> Unit)?) {
    /** A child that reports reads to [observer] and then to this snapshot's observer. */
    fun takeNestedSnapshot(observer: (Any) -> Unit): StateSnapshot {
        val parent = readObserver ?: return StateSnapshot(observer)
        return StateSnapshot { observer(it); parent(it) }
    }

    /** Makes this the thread's current snapshot and returns the one it replaces. */
    fun enter(): StateSnapshot? = SnapshotRegistry.threadSnapshot.get().also { SnapshotRegistry.threadSnapshot.set(this) }

    /** Stops reporting reads. */
    fun dispose() {
        readObserver = null
    }

    companion object {
        /** Makes [previous] the thread's current snapshot again. */
        @JvmStatic
        fun restore(previous: StateSnapshot?) = SnapshotRegistry.threadSnapshot.set(previous)
    }
}

object SnapshotRegistry {
    @JvmField
    val threadSnapshot = ThreadLocal<StateSnapshot?>()
    private val global = StateSnapshot(null)

    /** The thread's current snapshot, or the global one outside any. */
    @JvmStatic
    fun current(): StateSnapshot = threadSnapshot.get() ?: global
}
