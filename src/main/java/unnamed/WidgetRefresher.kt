/*
 * Refreshes one home-screen widget. It works out whether the id belongs to a heatmap or a commits
 * widget, reads the app settings and the widget's stored repo, fetches data through ForgeClient,
 * saves that data as JSON in the widget state and then renders it. Rendering goes through
 * updateDirectly, which builds RemoteViews itself (one per reported size under exact sizing) and
 * falls back to a Glance session update when that throws. Missing configuration and failed fetches
 * are written to the status key through showStatus before a WorkResult is returned. The apply
 * helpers set layout width, height and outline radius on RemoteViews from a WidgetSize.
 */
package unnamed

import android.appwidget.AppWidgetManager
import android.content.Context
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.util.SizeF
import android.widget.RemoteViews
import androidx.datastore.preferences.core.Preferences
import dev.melvenor.forgeheat.R
import dev.melvenor.forgeheat.data.DayCount
import java.io.IOException
import java.time.OffsetDateTime
import java.time.ZoneId
import java.util.concurrent.CancellationException
import kotlinx.serialization.encodeToString

/**
 * Holds no state; every call builds its own lookup, settings store and client from the given
 * context.
 */
object WidgetRefresher {

    /**
     * Returns OK after data is stored and rendered, RETRY only for an IOException, and FAILED when
     * settings are missing or anything else throws; cancellation is rethrown.
     */
    suspend fun refreshWidget(context: Context, glanceId: WidgetGlanceId?): WorkResult {
        val idLookup = WidgetManager(context)
        // A null or unlisted id is not in the heatmap set, so it falls through to CommitsWidget.
        val isHeatmap = idLookup.getGlanceIds(HeatmapWidget::class.java).contains(glanceId)
        val widget: GlanceWidget = if (isHeatmap) HeatmapWidget() else CommitsWidget()

        // Null is rejected here, before the prefs below are read under a name built from the
        // widget id.
        if (glanceId == null) {
            throw IllegalArgumentException("The glance ID is not the one of an App Widget")
        }
        val prefs: Preferences = WidgetStateStore.getValue(
            context,
            PrefsStateDefinition,
            uniqueWidgetName(glanceId.widgetId)
        )
        // An absent repo key gives null. A heatmap then uses the user's own activity, and a
        // commits widget passes null straight to CommitsLoader.
        val repo: String? = prefs[WidgetKeys.repo]

        // Built once so the skip, success, cancel and failure log lines all name the same widget,
        // kind and repo.
        val label = "widget=${glanceId.widgetId} ${if (isHeatmap) "heatmap" else "commits"} repo=${repo ?: "-"}"
        val startTime = System.currentTimeMillis()

        val settings = SettingsStore(context).load()
        // With no saved settings the widget shows the not-configured message and the result is
        // FAILED, not RETRY.
        if (settings == null) {
            Log.i("ForgeHeat", "refresh skipped $label: app not configured")
            val message = context.getString(R.string.widget_not_configured)
            showStatus(context, glanceId, widget, message)
            return WorkResult.FAILED
        }

        return try {
            val client = ForgeClient(settings.baseUrl, settings.token)
            if (isHeatmap) {
                val days: List<DayCount>
                if (repo == null) {
                    days = DayAggregator.aggregate(client.userActivity(settings.username))
                } else {
                    // The per-repo heatmap is bucketed in the device's zone and ends at the
                    // current time in that zone.
                    val zone = ZoneId.systemDefault()
                    val heatmap = MultiTypeWrapper(client, 4)
                        .fetchCommitCounts(repo, zone, OffsetDateTime.now(zone), 50, 40, 4)
                    days = heatmap.days
                    // Summed as a Long and used only in the debug line below; it does not change
                    // what is stored.
                    var total = 0L
                    for (day in days) {
                        total += day.count
                    }
                    Log.d(
                        "ForgeHeat",
                        "repo heatmap $repo: ${heatmap.pages} pages, $total commits, since ignored=${heatmap.sinceIgnored}"
                    )
                }
                val key = WidgetKeys.heatmapJson
                val json = appJson.encodeToString(days)
                // The JSON is written before updateDirectly runs below, so the render happens
                // after the new data is in state.
                updateWidgetState(context, glanceId) { state -> state[key] = json }
            } else {
                // Asks for at most 10 recent commits; repo may be null here.
                val commits = PositionedSource(settings.account, client).recentCommits(repo, 10)
                val key = WidgetKeys.commitsJson
                val json = appJson.encodeToString(commits)
                updateWidgetState(context, glanceId) { state -> state[key] = json }
            }

            updateDirectly(context, glanceId, widget)

            val duration = System.currentTimeMillis() - startTime
            Log.d("ForgeHeat", "refresh ok $label in $duration ms")

            WorkResult.OK
        } catch (e: CancellationException) {
            Log.d("ForgeHeat", "refresh cancelled $label after ${System.currentTimeMillis() - startTime} ms")
            throw e
        } catch (e: Exception) {
            Log.w("ForgeHeat", "refresh failed $label after ${System.currentTimeMillis() - startTime} ms", e)
            val message = describeError(context.resources, e)
            showStatus(context, glanceId, widget, message)
            // A network IOException gives RETRY; any other exception, such as a serialization
            // error, gives FAILED.
            if (e is IOException) WorkResult.RETRY else WorkResult.FAILED
        }
    }

