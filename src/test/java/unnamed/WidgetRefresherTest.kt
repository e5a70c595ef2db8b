/*
 * Provides the shared Robolectric test base and tests WidgetRefresher with it. The base offers a
 * wait that drives the looper, a dispatcher that accepts one token and user, and helpers that save
 * settings, bind widgets and read their status text. The tests cover heatmap days stored in widget
 * state, and the work result and status shown without settings, on a 401 and on a network error.
 * They also cover how createSizedViews turns each reported size into a week count.
 */
package unnamed

import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Context
import android.os.Bundle
import android.os.Looper
import android.util.SizeF
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.RemoteViews
import android.widget.TextView
import dev.melvenor.forgeheat.R
import dev.melvenor.forgeheat.data.DayCount
import dev.melvenor.forgeheat.widget.CommitsWidgetReceiver
import dev.melvenor.forgeheat.widget.HeatmapWidgetReceiver
import java.time.LocalDate
import java.time.ZoneId
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.decodeFromString
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers.getField

/** Lets the main looper run until [done] holds, while the app works on its own threads. */
fun waitUntil(done: () -> Boolean) {
    // Gives up after 30 seconds, with check throwing IllegalStateException.
    val end = System.currentTimeMillis() + 30_000
    while (!done()) {
        check(System.currentTimeMillis() < end) { "timed out" }
        // Idling the main looper runs posted work such as widget draws, and the sleep gives
        // background threads time between polls.
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(20)
    }
}

/** A Forgejo stand-in that knows the token "t0ken" of user me (id 7), plus the [more] answers. */
fun forgejo(more: (RecordedRequest) -> MockResponse? = { null }) = object : Dispatcher() {
    override fun dispatch(request: RecordedRequest): MockResponse = when {
        // The token is checked before the path, so a request with a wrong or missing token gets
        // 401 whatever it asks for.
        request.getHeader("Authorization") != "token t0ken" -> MockResponse().setResponseCode(401)
        request.path == "/api/v1/user" -> MockResponse().setBody("""{"id":7,"login":"me"}""")
        else -> more(request) ?: MockResponse().setResponseCode(404)
    }
}

/** App context, widget host, server and saved settings, shared by the Robolectric tests. */
open class WidgetTestBase {
    val context: Context = RuntimeEnvironment.getApplication()
    /**
     * Robolectric's shadow of the app widget manager, used to place widgets and to read the views
     * they were given.
     */
    val widgets = shadowOf(AppWidgetManager.getInstance(context))
    /**
     * Each test instance has its own server, and stopServer shuts it down after each test.
     */
    val server = MockWebServer()

    @After
    fun stopServer() = server.shutdown()

    /**
     * Points the settings at this test's server with the token the forgejo dispatcher accepts, for
     * user me with id 7; the final 0 is passed as it stands.
     */
    fun saveSettings() = SettingsStore(context).save(SaveRequest(server.url("/").toString(), "t0ken", "me", 7, 0))

    /** A placed widget of [receiver] that no callback has drawn yet. */
    fun bind(receiver: Class<*>, id: Int): Int = id.also { widgets.bindAppWidgetId(it, ComponentName(context, receiver)) }

    /**
     * Null when the widget has no views yet or its layout has no status view.
     */
    fun status(id: Int): String? = widgets.getViewFor(id)?.findViewById<TextView>(R.id.widget_status)?.text?.toString()
}

@RunWith(RobolectricTestRunner::class)
class WidgetRefresherTest : WidgetTestBase() {

