/*
 * WorkManager constraint-tracking pieces that WidgetUpdateCoroutine ops 5, 7 and 22 use: the
 * constraint states (WorkManager's own), the producer channel they are offered to, trackers,
 * their listeners and the log tags.
 */
package unnamed

import androidx.work.Logger
import androidx.work.impl.constraints.ConstraintListener
import androidx.work.impl.constraints.ConstraintsState
import androidx.work.impl.constraints.ConstraintsState.ConstraintsNotMet
import kotlin.coroutines.Continuation
import kotlinx.coroutines.channels.ProducerScope
import kotlinx.coroutines.channels.awaitClose

/** The channel of a constraint flow's producer. */
interface ProducerChannel : ProducerScope<ConstraintsState> {
    /** Sends [element] without waiting; false when the channel did not take it. */
    @Suppress("OVERRIDE_DEPRECATION")
    override fun offer(element: ConstraintsState): Boolean = trySend(element).isSuccess
}

/** Writes into a producer's channel; a suspend call in continuation form. */
interface ChannelFeeder {
    fun feed(channel: ProducerChannel, continuation: Continuation<Any?>): Any?
}

/** Tracks one system state (battery, storage, network) for its listeners. */
interface StateTracker {
    /** Guards [listeners] and [currentState]. */
    val lock: Any
    val listeners: MutableSet<ConstraintListener<Any?>>
    var currentState: Any?

    fun readState(): Any?

    fun startTracking()

    fun stopTracking()
}

/** Decides from a tracker's state whether its constraint is unmet. */
interface ConstraintWatcher {
    val tracker: StateTracker

    fun isConstrained(value: Any?): Boolean

    /** The stop reason reported while the constraint is unmet. */
    fun reason(): Int
}

/** Offers the watcher's verdict on every tracker change to [channel]. */
class TrackerListener(
    private val watcher: ConstraintWatcher,
    private val channel: ProducerChannel,
) : ConstraintListener<Any?> {
    override fun onConstraintChanged(newValue: Any?) {
        channel.trySend(if (watcher.isConstrained(newValue)) ConstraintsNotMet(watcher.reason()) else ConstraintsState.ConstraintsMet)
    }
}

/** Removes [listener] from the watcher's tracker; the last one to go stops the tracking. */
class ListenerRemoval(
    private val watcher: ConstraintWatcher,
    private val listener: TrackerListener,
    @Suppress("UNUSED_PARAMETER") kind: Byte,
) : () -> Unit {
    override fun invoke() {
        val tracker = watcher.tracker
        synchronized(tracker.lock) {
            if (tracker.listeners.remove(listener) && tracker.listeners.isEmpty()) {
                tracker.stopTracking()
            }
        }
    }
}

object ChannelUtils {
    /** kotlinx's awaitClose on [channel] with [onClose]; continuation form. */
    @JvmStatic
    fun awaitClose(channel: ProducerChannel, onClose: () -> Unit, continuation: Continuation<Any?>): Any? =
        callWith(continuation) { channel.awaitClose(onClose) }
}

object TrackerTags {
    @JvmField
    val TAG: String = Logger.tagWithPrefix("ConstraintTracker")
}

object NetworkTags {
    @JvmField
    val TAG: String = Logger.tagWithPrefix("NetworkRequestConstraintController")
}
