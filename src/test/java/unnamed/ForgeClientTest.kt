/*
 * Exercises ForgeClient and the helpers built on it against a MockWebServer. It covers request
 * paths, query strings, the token header, the error type for 401, paged commit fetching in
 * batches, and merging recent commits across repositories. Answers come either from a queue, used
 * in request order, or from a dispatcher that chooses by path or page. serveCommits records each
 * page number asked for, so tests can check which pages were read. The fixed now anchors the
 * window that commit dates are counted against.
 */
package unnamed

import java.io.IOException
import java.time.OffsetDateTime
import java.time.ZoneOffset
import java.util.Collections
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test

class ForgeClientTest {
    private val server = MockWebServer()
    /**
     * Lazy, so the client is built from the server's URL on first use inside a test.
     */
    private val client by lazy { ForgeClient(server.url("/").toString(), "t0k") }
    private val now = OffsetDateTime.of(2026, 6, 15, 12, 0, 0, 0, ZoneOffset.UTC)
    /**
     * dispatch runs on the server's threads, possibly several at once, so the list is
     * synchronized, and tests compare it sorted because batch requests may arrive in any order.
     */
    private val pages = Collections.synchronizedList(ArrayList<String>())

    @After
    fun stop() = server.shutdown()

    private fun commit(sha: String, date: String) =
        """{"sha":"$sha","html_url":"u/$sha","commit":{"message":"m $sha\nbody","author":{"name":"a","date":"$date"}}}"""

    private fun json(body: String, total: Int? = null) = MockResponse().setBody(body)
        .apply { if (total != null) setHeader("x-total-count", total) }

