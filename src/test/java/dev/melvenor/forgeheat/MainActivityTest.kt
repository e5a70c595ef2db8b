/*
 * Robolectric tests of the settings screen and the repository picker against the HTTP server that
 * WidgetTestBase provides, along with `context` and `widgets`. Each test drives a real activity by
 * clicks, then waits with waitUntil for its background work to end. It then checks the status
 * text, the stored settings, the scheduled WorkManager work or the widget's DataStore state.
 */
package dev.melvenor.forgeheat

import android.app.Activity
import android.appwidget.AppWidgetManager
import android.content.Intent
import android.widget.Button
import android.widget.EditText
import android.widget.ListView
import android.widget.TextView
import androidx.work.NetworkType
import androidx.work.WorkManager
import dev.melvenor.forgeheat.widget.HeatmapWidgetReceiver
import dev.melvenor.forgeheat.widget.RepoPickerActivity
import java.time.LocalDate
import java.time.OffsetDateTime
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockResponse
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import unnamed.HeatmapWidget
import unnamed.PrefsStateDefinition
import unnamed.SettingsStore
import unnamed.WidgetGlanceId
import unnamed.WidgetManager
import unnamed.WidgetKeys
import unnamed.WidgetStateStore
import unnamed.WidgetTestBase
import unnamed.forgejo
import unnamed.uniqueWidgetName
import unnamed.updateWidgetState
import unnamed.waitUntil

@RunWith(RobolectricTestRunner::class)
class MainActivityTest : WidgetTestBase() {
    /**
     * Set in init so every test of the class gets the same forgejo() answers before any request is
     * made.
     */
    init {
        server.dispatcher = forgejo()
    }

    /** Saves [url] and [token] on the settings screen, opened for widget 9; the status shown. */
    private fun save(url: String, token: String): String {
        // Widget id 9 is passed as the launching widget, so the refresh scheduled on save is the
        // unique work "refresh-9".
        val intent = Intent(context, MainActivity::class.java).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 9)
        val activity: Activity = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
        activity.findViewById<EditText>(R.id.base_url)!!.setText(url)
        activity.findViewById<EditText>(R.id.token)!!.setText(token)
        val button = activity.findViewById<Button>(R.id.save)!!
        button.performClick()
        // The button is disabled while the check runs; its being enabled again marks the end of
        // the save, so the status read next is final.
        assertFalse(button.isEnabled)
        waitUntil { button.isEnabled }
        return activity.findViewById<TextView>(R.id.status)!!.text.toString()
    }

    @Test
    fun savesCheckedSettingsAndSchedulesRefresh() {
        val url = server.url("/").toString()
        // Neither "me" nor 7 is typed in, so they come from the server's answers; the URL is
        // stored as typed.
        assertEquals(context.getString(R.string.status_saved, "me"), save(url, "t0ken"))
        val settings = SettingsStore(context).load()!!
        assertEquals(listOf(url, "t0ken", "me", 7L), listOf(settings.baseUrl, settings.token, settings.username, settings.account))
        // The unique work is named after the request's widget_id.
        val info = WorkManager.getInstance(context).getWorkInfosForUniqueWork("refresh-9").get().single()
        // A non-null periodicityInfo shows the work is periodic, not one-time; the network
        // constraint comes from RefreshWorker.constraints.
        assertEquals(NetworkType.CONNECTED, info.constraints.requiredNetworkType)
        assertNotNull(info.periodicityInfo)
    }

    @Test
    fun unknownTokenShowsErrorAndStoresNothing() {
        val status = save(server.url("/").toString(), "bad")
        // The token "bad" gets the unauthorized message, and load() stays null, so a failed check
        // writes nothing.
        assertEquals(context.getString(R.string.status_error, context.getString(R.string.error_unauthorized)), status)
        assertNull(SettingsStore(context).load())
    }

    @Test
    fun emptyUrlShowsError() {
        // The error format with an empty argument gives the prefix every error status shares; a
        // request count of 0 shows the empty URL is rejected before any network call.
        assertTrue(save("", "t0ken").startsWith(context.getString(R.string.status_error, "")))
        assertEquals(0, server.requestCount)
        assertNull(SettingsStore(context).load())
    }
}

@RunWith(RobolectricTestRunner::class)
class RepoPickerActivityTest : WidgetTestBase() {
    init {
        // A search for uid 7 finds one repository, me/proj, and its commit list holds one commit
        // dated now; any other path gets null here.
        server.dispatcher = forgejo {
            when {
                it.path!!.startsWith("/api/v1/repos/search?uid=7&") ->
                    MockResponse().setBody("""{"ok":true,"data":[{"id":3,"name":"proj","full_name":"me/proj"}]}""")
                it.path!!.startsWith("/api/v1/repos/me/proj/commits?") ->
                    MockResponse().setHeader("x-total-count", "1")
                        .setBody("""[{"sha":"a1","commit":{"author":{"date":"${OffsetDateTime.now()}"}}}]""")
                else -> null
            }
        }
    }

    @Test
    fun pickingRepositoryStoresItAndRefreshesWidget() {
        val id = widgets.createWidget(HeatmapWidgetReceiver::class.java, R.layout.widget_heatmap)
        val glanceId = WidgetGlanceId(id)
        // Waits until the widget manager lists the new widget, so the state written below belongs
        // to a registered widget.
        waitUntil { glanceId in runBlocking { WidgetManager(context).getGlanceIds(HeatmapWidget::class.java) } }
        saveSettings()
        runBlocking {
            // Seeds a stale heatmap and an old status, so the checks below show that the pick
            // replaces the first and removes the second.
            updateWidgetState(context, glanceId) {
                it[WidgetKeys.heatmapJson] = "stale"
                it[WidgetKeys.status] = "old error"
            }
        }
        val intent = Intent(context, RepoPickerActivity::class.java).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id)
        val activity = Robolectric.buildActivity(RepoPickerActivity::class.java, intent).setup().get()
        val list = activity.findViewById<ListView>(R.id.repo_list)!!
        // Two rows: the own-activity entry at position 0 and me/proj at position 1, which the
        // click picks.
        waitUntil { list.adapter?.count == 2 }
        assertEquals(context.getString(R.string.picker_own_activity), list.adapter.getItem(0))
        list.performItemClick(null, 1, 1)
        waitUntil { activity.isFinishing }

        // The result is RESULT_OK with the same widget id, as the host expects from a widget's
        // configure screen.
        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
        assertEquals(id, shadowOf(activity).resultIntent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0))
        val state = runBlocking { WidgetStateStore.getValue(context, PrefsStateDefinition, uniqueWidgetName(id)) }
        assertEquals("me/proj", state[WidgetKeys.repo])
        assertNull(state[WidgetKeys.status])
        // The heatmap is rebuilt: today's day has count 1, from the single commit dated now.
        assertTrue(state[WidgetKeys.heatmapJson]!!.contains(""""date":"${LocalDate.now()}","count":1"""))
        // Takes every recorded request in order; the list is the assertion message, so a failure
        // shows every path requested.
        val paths = List(server.requestCount) { server.takeRequest().path!! }
        assertTrue(paths.toString(), paths.any { it.startsWith("/api/v1/repos/me/proj/commits?") })
    }
}
