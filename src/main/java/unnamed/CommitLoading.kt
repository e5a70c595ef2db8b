/*
 * Small pieces of the commit loaders: the result of MultiTypeWrapper.fetchCommitCounts, the flag it
 * sets, the orderings of its day counts and of PositionedSource.recentCommits' items, the line
 * reader for commit messages, and the per-day sum of a user's heatmap.
 */
package unnamed

import dev.melvenor.forgeheat.data.CommitItem
import dev.melvenor.forgeheat.data.DayCount
import dev.melvenor.forgeheat.data.HeatmapEntry
import java.time.Instant
import java.time.LocalDate
import java.time.OffsetDateTime
import java.time.ZoneId
import java.util.TreeMap

/**
 * [pages] requested, commits per local day in [days] (oldest first), and [sinceIgnored] when a
 * commit older than the window turned up, i.e. the server did not filter by `since`.
 */
class CommitSummary(val pages: Int, val days: List<DayCount>, val sinceIgnored: Boolean)

/** A flag set from inside a helper call. */
class BooleanHolder {
    @JvmField var value: Boolean = false
}

/** [kind] names the ordering; the app uses only 12: DayCount by ISO date, oldest first. */
class SortComparator(kind: Int) : Comparator<DayCount> {
    override fun compare(a: DayCount, b: DayCount): Int = a.date.compareTo(b.date)
}

/**
 * [kind] names the ordering; the app uses only 8: CommitItem newest first by its date's instant
 * (an unparsable date counts as the epoch).
 */
class ItemComparator(kind: Int) : Comparator<CommitItem> {
    override fun compare(a: CommitItem, b: CommitItem): Int = instantOf(b.date).compareTo(instantOf(a.date))

    private fun instantOf(date: String): Instant =
        runCatching { OffsetDateTime.parse(date).toInstant() }.getOrDefault(Instant.EPOCH)
}

/** The lines of [text], split at \n, \r\n or \r. */
class LineIterator(text: String) : Iterator<String> by text.lineSequence().iterator()

object DayAggregator {
    /** Sums heatmap entries (unix-second timestamps) per day in the device's zone, oldest first. */
    fun aggregate(entries: List<HeatmapEntry>): List<DayCount> {
        val zone = ZoneId.systemDefault()
        val days = TreeMap<LocalDate, Long>()
        for (entry in entries) {
            val day = Instant.ofEpochSecond(entry.timestamp).atZone(zone).toLocalDate()
            days.merge(day, entry.contributions) { old, added -> old + added }
        }
        return days.map { (day, count) -> DayCount(day.toString(), count) }
    }
}