    suspend fun updateDirectly(context: Context, glanceId: WidgetGlanceId?, widget: GlanceWidget) {
        try {
            WidgetManager(context)
            if (glanceId == null) {
                throw IllegalArgumentException("This method only accepts App Widget Glance Id")
            }
            val appWidgetId = glanceId.widgetId
            val appWidgetManager = AppWidgetManager.getInstance(context)
            val options = appWidgetManager.getAppWidgetOptions(appWidgetId)

            // A widget without exact sizing gets a single render from the current options; exact
            // sizing renders once per reported size.
            val remoteViews = if (widget.sizeMode !is ExactSizeMode) {
                renderRemoteViews(widget, context, glanceId, options)
            } else {
                createSizedViews(context, glanceId, widget, options)
            }

            appWidgetManager.updateAppWidget(appWidgetId, remoteViews)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // Any render failure lands here, including the null-id throw above. A null or invalid
            // id leaves as IllegalArgumentException; otherwise the widget updates through its own
            // session.
            Log.w("ForgeHeat", "direct render failed for $glanceId, falling back to Glance session", e)

            // Fall back to an update through the Glance session
            if (glanceId == null || isInvalidWidgetId(glanceId)) {
                throw IllegalArgumentException("Invalid Glance ID")
            }
            widget.updateWidget(context, glanceId.widgetId)
        }
    }

    suspend fun createSizedViews(
        context: Context,
        glanceId: WidgetGlanceId?,
        widget: GlanceWidget,
        options: Bundle
    ): RemoteViews {
        // Modern API: Use appWidgetSizes if available (API 31+)
        if (Build.VERSION.SDK_INT >= 31) {
            // API 34 and up use the typed getter; API 31 to 33 use the deprecated untyped
            // overload.
            val sizes: Collection<SizeF>? = if (Build.VERSION.SDK_INT >= 34) {
                options.getParcelableArrayList("appWidgetSizes", SizeF::class.java)
            } else {
                @Suppress("DEPRECATION")
                options.getParcelableArrayList<SizeF>("appWidgetSizes")
            }

            if (!sizes.isNullOrEmpty()) {
                // Each normalized size maps to its own render, and the map constructor lets the
                // host pick the layout that fits.
                val sizeToViewsMap = normalizedSizes(sizes).associateWith { size ->
                    renderRemoteViews(widget, context, glanceId, options, dpSizeOf(size.width, size.height))
                }
                return RemoteViews(sizeToViewsMap)
            }
        }

        // Legacy API: Portrait and Landscape
        val minWidth = options.getInt("appWidgetMinWidth")
        val maxWidth = options.getInt("appWidgetMaxWidth")
        val minHeight = options.getInt("appWidgetMinHeight")
        val maxHeight = options.getInt("appWidgetMaxHeight")

        // Portrait pairs the narrowest width with the tallest height, and landscape pairs the
        // reverse. With widths 180–320 and heights 110–250, portrait renders 180×250 and landscape
        // 320×110.
        return if (minWidth > 0 && maxWidth > 0 && minHeight > 0 && maxHeight > 0) {
            val portrait = renderRemoteViews(
                widget, context, glanceId, options,
                dpSizeOf(minWidth.toFloat(), maxHeight.toFloat())
            )
            val landscape = renderRemoteViews(
                widget, context, glanceId, options,
                dpSizeOf(maxWidth.toFloat(), minHeight.toFloat())
            )
            RemoteViews(landscape, portrait)
        } else {
            // If any bound is zero or missing, a single unsized render is used.
            renderRemoteViews(widget, context, glanceId, options)
        }
    }

    /**
     * The status is stored before the render so the redraw that follows runs after the message is
     * saved.
     */
    suspend fun showStatus(context: Context, glanceId: WidgetGlanceId?, widget: GlanceWidget, message: String) {
        updateWidgetState(context, glanceId) { state -> state[WidgetKeys.status] = message }
        updateDirectly(context, glanceId, widget)
    }

    @JvmStatic
    fun applyLayoutWidth(views: RemoteViews, viewId: Int, size: WidgetSize) {
        when (size) {
            // Only FixedSize passes its own value, in unit 1. The other kinds pass fixed sentinel
            // values in unit 0.
            MatchParentSize -> views.setViewLayoutWidth(viewId, -1.0f, 0)
            is FixedSize -> views.setViewLayoutWidth(viewId, size.value, 1)
            is ExpandSize -> views.setViewLayoutWidth(viewId, 0.0f, 0)
            is WrapContentSize -> views.setViewLayoutWidth(viewId, -2.0f, 0)
        }
    }

    @JvmStatic
    fun applyLayoutHeight(views: RemoteViews, viewId: Int, size: WidgetSize) {
        when (size) {
            MatchParentSize -> views.setViewLayoutHeight(viewId, -1.0f, 0)
            is FixedSize -> views.setViewLayoutHeight(viewId, size.value, 1)
            is ExpandSize -> views.setViewLayoutHeight(viewId, 0.0f, 0)
            is WrapContentSize -> views.setViewLayoutHeight(viewId, -2.0f, 0)
        }
    }

    @JvmStatic
    fun applyRoundedCorners(views: RemoteViews, viewId: Int, size: WidgetSize) {
        // Below API 31 this goes to Errors.throwIllegalState. On 31 and up only a FixedSize sets an
        // outline radius, and any other size class goes to Errors.reject.
        if (Build.VERSION.SDK_INT >= 31) {
            views.setBoolean(viewId, "setClipToOutline", true)
            if (size is FixedSize) {
                views.setViewOutlinePreferredRadius(viewId, size.value, 1)
            } else {
                Errors.reject(
                    size::class.java.canonicalName,
                    "Rounded corners should not be "
                )
            }
        } else {
            Errors.throwIllegalState("setClipToOutline is only available on SDK 31 and higher")
        }
    }
}
