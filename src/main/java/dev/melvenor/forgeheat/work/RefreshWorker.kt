/*
 * Refreshes widgets in the background. doWork collects the target widget ids, runs
 * refreshWidget for each of them concurrently and merges the per-widget results into one work
 * result. A single RETRY from any widget makes the whole run retry, so widgets that already
 * succeeded are refreshed again on the next attempt.
 */
package dev.melvenor.forgeheat.work

import android.content.Context
import android.util.Log
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import androidx.work.Constraints
import unnamed.WidgetManager
import androidx.work.NetworkType
import kotlinx.coroutines.sync.Semaphore
import unnamed.WorkResult
import unnamed.HeatmapWidget
import unnamed.CommitsWidget
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import unnamed.WidgetRefresher
import kotlinx.coroutines.sync.withPermit

/**
 * Background worker that refreshes the widgets. With a "widget_id" in its
 * input it refreshes only that widget, otherwise every placed widget of both
 * widget kinds.
 */
class RefreshWorker(context: Context, params: WorkerParameters) :
    CoroutineWorker(context, params) {

    companion object {
        /**
         * Built once and shared; doWork never applies it, so it only takes effect where a work
         * request is built with it.
         */
        val constraints: Constraints =
            Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build()
    }

    override suspend fun doWork(): Result {
        val context = applicationContext
        val mgr = WidgetManager(context)
        // 0 is the default when no id is given, so an id of 0 means refresh every placed widget.
        val singleId = inputData.getInt("widget_id", 0)
        val ids = if (singleId != 0) {
            listOf(mgr.getGlanceIdBy(singleId))
        } else {
            // Ids of both widget kinds are joined; with none placed the list is empty and the run
            // succeeds at once.
            mgr.getGlanceIds(HeatmapWidget::class.java) + mgr.getGlanceIds(CommitsWidget::class.java)
        }
        if (ids.isEmpty()) return Result.success()

        Log.d(
            "ForgeHeat",
            "worker start: ${ids.size} widget(s), attempt ${runAttemptCount + 1}"
        )
        // At most three widgets are refreshed at the same time.
        val permits = Semaphore(3)
        // coroutineScope returns only after every child finishes, and results keeps the order of
        // ids.
        val results = coroutineScope {
            ids.map { id -> async { permits.withPermit { WidgetRefresher.refreshWidget(context, id) } } }.awaitAll()
        }
        Log.d("ForgeHeat", "worker done: $results")

        // Retry if any widget asked for it.
        return if (results.any { it == WorkResult.RETRY }) Result.retry() else Result.success()
    }
}
