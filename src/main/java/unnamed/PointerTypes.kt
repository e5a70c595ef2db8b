/*
 * Pointer-input pieces that LaunchBlock, MultiTypeWrapper.remapEntries/calculateVelocity and
 * PositionedSource.consumeOverSlop use: packed offsets, pointer changes, the sparse map they are
 * kept in, the velocity tracker, and the coroutine launches of the tap detector.
 */
package unnamed

import android.view.VelocityTracker
import java.util.Arrays
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch as launchCoroutine
import kotlin.math.sqrt

/** A position or distance with x in the high and y in the low 32 bits, each a float's bits. */
typealias Offset = Long

/** Arithmetic on packed [Offset]s. */
object OffsetMath {
    @JvmStatic
    fun x(offset: Long): Float = Float.fromBits((offset shr 32).toInt())

    @JvmStatic
    fun y(offset: Long): Float = Float.fromBits(offset.toInt())

    @JvmStatic
    fun pack(x: Float, y: Float): Long = (x.toRawBits().toLong() shl 32) or (y.toRawBits().toLong() and 0xffffffffL)

    @JvmStatic
    fun add(a: Long, b: Long): Long = pack(x(a) + x(b), y(a) + y(b))

    @JvmStatic
    fun subtract(a: Long, b: Long): Long = pack(x(a) - x(b), y(a) - y(b))

    @JvmStatic
    fun scale(factor: Float, offset: Long): Long = pack(x(offset) * factor, y(offset) * factor)

    /** The length of [offset]. */
    @JvmStatic
    fun distance(offset: Long): Float = sqrt(x(offset) * x(offset) + y(offset) * y(offset))
}

enum class DragOrientation { Horizontal }

/** The pass of pointer-event dispatch: Initial runs parent to child, Main child to parent. */
enum class PointerEventPass { Initial, Main }

/** The receiver of a pointer-input block: suspends until pointer events arrive. */
interface AwaitPointerEventScope {
    /** The first pointer to go down (unconsumed only, when [requireUnconsumed]). */
    suspend fun awaitFirstDown(requireUnconsumed: Boolean = true, pass: PointerEventPass = PointerEventPass.Main): PointerChange

    /** The up of the pressed pointer, or null when the press was consumed or left the bounds. */
    suspend fun waitForUpOrCancellation(pass: PointerEventPass): PointerChange?

    /** Runs the gesture that starts with [down]. */
    suspend fun handleGesture(
        down: PointerChange,
        owner: GestureOwner,
        options: GestureOptions,
        onEvent: GestureCallback,
        onUpdate: GestureUpdate,
        onFinish: GestureFinish
    )
}

interface GestureOwner
interface GestureOptions
interface GestureCallback
interface GestureUpdate
interface GestureFinish

/** Tracks one press for the tap detector's press callback. */
interface PressScope {
    fun reset()
    fun release()
    fun cancel()
}

/** The press callback that means "none": compared by identity and never run, so it does nothing. */
val NoPressGesture: suspend PressScope.(Offset) -> Unit = {}

/** Launches [block] in this scope with the given [start]. */
fun CoroutineScope.launch(start: CoroutineStart, block: suspend CoroutineScope.() -> Unit): Job =
    launchCoroutine(start = start, block = block)

/** Launches [block] once [resetJob] has finished, so it sees the press scope already reset. */
fun CoroutineScope.launchAwaiting(resetJob: Job, block: suspend CoroutineScope.() -> Unit): Job = launchCoroutine {
    resetJob.join()
    block()
}

/** One pointer's reading as the platform reports it. */
interface RawPointerData {
    val id: Long
    val uptime: Long
    val position: Long
    val screenPosition: Long
    val down: Boolean
    val pressure: Float
    val type: Int
    val issuesEnterExit: Boolean
    val historical: List<PointerSnapshot>
    val scrollDelta: Long
    val originalPosition: Long
    val classification: Int
}

/** A pointer's reading kept until its next event. */
class PointerSnapshot(@JvmField val uptime: Long, @JvmField val screenPosition: Long, @JvmField val down: Boolean)

