/*
 * Scheduling of the background refresh. refreshWorkRequest builds the periodic RefreshWorker
 * request for one widget id (0: every placed widget) and enqueue keeps one such request per widget
 * id. setRefreshEnabled switches the app's widget receivers on or off; the widget host lists and
 * updates only enabled ones.
 */
package unnamed

import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.Operation
import androidx.work.PeriodicWorkRequest
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.workDataOf
import dev.melvenor.forgeheat.work.RefreshWorker
import java.util.concurrent.TimeUnit

/** Every 30 minutes while a network is connected, with [widgetId] as the worker's "widget_id". */
fun refreshWorkRequest(widgetId: Int): PeriodicWorkRequest =
    PeriodicWorkRequestBuilder<RefreshWorker>(30, TimeUnit.MINUTES)
        .setInputData(workDataOf("widget_id" to widgetId))
        .setConstraints(RefreshWorker.constraints)
        .build()

/** Enqueues [request] as the unique periodic work "refresh-<widget_id>" under [policy]. */
fun WorkManager.enqueue(policy: ExistingPeriodicWorkPolicy, request: PeriodicWorkRequest): Operation =
    enqueueUniquePeriodicWork("refresh-" + request.workSpec.input.getInt("widget_id", 0), policy, request)

/** Sets the enabled state of every receiver of the app that takes widget updates. */
fun setRefreshEnabled(context: Context, enabled: Boolean) {
    val pm = context.packageManager
    val updates = Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setPackage(context.packageName)
    val state = if (enabled) PackageManager.COMPONENT_ENABLED_STATE_ENABLED
    else PackageManager.COMPONENT_ENABLED_STATE_DISABLED
    for (receiver in pm.queryBroadcastReceivers(updates, PackageManager.MATCH_DISABLED_COMPONENTS)) {
        pm.setComponentEnabledSetting(
            ComponentName(context, receiver.activityInfo.name), state, PackageManager.DONT_KILL_APP
        )
    }
}
