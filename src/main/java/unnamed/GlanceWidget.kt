/*
 * The two home-screen widgets. Each renders RemoteViews from its XML layout and its stored state:
 * the heatmap draws the stored days as weeks x weekdays cells on a bitmap, the commits widget
 * lists the stored commits. Both show the stored status line, and the not-configured text before
 * the app has settings. A tap on a widget asks its receiver to refresh it.
 */
package unnamed

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.os.Build
import android.os.Bundle
import android.util.SizeF
import android.view.View
import android.widget.RemoteViews
import androidx.datastore.preferences.core.Preferences
import dev.melvenor.forgeheat.R
import dev.melvenor.forgeheat.data.CommitItem
import dev.melvenor.forgeheat.data.DayCount
import java.time.LocalDate
import kotlin.math.ceil
import kotlin.math.floor
import kotlinx.serialization.decodeFromString

/** How a widget follows size changes. */
sealed interface WidgetSizeMode
/** One layout that stretches; option changes need no new render. */
object ResponsiveMode : WidgetSizeMode
/** One render at the current size; from API 32 the host keeps it across resizes. */
object ExactMode : WidgetSizeMode
/** One render per size the host reports; every option change renders again. */
object ExactSizeMode : WidgetSizeMode

/** A layout dimension for RemoteViews (WidgetRefresher.applyLayoutWidth and friends). */
sealed interface WidgetSize
object MatchParentSize : WidgetSize
class FixedSize(val value: Float) : WidgetSize
object ExpandSize : WidgetSize
object WrapContentSize : WidgetSize

/** A size in dp. */
fun dpSizeOf(width: Float, height: Float): SizeF = SizeF(width, height)

/** The reported sizes in whole dp, each once. */
fun normalizedSizes(sizes: Collection<SizeF>): List<SizeF> =
    sizes.map { SizeF(floor(it.width), floor(it.height)) }.distinct()

/** Action key of a tap: refresh the widget. */
const val REFRESH_ACTION = "refresh"

/** Size used when the host reports none (the providers' minimum size). */
private val DEFAULT_SIZE = SizeF(250f, 110f)

/**
 * The widget [glanceId] drawn from its state at [size] (dp), or at the size in [options]: the
 * not-configured text before settings exist, else the widget's data and the stored status.
 */
suspend fun renderRemoteViews(
    widget: GlanceWidget,
    context: Context,
    glanceId: WidgetGlanceId?,
    options: Bundle,
    size: SizeF? = null
): RemoteViews {
    val appWidgetId = requireNotNull(glanceId) { "The glance ID is not the one of an App Widget" }.widgetId
    val views = RemoteViews(context.packageName, widget.layoutId)
    val status = if (SettingsStore(context).load() == null) {
        views.setViewVisibility(R.id.widget_content, View.GONE)
        context.getString(R.string.widget_not_configured)
    } else {
        val state = WidgetStateStore.getValue(context, PrefsStateDefinition, uniqueWidgetName(appWidgetId))
        val width = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH)
        val height = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT)
        val drawSize = size ?: if (width > 0 && height > 0) dpSizeOf(width.toFloat(), height.toFloat()) else DEFAULT_SIZE
        widget.bind(context, views, state, drawSize)
        state[WidgetKeys.status]
    }
    views.setTextViewText(R.id.widget_status, status ?: "")
    views.setViewVisibility(R.id.widget_status, if (status == null) View.GONE else View.VISIBLE)
    if (Build.VERSION.SDK_INT >= 31) {
        WidgetRefresher.applyRoundedCorners(views, R.id.widget_root, FixedSize(16f))
    }
    val provider = AppWidgetManager.getInstance(context).getAppWidgetInfo(appWidgetId)?.provider
    if (provider != null) {
        views.setOnClickPendingIntent(R.id.widget_root, refreshIntent(context, provider, appWidgetId))
    }
    return views
}

/** The broadcast a tap sends: ACTION_TRIGGER_LAMBDA with the widget's id and the refresh key. */
private fun refreshIntent(context: Context, provider: ComponentName, appWidgetId: Int): PendingIntent {
    val intent = Intent("ACTION_TRIGGER_LAMBDA").setComponent(provider)
        .putExtra("EXTRA_ACTION_KEY", REFRESH_ACTION)
        .putExtra("EXTRA_APPWIDGET_ID", appWidgetId)
    return PendingIntent.getBroadcast(
        context, appWidgetId, intent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
    )
}

/** A home-screen widget: its layout, how it binds its state, and what its receiver asks of it. */
abstract class GlanceWidget {
    val sizeMode: WidgetSizeMode = ExactSizeMode

    abstract val layoutId: Int

    /** Binds the data in [state] into [views] drawn at [size] (dp). */
    abstract fun bind(context: Context, views: RemoteViews, state: Preferences, size: SizeF)

