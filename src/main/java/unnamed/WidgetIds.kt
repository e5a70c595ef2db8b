/*
 * Widget ids: the id object of a placed app widget, and the manager that lists the placed widgets
 * of a widget class through the record of which receiver serves which widget class.
 */
package unnamed

import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Context
import androidx.datastore.preferences.core.stringPreferencesKey
import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.startCoroutineUninterceptedOrReturn

/** The id of one placed app widget. */
data class WidgetGlanceId(val widgetId: Int) {
    val appWidgetId: Int get() = widgetId
}

fun isInvalidWidgetId(glanceId: WidgetGlanceId): Boolean =
    glanceId.widgetId == AppWidgetManager.INVALID_APPWIDGET_ID

class WidgetManager(private val context: Context) {
    private val appWidgetManager = AppWidgetManager.getInstance(context)

    /** The placed widgets of [widgetClass], over every receiver recorded for it. */
    suspend fun getGlanceIds(widgetClass: Class<out GlanceWidget>): List<WidgetGlanceId> {
        val record = WidgetStateStore.getValue(context, PrefsStateDefinition, RECORD)
        return record.asMap().filterValues { it == widgetClass.name }.keys.flatMap { key ->
            appWidgetManager.getAppWidgetIds(ComponentName(context.packageName, key.name)).map(::WidgetGlanceId)
        }
    }

    fun getGlanceIdBy(appWidgetId: Int): WidgetGlanceId = WidgetGlanceId(appWidgetId)

    /** Records that [receiver] serves [widget]'s class; continuation-passing form for op 19. */
    fun updateReceiver(receiver: GlanceWidgetReceiver, widget: GlanceWidget, completion: Continuation<Unit>): Any? =
        suspend {
            val receiverName = requireNotNull(receiver.javaClass.canonicalName) { "no canonical name" }
            WidgetStateStore.update(context, PrefsStateDefinition, RECORD) { record ->
                record[stringPreferencesKey(receiverName)] = widget.javaClass.name
            }
        }.startCoroutineUninterceptedOrReturn(completion)

    private companion object {
        const val RECORD = "widget_receivers"
    }
}