    /** Answers the commit listing of "o/r" from [byPage], recording each requested page. */
    private fun serveCommits(total: Int, byPage: (Int) -> List<String>) {
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                val page = request.requestUrl!!.queryParameter("page")!!
                pages += page
                // Every page reports the same total, so the page count comes from the header
                // alone.
                return json(byPage(page.toInt()).joinToString(",", "[", "]"), total)
            }
        }
    }

    @Test
    fun sendsTokenAndPathsAndReadsLastPage() = runBlocking {
        server.enqueue(json("""{"id":7,"login":"ann","extra":1}"""))
        server.enqueue(json("""[{"timestamp":1700000000,"contributions":3}]"""))
        server.enqueue(json("""{"ok":true,"data":[{"id":1,"name":"r","full_name":"ann/r"}]}"""))
        server.enqueue(json("[${commit("c1", "2026-06-14T10:00:00Z")}]", total = 7))
        // Queued answers are served in order, so these four calls must run in this sequence.
        assertEquals("ann", client.getCurrentUser().login)
        assertEquals(3L, client.userActivity("ann")[0].contributions)
        assertEquals("ann/r", client.listRepos(7, 6)[0].fullName)
        val page = client.listCommits("ann", "r", 3, 2, "2026-01-01T00:00:00Z")
        assertEquals("c1", page.commits[0].sha)
        // A total of 7 at limit 3 gives ceil(7/3) = 3 as the last page.
        assertEquals(3, page.lastPage)
        // Each of the four requests must carry the Authorization header in token form.
        val paths = List(4) { server.takeRequest().also { assertEquals("token t0k", it.getHeader("Authorization")) }.path }
        // since has its colons percent-encoded, and listRepos' two arguments appear as uid and
        // limit with a fixed sort and order.
        assertEquals(
            listOf(
                "/api/v1/user", "/api/v1/users/ann/heatmap",
                "/api/v1/repos/search?uid=7&limit=6&sort=updated&order=desc",
                "/api/v1/repos/ann/r/commits?limit=3&page=2&since=2026-01-01T00%3A00%3A00Z"
            ),
            paths
        )
    }

    @Test
    fun unauthorizedIsNotIOException() = runBlocking {
        server.enqueue(MockResponse().setResponseCode(401).setBody("""{"message":"token is required"}"""))
        try {
            client.getCurrentUser()
            fail()
        } catch (e: Exception) {
            // A 401 surfaces as ForgeHttpException rather than an IOException, which keeps it
            // apart from network failures.
            assertFalse(e is IOException)
            assertEquals(401, (e as ForgeHttpException).code)
        }
    }

    @Test
    fun fetchesLaterPagesInBatchesUpToMaxPagesOrLastPage() = runBlocking {
        // 10 pages on the server, at most 3 read: page 1, then the batch 2..3.
        val twoPerPage = { p: Int -> listOf(commit("a$p", "2026-06-1${p}T09:00:00Z"), commit("b$p", "2026-06-11T09:00:00Z")) }
        serveCommits(total = 20, twoPerPage)
        val summary = MultiTypeWrapper(client, 4).fetchCommitCounts("o/r", ZoneOffset.UTC, now, 2, 3, 2)
        assertEquals(listOf("1", "2", "3"), pages.sorted())
        assertEquals(3, summary.pages)
        assertFalse(summary.sinceIgnored)
        // Pages 1 to 3 hold six commits. a1 and all three b commits share one day, while a2 and a3
        // fall on a day each, giving counts of 4, 1 and 1.
        assertEquals(listOf("2026-06-11" to 4L, "2026-06-12" to 1L, "2026-06-13" to 1L),
            summary.days.map { it.date to it.count })
        // 3 pages on the server and up to 40 allowed: the batch 2..3 is the last.
        pages.clear()
        serveCommits(total = 5, twoPerPage)
        MultiTypeWrapper(client, 4).fetchCommitCounts("o/r", ZoneOffset.UTC, now, 2, 40, 2)
        assertEquals(listOf("1", "2", "3"), pages.sorted())
    }

    @Test
    fun olderCommitStopsScanAndSetsSinceIgnored() = runBlocking {
        // 5 pages; page 2 holds only commits from before the 54-week window, so no batch after 2..3.
        serveCommits(total = 10) { p ->
            val date = if (p == 2) "2020-01-01T00:00:00Z" else "2026-06-02T09:00:00Z"
            listOf(commit("a$p", date), commit("b$p", date))
        }
        // Page 3 is still read because it is in the same batch as page 2; only the batches after
        // it are skipped.
        val summary = MultiTypeWrapper(client, 4).fetchCommitCounts("o/r", ZoneOffset.UTC, now, 2, 40, 2)
        assertEquals(listOf("1", "2", "3"), pages.sorted())
        assertEquals(3, summary.pages)
        assertTrue(summary.sinceIgnored)
    }

    @Test
    fun recentCommitsOfAllNonForkReposNewestFirst() = runBlocking {
        server.dispatcher = object : Dispatcher() {
            // The fork ann/f gets no commits answer, and the expected list holds no f commits.
            override fun dispatch(request: RecordedRequest): MockResponse = when (request.requestUrl!!.encodedPath) {
                "/api/v1/repos/search" -> json(
                    """{"data":[{"id":1,"name":"x","full_name":"ann/x"},{"id":2,"name":"f","full_name":"ann/f","fork":true},""" +
                        """{"id":3,"name":"y","full_name":"ann/y","fork":false}]}"""
                )
                "/api/v1/repos/ann/x/commits" -> json("[${commit("x1", "2026-06-10T08:00:00Z")},${commit("x2", "2026-06-01T08:00:00Z")}]")
                "/api/v1/repos/ann/y/commits" -> json("[${commit("y1", "2026-06-12T08:00:00+02:00")},${commit("y2", "2026-06-05T08:00:00Z")}]")
                else -> MockResponse().setResponseCode(404)
            }
        }
        // The 3 caps the merged list; 7L and null are passed as they stand.
        val items = PositionedSource(7L, client).recentCommits(null, 3)
        // y1 is still the newest after its +02:00 offset is applied. x2, the oldest of the four,
        // falls beyond the limit of 3.
        assertEquals(listOf("y1", "x1", "y2"), items.map { it.sha })
        assertEquals(listOf("ann/y", "m y1", "u/y1"), items[0].let { listOf(it.repo, it.message, it.url) })
    }
}
