/*
 * Checks that the data classes' generated serializers read forge API answers through appJson. This
 * covers defaults for absent fields, ignored unknown fields and failures on missing required ones.
 * It also checks that the lists widgets store survive an encode and decode round trip.
 */
package dev.melvenor.forgeheat.data

import kotlinx.serialization.KSerializer
import kotlinx.serialization.MissingFieldException
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import unnamed.appJson

/** Forgejo API answers and the lists widgets store, through the data classes' own serializers. */
class ForgejoJsonTest {
    /**
     * The cast lets the caller pick T by the declared type of the result, since each serializer is
     * passed as KSerializer<*>; a wrong T surfaces as a ClassCastException where the result is
     * used.
     */
    @Suppress("UNCHECKED_CAST")
    private fun <T> decode(serializer: KSerializer<*>, json: String): T =
        appJson.decodeFromString(serializer as KSerializer<T>, json)

    /**
     * Carries fields beyond those asserted (owner id, stars_count, permissions) and the JSON name
     * "private", which the test reads as isPrivate.
     */
    private val repoJson = """{"id":5,"name":"heat","full_name":"ann/heat","owner":{"id":7,"login":"ann"},
        "private":true,"fork":true,"updated_at":"2026-01-02T03:04:05Z","stars_count":9,"permissions":{"admin":true}}"""

    @Test
    fun userDecodes() {
        val user: ForgejoUser = decode(ForgejoUser.`$serializer`.INSTANCE,
            """{"id":7,"login":"ann","full_name":"Ann Example","email":"ann@example.org"}""")
        // The email in the answer is not part of the expected value.
        assertEquals(ForgejoUser(7, 7L, "ann", "Ann Example"), user)
    }

    @Test
    fun repoDecodesForkAndIgnoresUnknownFields() {
        val repo: Repo = decode(Repo.`$serializer`.INSTANCE, repoJson)
        assertEquals("ann/heat", repo.fullName)
        assertEquals("ann", repo.owner.login)
        assertTrue(repo.isPrivate && repo.fork && !repo.isEmpty)
        assertEquals("2026-01-02T03:04:05Z", repo.updatedAt)
        // Only id, name and full_name are given, so the other fields take their defaults, fork
        // among them as false.
        val plain: Repo = decode(Repo.`$serializer`.INSTANCE, """{"id":6,"name":"a","full_name":"ann/a"}""")
        assertEquals(false, plain.fork)
    }

    @Test
    fun commitWithoutHtmlUrlGetsEmptyUrl() {
        val commits: List<Commit> = decode(ListSerializer(Commit.`$serializer`.INSTANCE),
            """[{"sha":"abc","commit":{"message":"Fix","author":{"name":"Ann","email":"a@x","date":"2026-01-01T00:00:00Z"}}},
               {"sha":"def","html_url":"https://forge.example/ann/heat/commit/def","commit":{"message":"Add"}}]""")
        // An absent html_url becomes an empty string, and an absent committer becomes null.
        assertEquals("", commits[0].htmlUrl)
        assertEquals("Ann", commits[0].commit.author.name)
        assertEquals(null, commits[0].commit.committer)
        assertEquals("https://forge.example/ann/heat/commit/def", commits[1].htmlUrl)
    }

    @Test
    fun searchResultAndHeatmapDecode() {
        val result: RepoSearchResult = decode(RepoSearchResult.`$serializer`.INSTANCE, """{"ok":true,"data":[$repoJson]}""")
        // Repositories inside the "data" wrapper decode like the bare object.
        assertEquals(listOf(decode<Repo>(Repo.`$serializer`.INSTANCE, repoJson)), result.data)
        val heatmap: List<HeatmapEntry> = decode(ListSerializer(HeatmapEntry.`$serializer`.INSTANCE),
            """[{"timestamp":1767225600,"contributions":3},{"timestamp":1767229200,"contributions":1}]""")
        // The numbers are read as Long pairs of timestamp and contributions.
        assertEquals(listOf(1767225600L to 3L, 1767229200L to 1L), heatmap.map { it.timestamp to it.contributions })
    }

    @Test
    fun missingRequiredFieldFails() {
        // full_name is left out for Repo and contributions for HeatmapEntry; each throws
        // MissingFieldException.
        assertThrows(MissingFieldException::class.java) {
            decode<Repo>(Repo.`$serializer`.INSTANCE, """{"id":5,"name":"heat"}""")
        }
        assertThrows(MissingFieldException::class.java) {
            decode<HeatmapEntry>(HeatmapEntry.`$serializer`.INSTANCE, """{"timestamp":1}""")
        }
    }

    @Test
    fun storedWidgetListsRoundTrip() {
        val days = listOf(DayCount("2026-01-01", 3), DayCount("2026-01-02", 0))
        // Encoding then decoding gives equal lists; the CommitItem's empty last field comes back
        // as well.
        assertEquals(days, appJson.decodeFromString<List<DayCount>>(appJson.encodeToString(days)))
        val items = listOf(CommitItem("ann/heat", "abc", "Fix", "Ann", "2026-01-01T00:00:00Z", ""))
        assertEquals(items, appJson.decodeFromString<List<CommitItem>>(appJson.encodeToString(items)))
    }
}
