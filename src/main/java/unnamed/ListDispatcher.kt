package unnamed

class ListDispatcher {

    @JvmField
    val items = ItemVector(arrayOfNulls<Dispatchable>(16))

    /**
     * Dispatches to every item in order, waiting for each before the next.
     */
    suspend fun dispatchToAll(actionContext: ActionContext) {
        val content = items.content
        val size = items.size
        for (index in 0 until size) {
            dispatch(content[index] as Dispatchable, ContextBlock(actionContext, 7))
        }
    }

}
