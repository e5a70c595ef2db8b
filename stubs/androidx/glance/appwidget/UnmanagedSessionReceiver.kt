/*
 * Stand-in for androidx.glance.appwidget.UnmanagedSessionReceiver, which no published Glance
 * release offers to apps. Its tracker [UnmanagedSessionReceiver.a] keeps the widget sessions that
 * run outside Glance's session manager, one per app-widget id, while the coroutine that started
 * each one runs.
 */
package androidx.glance.appwidget

import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.startCoroutineUninterceptedOrReturn
import kotlinx.coroutines.awaitCancellation

class UnmanagedSessionReceiver {
    /** The session tracker. */
    object a {
        private val activeSessions = HashMap<Int, Any>()

        /**
         * Keeps [session] as the live session of [appWidgetId] until the calling coroutine is
         * cancelled, then drops it; never returns normally. A suspend call in continuation form.
         */
        fun startSession(appWidgetId: Int, session: Any, continuation: Continuation<Any?>): Any? =
            suspend { track(appWidgetId, session) }.startCoroutineUninterceptedOrReturn(continuation)

        private suspend fun track(appWidgetId: Int, session: Any): Nothing {
            synchronized(activeSessions) { activeSessions[appWidgetId] = session }
            try {
                awaitCancellation()
            } finally {
                synchronized(activeSessions) { activeSessions.remove(appWidgetId, session) }
            }
        }
    }
}
