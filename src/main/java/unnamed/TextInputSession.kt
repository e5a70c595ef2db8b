package unnamed

/**
 * Key under which an active text input session is recorded for a node.
 */
@JvmField
val SessionKey = SessionKeyHolder(SessionKeyCreator(8), 1)

/**
 * Starts a text input session for [inputNode] and runs [block] in it.
 *
 * The node has to be attached, and only one session may be active for it at a time.
 */
suspend fun establishTextInputSession(
        inputNode: InputNode,
        block : SuspendBlock): Unit {
    check(inputNode.node.isAttached) { "establishTextInputSession called from an unattached node" }
    val textInputModifierNode = textInputModifier(inputNode)
    val nodeValues = focusState(inputNode).second

    // Only allow one text input session per node
    check(nodeValues[SessionKey] == null)
    runInputSession(textInputModifierNode, block)
}

suspend fun runInputSession(
        textInputModifierNode: TextInputModifier,
        block: SuspendBlock): Nothing =
    (textInputModifierNode as TextInputSessionHost).runAndWatch(block)
