/*
 * The throw helpers that the decompiled code calls in place of Kotlin's error(), check() and
 * require() and the compiler's own throws. Each throws the exception the Kotlin source would.
 */
package unnamed

import java.io.IOException

object Errors {
    @JvmStatic
    fun throwIllegalState(message: String): Nothing = throw IllegalStateException(message)

    /** An exhaustive `when` that met a value none of its branches covers. */
    @JvmStatic
    fun noWhenBranch(): Nothing = throw NoWhenBranchMatchedException()

    @JvmStatic
    fun indexOutOfBounds(message: String): Nothing = throw IndexOutOfBoundsException(message)

    @JvmStatic
    fun ioFailure(message: String): Nothing = throw IOException(message)

    @JvmStatic
    fun illegalArgument(message: String): Nothing = throw IllegalArgumentException(message)

    /** Fails with [message] followed by the name of the rejected [subject]. */
    @JvmStatic
    fun reject(subject: String?, message: String): Nothing = throw IllegalStateException(message + subject)

    /** A frame wait asked for in a context that holds the element forbidding it. */
    @JvmStatic
    fun throwForContextElement(): Nothing =
        throw IllegalStateException("Frame waits are not allowed in this coroutine context")

    /** Reached after a call that returns Nothing came back, which cannot happen. */
    @JvmStatic
    fun throwNothing(): Nothing = throw IllegalStateException("A call that never returns came back")
}
