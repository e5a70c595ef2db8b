/*
 * Runs a suspending animation that steps frames on the context's frame clock while velocity is at
 * least 0.01, then adds one settling frame if any velocity remains. lastState, startTime and
 * isRunning are reset when it ends, even on failure or cancellation.
 */
package unnamed

import kotlin.coroutines.coroutineContext

class ZeroAnimator(context: ServiceRegistry) {
    @JvmField var lastState: FloatState = zero
    @JvmField var isRunning = false
    @JvmField val dispatcher: FrameDispatcher

    @JvmField var startTime: Long = Long.MIN_VALUE
    @JvmField var velocity: Float = 0f

    init {
        dispatcher = context.lookup(ServiceKeys.DISPATCHER)
    }

    suspend fun animateToZero(onValue: ValueConsumer, onFrame: FrameListener) {
        // Only one run at a time: isRunning is set before the first await and cleared only in the
        // finally block.
        if (isRunning) {
            Errors.throwIllegalState("animateToZero called while previous animation is running")
        }
        // With no duration-scale element in the context the scale is 1.
        val frameScale = (coroutineContext[DurationScaleKey.INSTANCE] as DurationScaleElement?)?.scaleFactor() ?: 1f
        isRunning = true
        try {
            // Step frame by frame while the velocity is still noticeable
            do {
                if (Math.abs(velocity) < .01f) {
                    break
                }
                // A frame scale of 0 ends the do-while after this single frame.
                AnimationSupport.frameClock(coroutineContext).awaitFrame(DecayFrameStep(this, frameScale, onValue))
                onFrame.invoke()
            } while (frameScale != 0f)

            // One last frame to settle any remaining velocity
            if (Math.abs(velocity) != 0f) {
                AnimationSupport.frameClock(coroutineContext).awaitFrame(SettleStep(this, onValue, 6))
                onFrame.invoke()
            }
        } finally {
            startTime = Long.MIN_VALUE
            lastState = zero
            isRunning = false
        }
    }

    companion object {
        @JvmField
        val zero = FloatState(0f)
    }
}