    @Test
    fun refreshStoresTheFetchedDaysAndTheWidgetShowsThem() = runBlocking {
        // Unlike bind, createWidget lets the receiver draw and record the widget, so the test
        // waits until WidgetManager lists its id.
        val id = widgets.createWidget(HeatmapWidgetReceiver::class.java, R.layout.widget_heatmap)
        waitUntil { runBlocking { WidgetManager(context).getGlanceIds(HeatmapWidget::class.java) } == listOf(WidgetGlanceId(id)) }
        saveSettings()
        // Noon today in the default zone and an entry 900 seconds later fall on the same local
        // day, so they merge into one day of 3 + 2 = 5.
        val noon = LocalDate.now().atTime(12, 0).atZone(ZoneId.systemDefault()).toEpochSecond()
        server.enqueue(MockResponse().setBody("""[{"timestamp":$noon,"contributions":3},{"timestamp":${noon + 900},"contributions":2}]"""))

        assertEquals(WorkResult.OK, WidgetRefresher.refreshWidget(context, WidgetGlanceId(id)))

        assertEquals("/api/v1/users/me/heatmap", server.takeRequest().path)
        // The days are stored as JSON in the widget's preferences under its unique state name.
        val json = WidgetStateStore.getValue(context, PrefsStateDefinition, uniqueWidgetName(id))[WidgetKeys.heatmapJson]!!
        assertEquals(listOf(DayCount(LocalDate.now().toString(), 5)), appJson.decodeFromString<List<DayCount>>(json))
        val cells = widgets.getViewFor(id).findViewById<ImageView>(R.id.widget_content)!!
        assertEquals("5 contributions in 19 weeks", cells.contentDescription)
    }

    @Test
    fun withoutSettingsTheWidgetShowsNotConfigured() = runBlocking {
        val id = bind(CommitsWidgetReceiver::class.java, 5)

        // No settings are saved, so the refresh fails and the widget shows not configured.
        assertEquals(WorkResult.FAILED, WidgetRefresher.refreshWidget(context, WidgetGlanceId(id)))

        assertEquals(context.getString(R.string.widget_not_configured), status(id))
    }

    @Test
    fun unauthorizedFailsAndNetworkErrorRetriesBothWithAStatus() = runBlocking {
        val id = bind(CommitsWidgetReceiver::class.java, 5)
        saveSettings()
        server.enqueue(MockResponse().setResponseCode(401))

        // A 401 maps to FAILED and the unauthorized string.
        assertEquals(WorkResult.FAILED, WidgetRefresher.refreshWidget(context, WidgetGlanceId(id)))
        assertEquals(context.getString(R.string.error_unauthorized), status(id))

        // With the server shut down, the next request fails to connect. That gives RETRY and a
        // Network error status, which is both stored and drawn.
        server.shutdown()
        assertEquals(WorkResult.RETRY, WidgetRefresher.refreshWidget(context, WidgetGlanceId(id)))
        val stored = WidgetStateStore.getValue(context, PrefsStateDefinition, uniqueWidgetName(id))[WidgetKeys.status]
        assertEquals(true, stored!!.startsWith("Network error"))
        assertEquals(stored, status(id))
    }

    @Test
    fun exactSizingRendersEachReportedSizeAndLegacyBoundsPortraitAndLandscape() = runBlocking {
        val id = WidgetGlanceId(bind(HeatmapWidgetReceiver::class.java, 5))
        saveSettings()
        fun weeks(views: RemoteViews) =
            views.apply(context, FrameLayout(context)).findViewById<ImageView>(R.id.widget_content)!!.contentDescription.toString()

        // Three sizes yield two views: width 120 gives 8 weeks, and the two sizes near 250 share
        // one view of 19 weeks. Sorted as strings, 19 comes before 8.
        val sizes = arrayListOf(SizeF(120f, 100f), SizeF(250.4f, 200f), SizeF(250f, 200f))
        val exact = Bundle().apply { putParcelableArrayList(AppWidgetManager.OPTION_APPWIDGET_SIZES, sizes) }
        // mSizedRemoteViews is the RemoteViews field holding the per-size views, read by
        // reflection.
        val sized = getField<List<RemoteViews>>(WidgetRefresher.createSizedViews(context, id, HeatmapWidget(), exact), "mSizedRemoteViews")
        assertEquals(listOf("0 contributions in 19 weeks", "0 contributions in 8 weeks"), sized.map(::weeks).sorted())

        val legacy = Bundle().apply {
            putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, 180)
            putInt(AppWidgetManager.OPTION_APPWIDGET_MAX_WIDTH, 320)
            putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT, 110)
            putInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT, 250)
        }
        // Without a size list, the bounds give a portrait and a landscape view. Their week counts,
        // 13 and 25, fit portrait drawn at the narrower width 180 and landscape at 320, between
        // and beyond the 8 at 120 and the 19 at 250.
        val views = WidgetRefresher.createSizedViews(context, id, HeatmapWidget(), legacy)
        assertEquals("0 contributions in 13 weeks", weeks(getField(views, "mPortrait")))
        assertEquals("0 contributions in 25 weeks", weeks(getField(views, "mLandscape")))
    }
}
