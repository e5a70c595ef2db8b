package dev.melvenor.forgeheat

import android.app.Activity
import android.appwidget.AppWidgetManager
import android.content.Intent
import android.os.Looper
import android.widget.Button
import android.widget.EditText
import android.widget.ListView
import android.widget.TextView
import androidx.work.WorkManager
import dev.melvenor.forgeheat.widget.HeatmapWidgetReceiver
import dev.melvenor.forgeheat.widget.RepoPickerActivity
import java.time.LocalDate
import java.time.OffsetDateTime
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import unnamed.HeatmapWidget
import unnamed.PrefsStateDefinition
import unnamed.SaveRequest
import unnamed.SettingsStore
import unnamed.WidgetGlanceId
import unnamed.WidgetIdLookup
import unnamed.WidgetKeys
import unnamed.WidgetStateStore
import unnamed.uniqueWidgetName
import unnamed.updateWidgetState

/** Runs [check] on the main looper until it holds, while the client works on its own threads. */
private fun waitUntil(check: () -> Boolean) {
    val end = System.currentTimeMillis() + 10_000
    while (!check()) {
        assertTrue("timed out", System.currentTimeMillis() < end)
        Thread.sleep(10)
        shadowOf(Looper.getMainLooper()).idle()
    }
}

/** A Forgejo stand-in that knows the token "good" of user alice (id 7), plus [more] answers. */
private fun forgejo(more: (RecordedRequest) -> MockResponse? = { null }) = MockWebServer().apply {
    dispatcher = object : Dispatcher() {
        override fun dispatch(request: RecordedRequest): MockResponse = when {
            request.getHeader("Authorization") != "token good" -> MockResponse().setResponseCode(401)
            request.path == "/api/v1/user" -> MockResponse().setBody("""{"id":7,"login":"alice"}""")
            else -> more(request) ?: MockResponse().setResponseCode(404)
        }
    }
}

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    private val server = forgejo()

    @After
    fun stop() = server.shutdown()

    private fun save(url: String, token: String): String {
        val activity: Activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        activity.findViewById<EditText>(R.id.base_url)!!.setText(url)
        activity.findViewById<EditText>(R.id.token)!!.setText(token)
        val button = activity.findViewById<Button>(R.id.save)!!
        button.performClick()
        assertFalse(button.isEnabled)
        waitUntil { button.isEnabled }
        return activity.findViewById<TextView>(R.id.status)!!.text.toString()
    }

    @Test
    fun savesCheckedSettingsAndSchedulesRefresh() {
        val url = server.url("/").toString()
        assertEquals(app.getString(R.string.status_saved, "alice"), save(url, "good"))
        val settings = SettingsStore(app).load()!!
        assertEquals(listOf(url, "good", "alice", 7L), listOf(settings.baseUrl, settings.token, settings.username, settings.account))
        assertEquals(1, WorkManager.getInstance(app).getWorkInfosForUniqueWork("refresh-0").get().size)
    }

    @Test
    fun unknownTokenShowsErrorAndStoresNothing() {
        val status = save(server.url("/").toString(), "bad")
        assertEquals(app.getString(R.string.status_error, app.getString(R.string.error_unauthorized)), status)
        assertNull(SettingsStore(app).load())
    }

    @Test
    fun emptyUrlShowsError() {
        assertTrue(save("", "good").startsWith(app.getString(R.string.status_error, "")))
        assertEquals(0, server.requestCount)
        assertNull(SettingsStore(app).load())
    }
}

@RunWith(RobolectricTestRunner::class)
class RepoPickerActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    private val server = forgejo {
        when {
            it.path!!.startsWith("/api/v1/repos/search?uid=7&") ->
                MockResponse().setBody("""{"ok":true,"data":[{"id":3,"name":"proj","full_name":"alice/proj"}]}""")
            it.path!!.startsWith("/api/v1/repos/alice/proj/commits?") ->
                MockResponse().setHeader("x-total-count", "1")
                    .setBody("""[{"sha":"a1","commit":{"author":{"date":"${OffsetDateTime.now()}"}}}]""")
            else -> null
        }
    }

    @After
    fun stop() = server.shutdown()

    @Test
    fun pickingRepositoryStoresItAndRefreshesWidget() {
        val id = shadowOf(AppWidgetManager.getInstance(app)).createWidget(HeatmapWidgetReceiver::class.java, R.layout.widget_heatmap)
        val glanceId = WidgetGlanceId(id)
        waitUntil { glanceId in runBlocking { WidgetIdLookup(app).glanceIdsOf(HeatmapWidget::class.java) } }
        SettingsStore(app).save(SaveRequest(server.url("/").toString(), "good", "alice", 7, 0))
        runBlocking {
            updateWidgetState(app, glanceId) {
                it[WidgetKeys.heatmapJson] = "stale"
                it[WidgetKeys.status] = "old error"
            }
        }
        val intent = Intent(app, RepoPickerActivity::class.java).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id)
        val activity = Robolectric.buildActivity(RepoPickerActivity::class.java, intent).setup().get()
        val list = activity.findViewById<ListView>(R.id.repo_list)!!
        waitUntil { list.adapter?.count == 2 }
        assertEquals(app.getString(R.string.picker_own_activity), list.adapter.getItem(0))
        list.performItemClick(null, 1, 1)
        waitUntil { activity.isFinishing }

        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
        assertEquals(id, shadowOf(activity).resultIntent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0))
        val state = runBlocking { WidgetStateStore.getValue(app, PrefsStateDefinition, uniqueWidgetName(id)) }
        assertEquals("alice/proj", state[WidgetKeys.repo])
        assertNull(state[WidgetKeys.status])
        assertTrue(state[WidgetKeys.heatmapJson]!!.contains(""""date":"${LocalDate.now()}","count":1"""))
        val paths = List(server.requestCount) { server.takeRequest().path!! }
        assertTrue(paths.toString(), paths.any { it.startsWith("/api/v1/repos/alice/proj/commits?") })
    }
}
