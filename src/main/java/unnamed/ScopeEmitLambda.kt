package unnamed

import java.util.concurrent.atomic.AtomicInteger

class ScopeEmitLambda(
    val idRef: IntHolder,
    val emitterWithOriginScope: WidgetHost,
    val content: Any?,
    val emitEvent: Boolean,
): suspend (EmitScope) -> Unit {

    /**
     * Stores the next id of the host's counter in [idRef], runs [content] in the scope's context
     * and, if [emitEvent] is set, publishes a [WidgetEvent] for it.
     */
    override suspend fun invoke(emitMembers: EmitScope)  {
        val index = (emitterWithOriginScope.counter().state.count as AtomicInteger).incrementAndGet()
        idRef.value = index
        // The scope must not be closed yet
        if (emitMembers.closed.get()) error("This scope has already been closed.")
        runInScope(emitMembers.context, ScopedContentBlock(emitMembers, content, null))
        if (emitEvent) {
            emitterWithOriginScope.events.publish(WidgetEvent(content?.hashCode() ?: 0, idRef.value, content))
        }
    }
}
