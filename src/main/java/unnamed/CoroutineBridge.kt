/*
 * Lets a decompiled suspend lambda (a Function2<Any?, Any?, Any?> taking its receiver and a continuation, such as
 * WidgetUpdateCoroutine) be launched where kotlinx wants `suspend CoroutineScope.() -> Unit`.
 */
package unnamed

import kotlin.coroutines.intrinsics.suspendCoroutineUninterceptedOrReturn
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch as launchCoroutine

/** Starts [block] in a new coroutine of this scope, with the scope as its receiver. */
fun CoroutineScope.launch(block: Function2<Any?, Any?, Any?>): Job = launchCoroutine {
    suspendCoroutineUninterceptedOrReturn<Any?> { block.invoke(this, it) }
}
