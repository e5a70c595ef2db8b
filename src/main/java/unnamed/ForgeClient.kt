/*
 * The app's one Forgejo REST client. Every call is a GET under <baseUrl>/api/v1 with
 * "Authorization: token <token>", run as a blocking OkHttp call on Dispatchers.IO and decoded with
 * appJson through the data classes' own serializers. A non-2xx answer throws ForgeHttpException,
 * which is not an IOException, so WidgetRefresher retries only real network failures.
 */
package unnamed

import dev.melvenor.forgeheat.data.Commit
import dev.melvenor.forgeheat.data.ForgejoUser
import dev.melvenor.forgeheat.data.HeatmapEntry
import dev.melvenor.forgeheat.data.Repo
import dev.melvenor.forgeheat.data.RepoSearchResult
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.KSerializer
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json
import okhttp3.Headers
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request

/** JSON for server answers and widget state; elements the data classes do not model are skipped. */
val appJson: Json = Json { ignoreUnknownKeys = true }

/** The server answered with HTTP status [code] outside 2xx. */
class ForgeHttpException(val code: Int, message: String) : RuntimeException(message)

/** One page of a commit listing; [lastPage] is worked out from x-total-count, null without it. */
class CommitPage(val commits: List<Commit>, val lastPage: Int?)

/** Page [page] of [limit] commits of [owner]/[repo], without `since`. */
suspend fun fetchCommits(api: ForgeClient, owner: String, repo: String, limit: Int, page: Int): List<Commit> =
    api.listCommits(owner, repo, limit, page, null).commits

private val http = OkHttpClient()

@Suppress("UNCHECKED_CAST")
private fun <T> typed(serializer: KSerializer<*>): KSerializer<T> = serializer as KSerializer<T>

/** Throws IllegalArgumentException for a [baseUrl] that is not an http(s) URL. */
class ForgeClient(baseUrl: String, private val token: String) {
    private val api: HttpUrl = baseUrl.toHttpUrl().newBuilder().addPathSegments("api/v1").build()

    /** GET /user: the token's owner. */
    suspend fun getCurrentUser(): ForgejoUser = get(url("user"), typed<ForgejoUser>(ForgejoUser.`$serializer`.INSTANCE)).first

    /** GET /users/{name}/heatmap: the user's contributions, one entry per time bucket. */
    suspend fun userActivity(username: String): List<HeatmapEntry> =
        get(url("users", username, "heatmap"), ListSerializer(typed<HeatmapEntry>(HeatmapEntry.`$serializer`.INSTANCE))).first

    /** Repositories owned by user [uid], most recently updated first, at most [limit]. */
    suspend fun listRepos(uid: Long, limit: Int): List<Repo> {
        val url = url("repos", "search").newBuilder()
            .addQueryParameter("uid", uid.toString())
            .addQueryParameter("limit", limit.toString())
            .addQueryParameter("sort", "updated")
            .addQueryParameter("order", "desc")
            .build()
        @Suppress("UNCHECKED_CAST")
        return get(url, typed<RepoSearchResult>(RepoSearchResult.`$serializer`.INSTANCE)).first.data as List<Repo>
    }

    /**
     * Page [page] of [limit] commits of [owner]/[repo], newest first, only those after [since]
     * (ISO-8601) when given. The last page is ceil(x-total-count / limit), as Forgejo documents
     * x-total-count as the total number of items; its Link header drops rel="last" on the last page.
     */
    suspend fun listCommits(owner: String, repo: String, limit: Int, page: Int, since: String?): CommitPage {
        val builder = url("repos", owner, repo, "commits").newBuilder()
            .addQueryParameter("limit", limit.toString())
            .addQueryParameter("page", page.toString())
        if (since != null) builder.addQueryParameter("since", since)
        val (commits, headers) = get(builder.build(), ListSerializer(typed<Commit>(Commit.`$serializer`.INSTANCE)))
        val total = headers["x-total-count"]?.toLongOrNull()
        return CommitPage(commits, total?.let { ((it + limit - 1) / limit).toInt() })
    }

    private fun url(vararg segments: String): HttpUrl =
        api.newBuilder().apply { segments.forEach { addPathSegment(it) } }.build()

    private suspend fun <T> get(url: HttpUrl, serializer: KSerializer<T>): Pair<T, Headers> =
        withContext(Dispatchers.IO) {
            val request = Request.Builder().url(url).header("Authorization", "token $token").build()
            http.newCall(request).execute().use { response ->
                if (!response.isSuccessful) {
                    throw ForgeHttpException(response.code, "HTTP ${response.code} for ${url.encodedPath}")
                }
                appJson.decodeFromString(serializer, response.body!!.string()) to response.headers
            }
        }
}
