/*
 * Sends broadcasts straight to the widget receivers' onReceive and checks what follows. An update
 * broadcast records the widget id with WidgetManager and draws the not-configured status. A
 * trigger-lambda intent with the refresh action key runs a refresh whose 401 shows the
 * unauthorized status. A trigger without that key is only logged under the GlanceAppWidget tag.
 */
package unnamed

import android.appwidget.AppWidgetManager
import android.content.Intent
import dev.melvenor.forgeheat.R
import dev.melvenor.forgeheat.widget.CommitsWidgetReceiver
import dev.melvenor.forgeheat.widget.HeatmapWidgetReceiver
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockResponse
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class GlanceWidgetReceiverTest : WidgetTestBase() {

    @Test
    fun updateBroadcastRecordsTheReceiverAndRenders() {
        // bind places the widget without drawing it, so any view checked below comes from this
        // broadcast.
        val id = bind(HeatmapWidgetReceiver::class.java, 3)

        HeatmapWidgetReceiver().onReceive(
            context,
            Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, intArrayOf(id))
        )

        waitUntil { runBlocking { WidgetManager(context).getGlanceIds(HeatmapWidget::class.java) } == listOf(WidgetGlanceId(id)) }
        waitUntil { status(id) == context.getString(R.string.widget_not_configured) }
    }

    @Test
    fun triggerLambdaRefreshesAndOneWithoutKeyIsLogged() {
        val id = bind(CommitsWidgetReceiver::class.java, 3)
        saveSettings()
        // One queued 401, so the refresh makes exactly one request.
        server.enqueue(MockResponse().setResponseCode(401))
        val trigger = Intent("ACTION_TRIGGER_LAMBDA").putExtra("EXTRA_APPWIDGET_ID", id)

        CommitsWidgetReceiver().onReceive(context, Intent(trigger).putExtra("EXTRA_ACTION_KEY", REFRESH_ACTION))
        waitUntil { status(id) == context.getString(R.string.error_unauthorized) }
        assertEquals(1, server.requestCount)

        // With no action key, the failure is logged and this call returns normally.
        CommitsWidgetReceiver().onReceive(context, trigger)
        val logged = ShadowLog.getLogsForTag("GlanceAppWidget").last()
        assertEquals("Intent is missing ActionKey extra", logged.throwable.message)
    }
}