/** A pointer's change, made from its current and previous readings; it keeps the [position]. */
@Suppress("UNUSED_PARAMETER")
class PointerChange(
    id: Long,
    uptime: Long,
    val position: Long,
    down: Boolean,
    pressure: Float,
    previousUptime: Long,
    previousPosition: Long,
    previousDown: Boolean,
    type: Int,
    issuesEnterExit: Boolean,
    historical: List<PointerSnapshot>,
    scrollDelta: Long,
    originalPosition: Long,
    classification: Int
) {
    var isConsumed = false
        private set

    /** Marks the change as used, so other gesture handlers leave it alone. */
    fun consume() {
        isConsumed = true
    }
}

/**
 * A pointer event: the platform's [pointers], by default those of the [source] event it was
 * remapped from. [changes] and [kind] are what the remapping caller passes.
 */
class InputEventBundle(
    @Suppress("UNUSED_PARAMETER") changes: LongSparseMap?,
    source: InputEventBundle?,
    @Suppress("UNUSED_PARAMETER") kind: Byte,
    @JvmField val pointers: List<RawPointerData> = source?.pointers.orEmpty()
)

/** Maps a position on the screen to the local coordinates of an input node. */
interface ScreenMapper {
    fun screenToLocal(screenPosition: Long): Long
}

/** Marks a removed slot of a [LongSparseMap]. */
object SparseMarkers {
    @JvmField
    val DELETED = Any()
}

/**
 * Objects by long key in sorted parallel arrays. Removing marks the slot [SparseMarkers.DELETED];
 * marked slots are reused by a put at that place or dropped when the arrays are full.
 */
class LongSparseMap(initialCapacity: Int = 10) {
    @JvmField var keys = LongArray(initialCapacity)
    @JvmField var values = arrayOfNulls<Any?>(initialCapacity)
    @JvmField var size = 0

    fun put(key: Long, value: Any?) {
        var i = Arrays.binarySearch(keys, 0, size, key)
        if (i >= 0) {
            values[i] = value
            return
        }
        i = i.inv()
        if (i < size && values[i] === SparseMarkers.DELETED) {
            keys[i] = key
            values[i] = value
            return
        }
        if (size >= keys.size) {
            compact()
            i = Arrays.binarySearch(keys, 0, size, key).inv()
            if (size >= keys.size) {
                val capacity = maxOf(4, size * 2)
                keys = keys.copyOf(capacity)
                values = values.copyOf(capacity)
            }
        }
        keys.copyInto(keys, i + 1, i, size)
        values.copyInto(values, i + 1, i, size)
        keys[i] = key
        values[i] = value
        size++
    }

    fun remove(key: Long) {
        val i = Arrays.binarySearch(keys, 0, size, key)
        if (i >= 0) {
            values[i] = SparseMarkers.DELETED
        }
    }

    private fun compact() {
        var kept = 0
        for (j in 0 until size) {
            if (values[j] !== SparseMarkers.DELETED) {
                keys[kept] = keys[j]
                values[kept] = values[j]
                kept++
            }
        }
        values.fill(null, kept, size)
        size = kept
    }
}

/** Longs in a growable array: [content] holds them in its first [size] slots. */
class LongArrayList(initialCapacity: Int = 16) {
    @JvmField var content = LongArray(initialCapacity)
    @JvmField var size = 0
}

/** Pointer velocity along x and y, measured by the platform's tracker. */
class PointerVelocityTracker {
    private val tracker = VelocityTracker.obtain()
    @JvmField val xTracker = AxisVelocity(tracker, true)
    @JvmField val yTracker = AxisVelocity(tracker, false)
}

class AxisVelocity(private val tracker: VelocityTracker, private val horizontal: Boolean) {
    /** The velocity in pixels per second, limited to plus or minus [maximumVelocity]. */
    fun calculateVelocity(maximumVelocity: Float): Float {
        tracker.computeCurrentVelocity(1000, maximumVelocity)
        return if (horizontal) tracker.xVelocity else tracker.yVelocity
    }
}

/** Reads a velocity packed like an [Offset], in pixels per second. */
object VelocityBits {
    @JvmStatic
    fun x(velocity: Long): Float = OffsetMath.x(velocity)

    @JvmStatic
    fun y(velocity: Long): Float = OffsetMath.y(velocity)

    @JvmStatic
    fun describe(velocity: Long): String = "(${x(velocity)}, ${y(velocity)}) px/sec"
}
