package unnamed

class RemoveEntryLambda(
    private val request: LaunchedActionRequest,
    private val kind: Byte
): suspend (ActionRegistry) -> Any? {

    /**
     * Kind 0 runs [request] in the registry; any other kind removes it from the registry and
     * stops the removed entry.
     */
    override suspend fun invoke(registry: ActionRegistry): Any? {
        return when (kind) {
            0.toByte() -> {
                registry.run(request)
            }
            else -> {
                val removed = registry.keyFrames.remove(request.key)
                if (removed != null) {
                    removed.job.cancel(null)
                    removed.running.set(false)
                    removed.completion.complete(null)
                }
                Unit
            }
        }
    }

}
