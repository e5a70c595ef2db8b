/*
 * Interaction pieces that WidgetUpdateCoroutine's emit and collect bodies use (ops 0, 1, 17 and the
 * last one): interaction sources, presses and their ends, and the collectors that track them.
 */
package unnamed

import kotlin.coroutines.Continuation
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow

/** Something that happened to a component, such as a press or its end. */
interface Interaction

/** The start of a press. */
interface StartInteraction : Interaction

/** The end of the press [start]. */
interface EndInteraction : Interaction {
    val start: StartInteraction
}

/** A stream of interactions that components emit into and indications watch. */
interface InteractionSourceRef {
    val interactions: SharedFlow<Interaction>

    /** Emits [interaction]; a suspend call in continuation form: Unit or the suspended marker. */
    fun emit(interaction: Interaction, continuation: Continuation<Any?>): Any?
}

/** A component that shows the interactions of its source (an indication). */
interface InteractionHost {
    val interactionSource: InteractionSourceRef

    /** Reacts to [interaction]; animations it starts run in [scope]. */
    fun onInteraction(interaction: Interaction, scope: CoroutineScope)
}

/**
 * Collector of interactions, by [kind]: 3 keeps the presses in progress in the list [first] and
 * tells the sink [second] whether any remains; any other kind hands each interaction to the host
 * [first] with the scope [second].
 */
class CollectorLambda(
    private val first: Any?,
    private val second: Any?,
    private val kind: Byte,
) : kotlinx.coroutines.flow.FlowCollector<Interaction> {
    @Suppress("UNCHECKED_CAST")
    override suspend fun emit(value: Interaction) {
        if (kind.toInt() == 3) {
            val pressed = first as MutableList<Interaction>
            when (value) {
                is StartInteraction -> pressed.add(value)
                is EndInteraction -> pressed.remove(value.start)
            }
            (second as MutableStateFlow<Boolean>).value = pressed.isNotEmpty()
        } else {
            (first as InteractionHost).onInteraction(value, second as CoroutineScope)
        }
    }
}

object SharedFlowRef {
    /** Collects [flow] into [collector]; never ends normally. Continuation form. */
    @JvmStatic
    fun <T> collectInto(
        flow: SharedFlow<T>,
        collector: kotlinx.coroutines.flow.FlowCollector<T>,
        continuation: Continuation<Any?>,
    ): Any? = callWith(continuation) { flow.collect(collector) }
}
