/*
 * View pieces that WidgetUpdateCoroutine ops 3, 9 and 23 use: a popup following its anchor on
 * every frame, a dismissable offset animated back to zero, and scrolling at a priority.
 */
package unnamed

import android.view.View
import kotlin.coroutines.Continuation
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.flow.MutableStateFlow

/** A popup window placed relative to an anchor view. */
interface AnchoredPopup {
    /** The anchor's last known position on screen: x, y. */
    val locationBuffer: IntArray
    val isAttachedToWindow: Boolean
    val anchorView: View

    /** Moves the popup to follow its anchor. */
    fun updatePosition()
}

/** The frame callback of a wait that only needs the frame: it hands back the frame time. */
class FrameCallback(@Suppress("UNUSED_PARAMETER") kind: Byte) : (Long) -> Long {
    override fun invoke(frameTimeNanos: Long): Long = frameTimeNanos
}

/** A [FrameClock] in continuation form. */
class FrameWaiter(private val clock: FrameClock) {
    /** Suspends until the next frame and returns [onFrame] of its time, or the suspended marker. */
    fun awaitFrame(onFrame: (Long) -> Any?, continuation: Continuation<Any?>): Any? =
        callWith(continuation) { clock.awaitFrame(onFrame) }
}

object FrameClocks {
    /** The frame clock of [context]; fails when it has none. */
    @JvmStatic
    fun of(context: CoroutineContext): FrameWaiter = FrameWaiter(AnimationSupport.frameClock(context))
}

/** A context element forbidding frame waits in the coroutines that carry it. */
interface FrameGuard : CoroutineContext.Element {
    companion object Key : CoroutineContext.Key<FrameGuard>
}

object ContextKeys {
    @JvmField
    val guardKey: CoroutineContext.Key<FrameGuard> = FrameGuard
}

/** Something shown at an offset that can be dismissed. */
interface DismissController {
    val animator: OffsetAnimator
    val visibleHolder: VisibleHolder
}

interface OffsetAnimator {
    val offset: Float

    /** Animates the offset by [delta]; a suspend call in continuation form. */
    fun moveBy(delta: Float, continuation: Continuation<Any?>): Any?
}

interface VisibleHolder {
    val state: MutableStateFlow<Boolean>
}

/** Which scroll wins when two overlap: a user's gesture interrupts programmatic scrolls. */
enum class MutationPriority { UserInput }

interface ScrollHost {
    val target: ScrollTarget
}

interface ScrollTarget {
    /**
     * Runs [block] (a decompiled suspend lambda taking the scroll scope and a continuation) as a
     * scroll at [priority]; a suspend call in continuation form.
     */
    fun scroll(priority: MutationPriority, block: Function2<Any?, Any?, Any?>, continuation: Continuation<Any?>): Any?
}
