/*
 * Drives RefreshWorker through a WorkManager whose executors and in-memory database all run
 * synchronously, against a mock server that answers the heatmap path and a commits path. Each test
 * can swap the commits answer. Each test places widgets with placeBoth, runs the worker once with
 * runWorker, then checks the final work state and the set of paths the server saw.
 * startWorkManager must run before the lazy workManager is first read, so that getInstance returns
 * the delegate installed there. stopWorkManager clears that delegate after each test.
 */
package dev.melvenor.forgeheat.work

import androidx.work.Configuration
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.impl.WorkDatabase
import androidx.work.impl.WorkManagerImpl
import androidx.work.impl.utils.SynchronousExecutor
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor
import androidx.work.workDataOf
import dev.melvenor.forgeheat.R
import dev.melvenor.forgeheat.widget.CommitsWidgetReceiver
import dev.melvenor.forgeheat.widget.HeatmapWidgetReceiver
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.SocketPolicy
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import unnamed.WidgetGlanceId
import unnamed.WidgetKeys
import unnamed.WidgetTestBase
import unnamed.forgejo
import unnamed.updateWidgetState
import unnamed.waitUntil

@RunWith(RobolectricTestRunner::class)
class RefreshWorkerTest : WidgetTestBase() {
    /**
     * Lazy, so the first read happens inside a test, after startWorkManager has set the delegate.
     */
    private val workManager by lazy { WorkManager.getInstance(context) }
    /**
     * The dispatcher reads this on each commits request, so a test can reassign it after setup to
     * change only that answer.
     */
    private var commitsAnswer = MockResponse().setBody("[]")

    @Before
    fun startWorkManager() {
        val sync = SynchronousExecutor()
        val config = Configuration.Builder().setExecutor(sync).setTaskExecutor(sync).build()
        val db = WorkDatabase.create(context, sync, config.clock, true) // in memory, usable on the test thread
        // setDelegate makes WorkManager.getInstance return this instance, and the synchronous
        // executor runs enqueued work on the calling thread.
        WorkManagerImpl.setDelegate(WorkManagerImpl(context, config, WorkManagerTaskExecutor(sync), db))
        // The forgejo dispatcher checks the token first, and a null from this block falls back to
        // its 404.
        server.dispatcher = forgejo {
            when (it.requestUrl!!.encodedPath) {
                "/api/v1/users/me/heatmap" -> MockResponse().setBody("[]")
                "/api/v1/repos/me/demo/commits" -> commitsAnswer
                else -> null
            }
        }
    }

    @After
    fun stopWorkManager() = WorkManagerImpl.setDelegate(null)

    /** Places a heatmap and a commits widget (on me/demo) as the host does; returns their ids. */
    private fun placeBoth(): Pair<Int, Int> {
        val heatmap = widgets.createWidget(HeatmapWidgetReceiver::class.java, R.layout.widget_heatmap)
        val commits = widgets.createWidget(CommitsWidgetReceiver::class.java, R.layout.widget_commits)
        // Before any settings the receivers draw "not configured": then both are recorded and drawn.
        val notConfigured = context.getString(R.string.widget_not_configured)
        waitUntil { status(heatmap) == notConfigured && status(commits) == notConfigured }
        // Only the commits widget gets a repo, me/demo, which is the path answered with
        // commitsAnswer.
        runBlocking { updateWidgetState(context, WidgetGlanceId(commits)) { it[WidgetKeys.repo] = "me/demo" } }
        saveSettings()
        return heatmap to commits
    }

    /** Runs RefreshWorker once through WorkManager; the info after that run. */
    private fun runWorker(vararg input: Pair<String, Any?>): WorkInfo {
        val request = OneTimeWorkRequestBuilder<RefreshWorker>().setInputData(workDataOf(*input)).build()
        // result.get() waits only until the request is stored, not until the work ends, hence the
        // wait below.
        workManager.enqueue(request).result.get()
        lateinit var info: WorkInfo
        waitUntil {
            info = workManager.getWorkInfoById(request.id).get()!!
            // A run is over once an attempt has been counted and the state has left RUNNING. A
            // retried run ends as ENQUEUED, so waiting for a finished state would never return.
            info.runAttemptCount > 0 && info.state != WorkInfo.State.RUNNING
        }
        return info
    }

    /**
     * Takes exactly as many requests as the server recorded, so takeRequest never blocks, and the
     * set ignores the order in which the widgets fetched.
     */
    private fun paths() = List(server.requestCount) { server.takeRequest().requestUrl!!.encodedPath }.toSet()

    @Test
    fun oneWidgetAskingForRetryMakesTheRunRetry() {
        placeBoth()
        // Dropping the connection makes the commits fetch fail with a network error, while the
        // heatmap still answers normally.
        commitsAnswer = MockResponse().setSocketPolicy(SocketPolicy.DISCONNECT_AFTER_REQUEST)

        val info = runWorker()

        // ENQUEUED after one attempt means the worker asked for a retry: one widget's retry
        // outweighs the other's success, yet both widgets were fetched.
        assertEquals(WorkInfo.State.ENQUEUED to 1, info.state to info.runAttemptCount)
        assertEquals(setOf("/api/v1/repos/me/demo/commits", "/api/v1/users/me/heatmap"), paths())
    }

    @Test
    fun allWidgetsOkSucceeds() {
        placeBoth()

        assertEquals(WorkInfo.State.SUCCEEDED, runWorker().state)
        assertEquals(setOf("/api/v1/repos/me/demo/commits", "/api/v1/users/me/heatmap"), paths())
    }

    @Test
    fun widgetIdInputRefreshesOnlyThatWidget() {
        val (heatmap, _) = placeBoth()

        // The widget_id input limits the run to the heatmap widget, so the commits path is never
        // requested.
        assertEquals(WorkInfo.State.SUCCEEDED, runWorker("widget_id" to heatmap).state)
        assertEquals(setOf("/api/v1/users/me/heatmap"), paths())
    }

    @Test
    fun noWidgetPlacedSucceedsAtOnce() {
        saveSettings()

        assertEquals(WorkInfo.State.SUCCEEDED, runWorker().state)
        // With settings but no placed widget, the run makes no request at all.
        assertEquals(0, server.requestCount)
    }
}
