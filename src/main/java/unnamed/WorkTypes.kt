/*
 * WorkManager's worker run ([WorkerCoroutine] kind 4) under the names the decompiled code uses:
 * the runner, the expedited foreground step and the await on the worker's future; also the hooked
 * action of kind 3 and the unfinished-work check's constants.
 */
package unnamed

import android.content.Context
import androidx.work.ForegroundInfo
import androidx.work.ForegroundUpdater
import androidx.work.ListenableWorker
import androidx.work.Logger
import androidx.work.impl.awaitWithin
import androidx.work.impl.model.WorkSpec
import androidx.work.impl.utils.taskexecutor.TaskExecutor
import com.google.common.util.concurrent.ListenableFuture
import kotlin.coroutines.Continuation
import java.util.concurrent.Executor
import java.util.concurrent.TimeUnit

/** Runs one worker for its work spec. */
interface WorkRunner {
    val spec: WorkSpec
    val context: Context
    val taskRunner: TaskExecutor
}

val WorkSpec.className: String
    get() = workerClassName

/** The executor WorkManager runs its background tasks on, one at a time. */
val TaskExecutor.backgroundExecutor: Executor
    get() = serialTaskExecutor

object ForegroundWork {
    @JvmField
    val TAG = Logger.tagWithPrefix("WorkForegroundRunnable")
}

object WorkRunnerSupport {
    @JvmField
    val TAG = Logger.tagWithPrefix("WorkerWrapper")

    /** Waits for [future]; a cancelled wait cancels it and stops the [worker]. */
    @JvmStatic
    fun <T> await(future: ListenableFuture<T>, worker: ListenableWorker, completion: Continuation<Any?>): Any? =
        callWith(completion) { future.awaitWithin(worker) }
}

/** Expedited work on older platforms: shows the worker's foreground notification before it starts. */
class ForegroundTask(
    private val worker: ListenableWorker,
    private val spec: WorkSpec,
    private val notifier: ForegroundUpdater,
    private val appContext: Context,
    completion: Continuation<Any?>?,
    private val kind: Int,
) : SuspendTask(2, completion) {
    override fun create(completion: Continuation<Any?>?, value: Any?) =
        ForegroundTask(worker, spec, notifier, appContext, completion, kind)

    override suspend fun body(): Any? {
        val info: ForegroundInfo = worker.foregroundInfoAsync.awaitWithin(worker)
            ?: error("Worker was marked important (" + spec.workerClassName + ") but did not provide ForegroundInfo")
        Logger.get().debug(ForegroundWork.TAG, "Updating notification for " + spec.workerClassName)
        return notifier.setForegroundAsync(appContext, worker.id, info).awaitWithin(worker)
    }
}

/** A hook run around a [TargetAction]; returns its result or the suspended marker. */
interface TargetHook {
    fun run(completion: Continuation<Any?>): Any?
}

interface LifecycleTarget {
    val beforeHook: TargetHook?
    val afterHook: TargetHook?
}

interface TargetAction {
    fun run(target: LifecycleTarget, completion: Continuation<Any?>): Any?
}

/** Logs [failure] with the message when there is one. */
fun Logger.error(tag: String, message: String, failure: Throwable?) =
    if (failure != null) error(tag, message, failure) else error(tag, message)

object UnfinishedWork {
    @JvmField
    val TAG = Logger.tagWithPrefix("UnfinishedWorkListener")

    /** The longest wait between checks for unfinished work: one hour. */
    @JvmField
    val MAX_DELAY_MS = TimeUnit.HOURS.toMillis(1)
}
