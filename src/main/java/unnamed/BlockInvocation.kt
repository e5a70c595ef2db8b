/*
 * A suspending block that emits one value chosen from an array to a collector; invoke builds a
 * fresh instance holding the collector and array and runs it, and the resumed flag tells
 * invokeSuspend whether this is the first run or a resume after emit suspended.
 */
package unnamed

/** Emits to [block] the first of [args] that differs from [Values.DEFAULT], or the default when none does. */
class BlockInvocation(arity: Int, completion: CompletionContinuation?) :
    SuspendLambda(arity, completion), SuspendFunction3<FlowCollector, Array<Any?>, CompletionContinuation?, Any?> {
    var resumed = false
    lateinit var block: FlowCollector
    lateinit var args: Array<Any?>

    override fun invoke(
        collector: FlowCollector,
        values: Array<Any?>,
        completion: CompletionContinuation?,
    ): Any? = BlockInvocation(3, completion).also {
        it.block = collector
        it.args = values
    }.invokeSuspend(Unit)

    override fun invokeSuspend(`$result`: Any?): Any? {
        if (!resumed) {
            ResultKt.throwOnFailure(`$result`)
            val target = block
            val values = args as Array<Value?>
            val chosen = values.firstOrNull { it != Values.DEFAULT } ?: Values.DEFAULT
            // Set before emitting so a resume after suspension takes the else branch and only
            // rethrows a failure.
            resumed = true
            if (target.emit(chosen, this) === CoroutineSingletons.COROUTINE_SUSPENDED) {
                return CoroutineSingletons.COROUTINE_SUSPENDED
            }
        } else {
            ResultKt.throwOnFailure(`$result`)
        }
        return Unit
    }
}
