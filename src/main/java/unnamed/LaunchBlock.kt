/*
 * Pointer-input block whose behaviour is chosen by mode. Mode 0 passes the first down event to
 * handleGesture together with the gesture arguments. Any other value tracks one press over a
 * PressScope: it resets the scope, then sends press, release or cancel through coroutines launched
 * on the given scope, and gives the up position to the tap callback. The arguments are untyped and
 * cast according to mode, so a wrong type fails with a ClassCastException.
 */
package unnamed

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart

private class LaunchBlock(
    private val mode: Byte,
    private val scopeArg: Any?,
    private val argL: Any?,
    private val argM: Any?,
    private val argN: Any?,
    private val argO: Any?
) {
    suspend operator fun invoke(pointerScope: AwaitPointerEventScope) {
        if (mode.toInt() == 0) {
            val down = pointerScope.awaitFirstDown(false, PointerEventPass.Initial)
            pointerScope.handleGesture(
                down,
                scopeArg as GestureOwner,
                argL as GestureOptions,
                argM as GestureCallback,
                argN as GestureUpdate,
                argO as GestureFinish,
            )
            return
        } else {
            val launchScope = argL as CoroutineScope
            val pressScope: PressScope = argO as PressScope
            val job = launchScope.launch(start = CoroutineStart.UNDISPATCHED) { pressScope.reset() }
            val down = pointerScope.awaitFirstDown()
            down.consume()

            val onPress = argM as suspend PressScope.(Offset) -> Unit
            // The press callback is skipped when it is the NoPressGesture placeholder.
            if (onPress != NoPressGesture) {
                launchScope.launchAwaiting(job) { pressScope.onPress(down.position) }
            }

            val up = pointerScope.waitForUpOrCancellation(PointerEventPass.Main)
            // null means the gesture was cancelled rather than released, so no tap is reported.
            if (up == null) {
                launchScope.launchAwaiting(job) { pressScope.cancel() }
            } else {
                up.consume()
                launchScope.launchAwaiting(job) { pressScope.release() }

                val onTap = argN as (Offset) -> Unit
                onTap(up.position)
            }
        }
    }
}
