/*
 * Widget-session pieces that WidgetUpdateCoroutine ops 4 and 18 use: a running widget session
 * and the registry that keeps sessions by key.
 */
package unnamed

import java.util.concurrent.atomic.AtomicBoolean
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.channels.SendChannel

/** A widget's composition session while it runs. */
interface WidgetSession {
    val worker: SessionWorker

    /** Whether the session still takes events. */
    val active: AtomicBoolean

    /** The events (clicks, resizes) sent to the session. */
    val events: SendChannel<Any?>
}

/** The work that runs a session. */
interface SessionWorker {
    fun stop(cause: CancellationException?)
}

/** The open sessions, by [CoroutineHelpers.sessionKey]. */
interface SessionRegistry {
    val sessions: MutableMap<String, Any>
}
