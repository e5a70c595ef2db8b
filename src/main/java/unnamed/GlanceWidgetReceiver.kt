package unnamed

import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.util.Log
import java.util.concurrent.CancellationException
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.launch

/**
 * App widget provider that hands updates, option changes, deletions and triggered actions
 * to [glanceAppWidget].
 */
abstract class GlanceWidgetReceiver : AppWidgetProvider() {

    /**
     * Instance of GlanceWidget linked to this [GlanceWidgetReceiver]
     */
    abstract val glanceAppWidget : GlanceWidget

    /**
     * Coroutine context in which the receiver's asynchronous work runs.
     */
    @JvmField
    val scope : CoroutineContext = WidgetContexts.defaultContext

    /**
     * Calls [GlanceWidget.update] for each of the given App Widgets, one after another.
     *
     * @param context Context
     * @param appWidgetIds Ids of the App Widgets.
     */
    suspend fun updateWidgets(coroutineScope: CoroutineScope, context: Context, appWidgetIds: IntArray) {
        coroutineScope.launchUpdate(context)
        appWidgetIds.forEach { appWidgetId -> glanceAppWidget.update(context, appWidgetId) }
    }

    /**
     * Runs the action identified by [actionKey] for the given App Widget.
     *
     * @param context Context
     * @param appWidgetId App Widget Id the action belongs to.
     * @param actionKey Key of the action.
     */
    suspend fun runAction(
            coroutineScope: CoroutineScope,
            context: Context,
            appWidgetId: Int,
            actionKey: String
    ) {
        coroutineScope.launchUpdate(context)
        val widget = glanceAppWidget
        widget.runAction(
                context,
                WidgetGlanceId(appWidgetId),
                null,
                ActionRequest(actionKey, null, 1)
        )
    }

    /**
     * Apply new options to a previously created App Widget.
     *
     * @param context Context
     * @param appWidgetId App Widget Id that needs to be updated.
     * @param newOptions New options of the App Widget.
     */
    suspend fun applyOptions(
            coroutineScope: CoroutineScope,
            context: Context,
            appWidgetId: Int,
            newOptions: Bundle,
    ) {
        coroutineScope.launchUpdate(context)
        val widget = glanceAppWidget
        val hasResizedModes = widget.sizeMode is ResponsiveMode ||
                (Build.VERSION.SDK_INT > Build.VERSION_CODES.S &&
                        widget.sizeMode is ExactMode)
        // Nothing to apply for responsive sizes, or for exact sizes above API 31.
        if (hasResizedModes) {
            return
        }
        val glanceId = WidgetGlanceId(appWidgetId)
        widget.runAction(
                context,
                glanceId,
                newOptions,
                ActionRequest(newOptions, null, 0)
        )
    }

    /**
     * Updates the given App Widgets concurrently and waits until all of them are done.
     *
     * @param context Context
     * @param appWidgetIds Ids of the App Widgets.
     */
    suspend fun updateAllAsync(
            coroutineScope: CoroutineScope,
            context: Context,
            appWidgetIds: IntArray
    ) {
        coroutineScope.launchUpdate(context)
        val jobs = appWidgetIds.map {
            coroutineScope.async(block = UpdateWidgetLambda(this, context, it, null))
        }
        jobs.awaitAll()
    }

    /**
     * Launches [WidgetUpdateCoroutine] in this scope.
     */
    fun CoroutineScope.launchUpdate(context: Context) {
        launch(block = WidgetUpdateCoroutine(context, this@GlanceWidgetReceiver, null, 19))
    }

    final override fun onAppWidgetOptionsChanged(
            context: Context,
            appWidgetManager: AppWidgetManager,
            appWidgetId: Int,
            newOptions: Bundle
    ) {
        if (!tryHandle(context, OptionsChangedLambda(1, appWidgetId, this, newOptions))) {
            goAsync(scope, SingleWidgetTask(this, context, appWidgetId, newOptions, null, 0))
        }
    }

    final override fun onDeleted(context: Context, appWidgetIds: IntArray) {
        if (!tryHandle(context, WidgetIdsLambda(this, appWidgetIds, 0))) {
            goAsync(scope, WidgetUpdateBlock(this, context, appWidgetIds, 0))
        }
    }

    final override fun onReceive(context: Context, intent: Intent) {
        try {
            when (intent.action) {
                Intent.ACTION_LOCALE_CHANGED,
                "androidx.glance.appwidget.action.DEBUG_UPDATE" -> {
                    val mgr = AppWidgetManager.getInstance(context)
                    val cn = ComponentName(context.packageName, javaClass.canonicalName ?: throw IllegalStateException("no canonical name"))
                    val ids = if (intent.hasExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS)) {
                        intent.getIntArrayExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS)!!
                    } else {
                        mgr.getAppWidgetIds(cn)
                    }
                    onUpdate(context, mgr, ids)
                }

                "ACTION_TRIGGER_LAMBDA" -> {
                    val actionKey = intent.getStringExtra("EXTRA_ACTION_KEY") ?: error("Intent is missing ActionKey extra")
                    val appWidgetId = intent.getIntExtra("EXTRA_APPWIDGET_ID", -1)
                    if (appWidgetId == -1) {
                        error("Intent is missing AppWidgetId extra")
                    }
                    if (!tryHandle(context, OptionsChangedLambda(0, appWidgetId, this, actionKey))) {
                        goAsync(scope, SingleWidgetTask(this, context, appWidgetId, actionKey, null, 1))
                    }
                }
                else -> super.onReceive(context, intent)
            }
        } catch (cancelled: CancellationException) {
            // Don't fail if the coroutine is cancelled.
        } catch (throwable: Throwable) {
            Log.e("GlanceAppWidget", "Error in Glance App Widget", throwable)
        }
    }

    override fun onUpdate(
            context: Context,
            appWidgetManager: AppWidgetManager,
            appWidgetIds: IntArray
    ) {
        if (!tryHandle(context, WidgetIdsLambda(this, appWidgetIds, 1))) {
            goAsync(scope, WidgetUpdateBlock(this, context, appWidgetIds, 1))
        }
    }
}
