/*
 * Animation pieces that ZeroAnimator and MultiTypeWrapper's spring specs use: frame clocks, the
 * duration scale, the frame steps of the decay to zero, float springs and per-dimension specs.
 */
package unnamed

import kotlin.coroutines.CoroutineContext
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.exp
import kotlin.math.hypot
import kotlin.math.ln
import kotlin.math.sin
import kotlin.math.sqrt

/** Receives the distance a frame moved. */
typealias ValueConsumer = (Float) -> Unit

/** Told after each frame. */
typealias FrameListener = () -> Unit

/** Looks up shared services by key. */
interface ServiceRegistry {
    fun <T> lookup(key: ServiceKey<T>): T
}

/** Identifies a service of type [T]. */
class ServiceKey<T>

object ServiceKeys {
    @JvmField
    val DISPATCHER = ServiceKey<FrameDispatcher>()
}

/** Runs work for display frames. */
interface FrameDispatcher

/** A coroutine-context element that runs callbacks on display frames. */
interface FrameClock : CoroutineContext.Element {
    /** Suspends until the next frame and returns [onFrame] of the frame time in nanoseconds. */
    suspend fun <R> awaitFrame(onFrame: (Long) -> R): R

    companion object Key : CoroutineContext.Key<FrameClock>
}

/** A coroutine-context element scaling animation durations; 0 makes them finish at once. */
interface DurationScaleElement : CoroutineContext.Element {
    fun scaleFactor(): Float
}

class DurationScaleKey private constructor() : CoroutineContext.Key<DurationScaleElement> {
    companion object {
        @JvmField
        val INSTANCE = DurationScaleKey()
    }
}

object AnimationSupport {
    /** The frame clock of [context]; animations cannot run without one. */
    @JvmStatic
    fun frameClock(context: CoroutineContext): FrameClock =
        checkNotNull(context[FrameClock]) { "A FrameClock is not available in this CoroutineContext" }

    /** Packs a velocity like an [Offset]. */
    @JvmStatic
    fun packVelocity(x: Float, y: Float): Long = OffsetMath.pack(x, y)
}

class FloatState(@JvmField val value: Float)

/** Exponential decay rate per second of a fling's velocity (Compose's exponential decay). */
private const val DECAY_FRICTION = -4.2f

/** Moves [this] animator's value by [distance] and reports the move. */
private fun ZeroAnimator.advance(distance: Float, onValue: ValueConsumer) {
    lastState = FloatState(lastState.value + distance)
    onValue(distance)
}

/**
 * One frame of the decay: the first frame only notes its time; later ones move by what the
 * decaying velocity covers since the previous frame, time being divided by the duration [scale].
 */
class DecayFrameStep(
    private val animator: ZeroAnimator,
    private val scale: Float,
    private val onValue: ValueConsumer
) : (Long) -> Unit {
    override fun invoke(frameTimeNanos: Long) {
        val previous = animator.startTime
        animator.startTime = frameTimeNanos
        if (previous == Long.MIN_VALUE) {
            return
        }
        val decay = exp(DECAY_FRICTION * ((frameTimeNanos - previous) / 1e9f / scale))
        val velocity = animator.velocity
        animator.velocity = velocity * decay
        animator.advance(velocity * (decay - 1f) / DECAY_FRICTION, onValue)
    }
}

/**
 * The settling frame: moves at once by the whole distance the remaining velocity would still
 * cover and stops. [kind] is the lambda-group id the caller passes.
 */
class SettleStep(
    private val animator: ZeroAnimator,
    private val onValue: ValueConsumer,
    @Suppress("UNUSED_PARAMETER") kind: Int
) : (Long) -> Unit {
    override fun invoke(frameTimeNanos: Long) {
        val velocity = animator.velocity
        animator.velocity = 0f
        animator.startTime = frameTimeNanos
        animator.advance(-velocity / DECAY_FRICTION, onValue)
    }
}

/** An animated value of one or more float dimensions. */
class VectorValue(private val values: FloatArray) {
    fun size(): Int = values.size

    operator fun get(index: Int): Float = values[index]
}

/** An animation over [VectorValue]s; velocities are per second. */
interface VectorizedSpec {
    fun isInfinite(): Boolean
    fun computeOffsetAt(playTimeNanos: Long, initialValue: VectorValue, targetValue: VectorValue, initialVelocity: VectorValue): VectorValue
    /** The velocity at [playTimeNanos]. */
    fun computeTimeAt(playTimeNanos: Long, initialValue: VectorValue, targetValue: VectorValue, initialVelocity: VectorValue): VectorValue
    /** The velocity at the end. */
    fun computeLimit(initialValue: VectorValue, targetValue: VectorValue, initialVelocity: VectorValue): VectorValue
    fun computeDuration(initialValue: VectorValue, targetValue: VectorValue, initialVelocity: VectorValue): Long
}

/** The float animation for each dimension. */
interface SpecProvider {
    operator fun get(index: Int): FloatAnimationSpec
}

/** An animation of one float. */
interface FloatAnimationSpec {
    fun valueAt(playTimeNanos: Long, initialValue: Float, targetValue: Float, initialVelocity: Float): Float
    fun velocityAt(playTimeNanos: Long, initialValue: Float, targetValue: Float, initialVelocity: Float): Float
    fun endVelocity(initialValue: Float, targetValue: Float, initialVelocity: Float): Float
    fun durationNanos(initialValue: Float, targetValue: Float, initialVelocity: Float): Long
}