    /**
     * Brings one widget in line with the host (the receiver calls it for deleted widgets): a widget
     * the host no longer knows loses its state, a placed one is drawn again.
     */
    suspend fun update(context: Context, appWidgetId: Int) {
        if (AppWidgetManager.getInstance(context).getAppWidgetInfo(appWidgetId) == null) {
            WidgetStateStore.delete(context, PrefsStateDefinition, uniqueWidgetName(appWidgetId))
        } else {
            updateWidget(context, appWidgetId)
        }
    }

    /** Draws the widget once, at the size in its current options. */
    suspend fun updateWidget(context: Context, appWidgetId: Int) {
        val manager = AppWidgetManager.getInstance(context)
        val views = renderRemoteViews(this, context, WidgetGlanceId(appWidgetId), manager.getAppWidgetOptions(appWidgetId))
        manager.updateAppWidget(appWidgetId, views)
    }

    /** Kind 1 runs the action key in [request] (a refresh); kind 0 draws the widget for new [options]. */
    suspend fun runAction(context: Context, glanceId: WidgetGlanceId, options: Bundle?, request: ActionRequest) {
        if (request.kind == 1) {
            require(request.value == REFRESH_ACTION) { "Unknown action key ${request.value}" }
            WidgetRefresher.refreshWidget(context, glanceId)
        } else {
            val views = WidgetRefresher.createSizedViews(context, glanceId, this, requireNotNull(options))
            AppWidgetManager.getInstance(context).updateAppWidget(glanceId.widgetId, views)
        }
    }
}

class HeatmapWidget : GlanceWidget() {
    override val layoutId: Int get() = R.layout.widget_heatmap

    /** As many whole weeks as [size] is wide, the current week last, Monday at the top. */
    override fun bind(context: Context, views: RemoteViews, state: Preferences, size: SizeF) {
        val days = state[WidgetKeys.heatmapJson]?.let { appJson.decodeFromString<List<DayCount>>(it) }.orEmpty()
        val counts = days.associate { LocalDate.parse(it.date) to it.count }
        val weeks = ((size.width - 16f + GAP_DP) / (CELL_DP + GAP_DP)).toInt().coerceIn(1, MAX_WEEKS)
        val today = LocalDate.now()
        val first = today.minusDays(today.dayOfWeek.value - 1L).minusWeeks(weeks - 1L)
        val max = counts.filterKeys { !it.isBefore(first) }.values.maxOrNull() ?: 0L
        val pitch = CELL_PX + GAP_PX
        val bitmap = Bitmap.createBitmap(weeks * pitch - GAP_PX, 7 * pitch - GAP_PX, Bitmap.Config.ARGB_8888)
        var total = 0L
        for (week in 0 until weeks) {
            for (day in 0 until 7) {
                val date = first.plusDays(week * 7L + day)
                if (date.isAfter(today)) continue
                val count = counts[date] ?: 0L
                total += count
                val level = if (count == 0L) 0 else ceil(4.0 * count / max).toInt()
                val cell = IntArray(CELL_PX * CELL_PX) { COLOURS[level] }
                bitmap.setPixels(cell, 0, CELL_PX, week * pitch, day * pitch, CELL_PX, CELL_PX)
            }
        }
        views.setImageViewBitmap(R.id.widget_content, bitmap)
        views.setContentDescription(R.id.widget_content, context.getString(R.string.heatmap_description, total, weeks))
    }

    private companion object {
        const val CELL_DP = 10f
        const val GAP_DP = 2f
        const val CELL_PX = 10
        const val GAP_PX = 2
        const val MAX_WEEKS = 54
        /** Empty day, then four levels of activity relative to the busiest day shown. */
        val COLOURS = intArrayOf(0xFFEBEDF0.toInt(), 0xFF9BE9A8.toInt(), 0xFF40C463.toInt(), 0xFF30A14E.toInt(), 0xFF216E39.toInt())
    }
}

class CommitsWidget : GlanceWidget() {
    override val layoutId: Int get() = R.layout.widget_commits

    /** One row per stored commit, as many as [size] is high: first line, then repository, author, date. */
    override fun bind(context: Context, views: RemoteViews, state: Preferences, size: SizeF) {
        val commits = state[WidgetKeys.commitsJson]?.let { appJson.decodeFromString<List<CommitItem>>(it) }.orEmpty()
        views.removeAllViews(R.id.widget_content)
        for (commit in commits.take((size.height / ROW_DP).toInt().coerceAtLeast(1))) {
            val row = RemoteViews(context.packageName, R.layout.widget_commit_row)
            row.setTextViewText(R.id.commit_title, commit.message.lineSequence().first())
            row.setTextViewText(
                R.id.commit_meta,
                context.getString(R.string.commit_meta, commit.repo, commit.author, commit.date.substringBefore('T'))
            )
            views.addView(R.id.widget_content, row)
        }
    }

    private companion object {
        const val ROW_DP = 36f
    }
}
