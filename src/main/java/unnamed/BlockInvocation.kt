/*
 * A suspending block that emits one value chosen from an array to a collector; invoke builds a
 * fresh instance holding the collector and array and runs it, and the resumed flag tells
 * invokeSuspend whether this is the first run or a resume after emit suspended.
 */
package unnamed

import androidx.work.impl.constraints.ConstraintsState
import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED

/** Emits to [block] the first of [args] that is not [ConstraintsState.ConstraintsMet], or ConstraintsMet when all are. */
class BlockInvocation(arity: Int, completion: Continuation<Any?>?) :
    SuspendLambda(arity, completion), Function3<FlowCollector, Array<Any?>, Continuation<Any?>?, Any?> {
    var resumed = false
    lateinit var block: FlowCollector
    lateinit var args: Array<Any?>

    override fun invoke(
        collector: FlowCollector,
        values: Array<Any?>,
        completion: Continuation<Any?>?,
    ): Any? = BlockInvocation(3, completion).also {
        it.block = collector
        it.args = values
    }.invokeSuspend(Unit)

    override fun invokeSuspend(`$result`: Any?): Any? {
        if (!resumed) {
            ResultKt.throwOnFailure(`$result`)
            val target = block
            val values = args as Array<ConstraintsState?>
            val chosen = values.firstOrNull { it != ConstraintsState.ConstraintsMet } ?: ConstraintsState.ConstraintsMet
            // Set before emitting so a resume after suspension takes the else branch and only
            // rethrows a failure.
            resumed = true
            if (target.emit(chosen, this) === COROUTINE_SUSPENDED) {
                return COROUTINE_SUSPENDED
            }
        } else {
            ResultKt.throwOnFailure(`$result`)
        }
        return Unit
    }
}
