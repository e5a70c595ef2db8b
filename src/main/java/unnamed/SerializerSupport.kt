/*
 * Pieces of the Java data classes' hand-written serializers that kotlinx.serialization has no public
 * counterpart for: the data-class hash steps, the marker on generated serializers and the lazy
 * serializer factory.
 */
package unnamed

import dev.melvenor.forgeheat.data.Repo
import kotlinx.serialization.KSerializer
import kotlinx.serialization.builtins.ListSerializer

/** Marks a declaration that a compiler plugin would have generated. */
@Target(AnnotationTarget.CLASS)
annotation class SynthesizedDeclaration

/** One step of a data class's hashCode: adds the field's hash to [hash], then multiplies by [factor]. */
object HashCodes {
    @JvmStatic
    fun combineString(hash: Int, factor: Int, value: String): Int = (hash + value.hashCode()) * factor

    @JvmStatic
    fun combineBoolean(hash: Int, factor: Int, value: Boolean): Int = (hash + value.hashCode()) * factor
}

/**
 * Factories merged into one class, chosen by [kind]: 9 makes the list serializer of [Repo]
 * (RepoSearchResult.data); 8 is the default of TextInputSession's key, no session.
 */
class SessionKeyCreator(private val kind: Byte) : () -> Any? {
    @Suppress("UNCHECKED_CAST")
    override fun invoke(): Any? =
        if (kind.toInt() == 9) ListSerializer(Repo.`$serializer`.INSTANCE as KSerializer<Repo>) else null
}