/**
 * A damped spring of unit mass pulling toward the target; it has settled once its distance to the
 * target stays under [visibilityThreshold] (Compose's default threshold 0.01).
 */
class FloatSpring(
    private val dampingRatio: Float,
    stiffness: Float,
    private val visibilityThreshold: Float = 0.01f
) : FloatAnimationSpec {
    private val omega = sqrt(stiffness.toDouble())

    /** Distance to the target or velocity after [playTimeNanos], solving the spring's equation. */
    private fun motion(playTimeNanos: Long, initialValue: Float, targetValue: Float, initialVelocity: Float, velocity: Boolean): Float {
        val t = playTimeNanos / 1e9
        val x0 = (initialValue - targetValue).toDouble()
        val v0 = initialVelocity.toDouble()
        val z = dampingRatio.toDouble()
        val (x, v) = when {
            z < 1.0 -> {
                val wd = omega * sqrt(1 - z * z)
                val a = z * omega
                val b = (v0 + a * x0) / wd
                val e = exp(-a * t)
                e * (x0 * cos(wd * t) + b * sin(wd * t)) to e * (v0 * cos(wd * t) - (a * b + x0 * wd) * sin(wd * t))
            }
            z == 1.0 -> {
                val c = v0 + omega * x0
                val e = exp(-omega * t)
                (x0 + c * t) * e to (c - omega * (x0 + c * t)) * e
            }
            else -> {
                val r = omega * sqrt(z * z - 1)
                val r1 = -z * omega + r
                val r2 = -z * omega - r
                val c2 = (v0 - r1 * x0) / (r2 - r1)
                val c1 = x0 - c2
                c1 * exp(r1 * t) + c2 * exp(r2 * t) to c1 * r1 * exp(r1 * t) + c2 * r2 * exp(r2 * t)
            }
        }
        return if (velocity) v.toFloat() else (x + targetValue).toFloat()
    }

    override fun valueAt(playTimeNanos: Long, initialValue: Float, targetValue: Float, initialVelocity: Float): Float =
        motion(playTimeNanos, initialValue, targetValue, initialVelocity, false)

    override fun velocityAt(playTimeNanos: Long, initialValue: Float, targetValue: Float, initialVelocity: Float): Float =
        motion(playTimeNanos, initialValue, targetValue, initialVelocity, true)

    override fun endVelocity(initialValue: Float, targetValue: Float, initialVelocity: Float): Float =
        velocityAt(durationNanos(initialValue, targetValue, initialVelocity), initialValue, targetValue, initialVelocity)

    /** When the decaying envelope of the distance to the target falls under the threshold. */
    override fun durationNanos(initialValue: Float, targetValue: Float, initialVelocity: Float): Long {
        val x0 = (initialValue - targetValue).toDouble()
        val v0 = initialVelocity.toDouble()
        val z = dampingRatio.toDouble()
        val (rate, amplitude) = when {
            z < 1.0 -> z * omega to hypot(x0, (v0 + z * omega * x0) / (omega * sqrt(1 - z * z)))
            z == 1.0 -> omega / 2 to abs(x0) + abs(v0 + omega * x0) / omega
            else -> {
                val r = omega * sqrt(z * z - 1)
                val r1 = -z * omega + r
                val c2 = (v0 - r1 * x0) / (-2 * r)
                -r1 to abs(x0 - c2) + abs(c2)
            }
        }
        if (amplitude <= visibilityThreshold) {
            return 0L
        }
        return (ln(amplitude / visibilityThreshold) / rate * 1e9).toLong()
    }
}

/** Springs shared by every spec that uses the same settings. */
object DefaultSprings {
    /** No bounce, medium stiffness: Compose's default spring. */
    @JvmField
    val STANDARD = MultiTypeWrapper(1.0f, 1500.0f)
}

/** Animates each dimension of a [VectorValue] with the spec the [SpecProvider] in payload gives it. */
class AnimationSpecWrapper(specs: Any?, kind: Byte) : MultiTypeWrapper(specs, kind) {
    private val specs: SpecProvider get() = payload as SpecProvider

    override fun computeOffsetAt(playTimeNanos: Long, initialValue: VectorValue, targetValue: VectorValue, initialVelocity: VectorValue) =
        VectorValue(FloatArray(initialValue.size()) { specs[it].valueAt(playTimeNanos, initialValue[it], targetValue[it], initialVelocity[it]) })

    override fun computeTimeAt(playTimeNanos: Long, initialValue: VectorValue, targetValue: VectorValue, initialVelocity: VectorValue) =
        VectorValue(FloatArray(initialValue.size()) { specs[it].velocityAt(playTimeNanos, initialValue[it], targetValue[it], initialVelocity[it]) })

    override fun computeLimit(initialValue: VectorValue, targetValue: VectorValue, initialVelocity: VectorValue) =
        VectorValue(FloatArray(initialValue.size()) { specs[it].endVelocity(initialValue[it], targetValue[it], initialVelocity[it]) })

    /** The longest of the dimensions' durations. */
    override fun computeDuration(initialValue: VectorValue, targetValue: VectorValue, initialVelocity: VectorValue): Long =
        (0 until initialValue.size()).maxOfOrNull { specs[it].durationNanos(initialValue[it], targetValue[it], initialVelocity[it]) } ?: 0L
}
