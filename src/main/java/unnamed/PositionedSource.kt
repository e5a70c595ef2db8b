package unnamed

import dev.melvenor.forgeheat.data.CommitItem
import java.io.EOFException
import okhttp3.Headers
import okhttp3.internal.addHeaderLenient
import kotlin.math.abs
import kotlin.math.sign
import okio.BufferedSource

/**
 * Holds a number in [value] and the object it is used with in [source]: a packed drag offset
 * with its [DragOrientation], an account id with its [ForgeClient], or a remaining header size
 * limit with its [BufferedSource].
 */
class PositionedSource(
    @JvmField var value: Long,
    @JvmField var source: Any?
) {

    constructor(orientation: DragOrientation?) : this(0L, orientation)

    constructor() : this(0L, null)

    /**
     * Loads the latest commits of the repository [repoFullName], or of all repositories of the
     * account in [value] that are not forks when it is null, newest selection first, at most
     * [limit] items.
     */
    suspend fun recentCommits(repoFullName: String?, limit: Int): List<CommitItem> {
        val api = source as ForgeClient
        val repoNames = if (repoFullName != null) {
            listOf(repoFullName)
        } else {
            api.listRepos(value, 6)
                .filter { !it.fork }
                .map { it.fullName }
        }
        val items = ArrayList<CommitItem>()
        for (repoName in repoNames) {
            val parts = repoName.split(*charArrayOf('/'), limit = 2)
            val commits = fetchCommits(api, parts[0], parts[1], limit, 1)
            items += commits.map { commit ->
                val repoCommit = commit.commit
                val lines = LineIterator(repoCommit.message)
                val firstLine = (if (!lines.hasNext()) null else lines.next()) as String?
                val author = repoCommit.author
                val authorName = author?.name
                val date = author?.date ?: (repoCommit.committer?.date ?: "")
                CommitItem(repoName, commit.sha, firstLine ?: "", authorName ?: "", date, commit.htmlUrl)
            }
        }
        return items.sortedWith(ItemComparator(8)).take(limit)
    }

    /**
     * Returns the component of [offset] along the orientation held in [source]:
     * x for horizontal, y otherwise.
     */
    fun toAxisFloat(offset: Long): Float = Float.fromBits(
        (if (source == DragOrientation.Horizontal) offset shr 32 else offset and 0xffffffffL).toInt()
    )

    /**
     * Reads header lines from the [BufferedSource] in [source] until an empty line, charging each
     * line's length against the limit in [value].
     */
    @Throws(EOFException::class)
    fun readHeaders(): Headers {
        val builder = Headers.Builder()
        while (true) {
            val line = (source as BufferedSource).readLineStrict(value)
            value -= line.length.toLong()
            if (line.isEmpty()) {
                return buildHeaders(builder)
            }
            // The name ends at the first colon after the first character.
            val index = line.indexOf(':', 1)
            if (index != -1) {
                addHeaderLenient(builder, line.substring(0, index), line.substring(index + 1))
            } else if (line[0] == ':') {
                addHeaderLenient(builder, "", line.substring(1))
            } else {
                addHeaderLenient(builder, "", line)
            }
        }
    }

    companion object {
        /**
         * Adds [delta] to the offset accumulated in [tracker]. Once its length along the
         * orientation (or its total length without one) reaches [slop], returns the part of
         * the accumulated offset beyond the slop; otherwise returns the unspecified offset.
         */
        @JvmStatic
        fun consumeOverSlop(tracker: PositionedSource, delta: Long, slop: Float): Long {
            val accumulated = OffsetMath.add(tracker.value, delta)
            tracker.value = accumulated
            val axisDistance = if (tracker.source == null) {
                OffsetMath.distance(accumulated)
            } else {
                abs(tracker.toAxisFloat(accumulated))
            }

            if (axisDistance > 0f && axisDistance >= slop) {
                val orientation = tracker.source
                val position = tracker.value

                if (orientation == null) {
                    val distance = OffsetMath.distance(position)
                    val xScale = Float.fromBits((position shr 32).toInt()) / distance
                    val yScale = Float.fromBits((position and 0xffffffffL).toInt()) / distance
                    val direction = (xScale.toRawBits().toLong() shl 32) or
                            (yScale.toRawBits().toLong() and 0xffffffffL)
                    return OffsetMath.subtract(
                            tracker.value,
                            OffsetMath.scale(slop, direction)
                    )
                }

                val axisBeyondSlop = tracker.toAxisFloat(position) - sign(tracker.toAxisFloat(tracker.value)) * slop
                val current = tracker.value
                val crossAxis = Float.fromBits(
                    (if (tracker.source == DragOrientation.Horizontal) current and 0xffffffffL else current shr 32).toInt()
                )

                return if (tracker.source == DragOrientation.Horizontal) {
                    (axisBeyondSlop.toRawBits().toLong() shl 32) or (crossAxis.toRawBits().toLong() and 0xffffffffL)
                } else {
                    (axisBeyondSlop.toRawBits().toLong() and 0xffffffffL) or (crossAxis.toRawBits().toLong() shl 32)
                }
            }
            // Both halves NaN: the unspecified offset.
            return 9205357640488583168L
        }
    }

}
