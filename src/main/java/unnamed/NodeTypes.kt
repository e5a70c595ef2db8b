/*
 * The node, scope and registry types of the text input session, the scoped emitter, the list
 * dispatcher and the action registry, as those decompiled pieces use them.
 */
package unnamed

import java.util.concurrent.atomic.AtomicBoolean
import kotlin.coroutines.Continuation
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Job
import kotlinx.coroutines.withContext

// Text input session

/** A node of the modifier tree. */
interface InputNode {
    /** The node this one delegates to (itself for a plain node). */
    val node: InputNode
    val isAttached: Boolean
    /** The enclosing node; null at the root. */
    val parent: InputNode?
    /** Values recorded on this node, such as an active session under [SessionKey]. */
    val values: NodeValues
}

/** A node that accepts text input. */
interface TextInputModifier : InputNode

/** Runs a text input session and watches it until the session ends. */
interface TextInputSessionHost {
    suspend fun runAndWatch(block: SuspendBlock): Nothing
}

interface NodeValues {
    operator fun get(key: SessionKeyHolder): Any?
}

/** A key for [NodeValues], compared by identity; [defaultFactory] and [id] are what its creator passes. */
@Suppress("UNUSED_PARAMETER")
class SessionKeyHolder(defaultFactory: () -> Any?, id: Int)

typealias SuspendBlock = suspend () -> Nothing

/** The nearest text input node at or above [inputNode]. */
fun textInputModifier(inputNode: InputNode): TextInputModifier =
    generateSequence(inputNode.node) { it.parent }.filterIsInstance<TextInputModifier>().firstOrNull()
        ?: error("No text input node at or above $inputNode")

/** The node [inputNode] delegates to and the values recorded on it. */
fun focusState(inputNode: InputNode): Pair<InputNode, NodeValues> = inputNode.node to inputNode.node.values

// Scoped emitter

interface IntHolder {
    var value: Int
}

/** Hands out ids and publishes events for emitted content. */
interface WidgetHost {
    fun counter(): IdCounter
    val events: WidgetEvents
}

interface IdCounter {
    val state: IdState
}

interface IdState {
    /** The last id handed out. */
    val count: Number
}

interface WidgetEvents {
    suspend fun publish(event: WidgetEvent)
}

/** The event published for content emitted under [id]; [hash] is the content's hash code. */
@Suppress("UNUSED_PARAMETER")
class WidgetEvent(hash: Int, id: Int, content: Any?)

/** A scope content is emitted into, until it is [closed]. */
interface EmitScope {
    val closed: AtomicBoolean
    val context: CoroutineContext
    suspend fun emit(content: Any?)
}

/** Runs a decompiled block taking (scope, continuation) on [context]. */
suspend fun runInScope(context: CoroutineContext, block: Function2<Any?, Any?, Any?>): Any? =
    withContext(context) { block.callSuspending(this) }

/** Emits [content] into [scope]. */
class ScopedContentBlock(private val scope: EmitScope, private val content: Any?, completion: Continuation<Any?>?) :
    SuspendTask(2, completion) {
    override fun create(completion: Continuation<Any?>?, value: Any?) = ScopedContentBlock(scope, content, completion)

    override suspend fun body(): Any? = scope.emit(content)
}

// List dispatcher

/** The first [size] slots of [content] hold the items. */
class ItemVector<T>(@JvmField var content: Array<T>) {
    @JvmField
    var size: Int = 0
}

/** The context an action is dispatched with. */
interface ActionContext

interface Dispatchable {
    suspend fun dispatch(context: ActionContext)
}

/** Dispatches [context] to the item it is invoked on. */
class ContextBlock(private val context: ActionContext, @Suppress("UNUSED_PARAMETER") kind: Int) : suspend (Dispatchable) -> Unit {
    override suspend fun invoke(target: Dispatchable) = target.dispatch(context)
}

suspend fun dispatch(target: Dispatchable, block: suspend (Dispatchable) -> Unit) = block(target)

// Action registry

/** A launched action: its [job], whether it is [running], and [completion] when it ends. */
interface LaunchedActionRequest {
    val key: Any?
    val job: Job
    val running: AtomicBoolean
    val completion: CompletableDeferred<Any?>
}

/** The actions launched so far, by key. */
interface ActionRegistry {
    val keyFrames: MutableMap<Any?, LaunchedActionRequest>
    suspend fun run(request: LaunchedActionRequest): Any?
}
