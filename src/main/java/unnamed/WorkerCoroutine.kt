/*
 * Runs one of five suspending blocks in a single coroutine class, chosen by kind: read a store and
 * follow its updates, collect a flow into a channel, join a job and then run an action, run an
 * action between optional hooks, or start background work. invoke calls create to make a fresh
 * instance and then runs invokeSuspend on it. step records which suspension point to resume at,
 * and primary and secondary carry values across suspensions, with a different meaning for each
 * kind. Each block sets step before any call that may suspend, so the next invokeSuspend enters
 * the right branch.
 */
package unnamed

import android.content.Context
import android.os.Build
import androidx.work.ForegroundUpdater
import androidx.work.ListenableWorker
import androidx.work.Logger
import kotlin.coroutines.Continuation
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.EmptyCoroutineContext
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.channels.ProducerScope
import kotlinx.coroutines.flow.Flow

/** Coroutine body shared by several suspending blocks; [kind] selects the block that runs. */
class WorkerCoroutine : SuspendLambda, Function2<Any?, Any?, Any?> {
    /** Resume point of the running block. */
    var step: Byte = 0
    /**
     * Fixed per instance and copied by create: 0 store read, 1 flow into channel, 2 join then run,
     * 3 hooked action, 4 background work.
     */
    val kind: Byte
    /**
     * The block's fixed dependency, which create passes to each new instance.
     */
    val bound: Any?
    var primary: Any? = null
    /**
     * For kinds 0 to 2 this first holds the argument given to invoke; after that, primary and
     * secondary keep whatever a block needs after a suspension.
     */
    var secondary: Any? = null

    constructor(
        runner: WorkRunner,
        worker: ListenableWorker,
        notifier: ForegroundUpdater,
        completion: Continuation<Any?>?,
    ) : super(2, completion) {
        kind = 4
        primary = runner
        secondary = worker
        bound = notifier
    }

    constructor(store: StoreImpl, completion: Continuation<Any?>?) : super(2, completion) {
        kind = 0
        bound = store
    }

    constructor(target: LifecycleTarget, action: TargetAction, completion: Continuation<Any?>?) : super(2, completion) {
        kind = 3
        secondary = target
        bound = action
    }

    constructor(context: CoroutineContext, block: Any?, completion: Continuation<Any?>?, kind: Byte) : super(2, completion) {
        this.kind = kind
        primary = context
        bound = block
    }

    /**
     * Kinds 2, 3 and 4 share the last branch; create ignores the value for kinds 3 and 4.
     */
    override fun invoke(p1: Any?, p2: Any?): Any? = when (kind.toInt()) {
        0 -> {
            val collector = p1 as FlowCollector?
            (create(p2 as Continuation<Any?>?, collector) as WorkerCoroutine).invokeSuspend(Unit)
        }

        1 -> {
            val scope = p1 as ProducerScope<Any?>?
            (create(p2 as Continuation<Any?>?, scope) as WorkerCoroutine).invokeSuspend(Unit)
        }

        else -> {
            val scope = p1 as CoroutineScope?
            (create(p2 as Continuation<Any?>?, scope) as WorkerCoroutine).invokeSuspend(Unit)
        }
    }

    /**
     * Copies kind and the bound dependencies into a new instance; for kinds 0 to 2 the invoke
     * argument goes into secondary.
     */
    override fun create(completion: Continuation<Any?>?, value: Any?): Continuation<Any?> = when (kind.toInt()) {
        0 -> WorkerCoroutine(bound as StoreImpl, completion).also { it.secondary = value }
        1 -> WorkerCoroutine(primary as CoroutineContext, bound as Flow<Any?>, completion, 1).also { it.secondary = value }
        2 -> WorkerCoroutine(primary as Job, bound as Function2<*, *, *>, completion, 2).also { it.secondary = value }
        3 -> WorkerCoroutine(secondary as LifecycleTarget, bound as TargetAction, completion)
        else -> WorkerCoroutine(primary as WorkRunner, secondary as ListenableWorker, bound as ForegroundUpdater, completion)
    }

    override fun invokeSuspend(`$result`: Any?): Any? {
        val suspended = COROUTINE_SUSPENDED
        when (kind.toInt()) {
            0 -> {
                val store = bound as StoreImpl
                val collector: FlowCollector
                val state: StoreState?
                when (step.toInt()) {
                    // Step 0 starts the read; step 1 resumes after that read suspended and takes
                    // its result from $result.
                    0, 1 -> {
                        val outcome: Any?
                        if (step.toInt() == 0) {
                            ResultKt.throwOnFailure(`$result`)
                            collector = secondary as FlowCollector
                            // Saved so a resume at step 1 can restore the collector.
                            secondary = collector
                            step = 1
                            // Reads the current state on the store's scope context; step 1 is the
                            // resume point if this suspends.
                            outcome = CoroutineBuilders.withContext(store.scope.context(), StoreReadTask(store, null, 1), this)
                            if (outcome === suspended) return suspended
                        } else {
                            collector = secondary as FlowCollector
                            ResultKt.throwOnFailure(`$result`)
                            outcome = `$result`
                        }
                        state = outcome as StoreState?
                        if (state !is DataState) {
                            if (state is UninitializedState) {
                                Errors.throwIllegalState("This is a bug in DataStore. Please file a bug at: https://issuetracker.google.com/issues/new?component=907884&template=1466542")
                                return null
                            }
                            if (state is ErrorState) throw state.error
                            if (state is ClosedState) return Unit
                            if (state is InvalidState) {
                                Errors.throwIllegalState("This is a bug in DataStore. Please file a bug at: https://issuetracker.google.com/issues/new?component=907884&template=1466542")
                                return null
                            }
                            Errors.noWhenBranch()
                            return null
                        }
                        // Saved before emitting because emit can suspend, and step 2 restores both
                        // from here.
                        secondary = collector
                        primary = state
                        step = 2
                        if (collector.emit(state.value, this) === suspended) return suspended
                    }

                    // Resumed after the first value was emitted; falls through to follow updates.
                    2 -> {
                        state = primary as DataState
                        collector = secondary as FlowCollector
                        ResultKt.throwOnFailure(`$result`)
                    }

                    // Resumed after the update chain finished collecting.
                    3 -> {
                        ResultKt.throwOnFailure(`$result`)
                        return Unit
                    }

                    else -> {
                        Errors.throwIllegalState("call to 'resume' before 'invoke' with coroutine")
                        return null
                    }
                }
                // After the current value, follow the store's in-memory updates.
                val cached = store.memoryCache.flow
                val latest = StoreReadTask(store, null, 0)
                // Each stage wraps the one before it, so collecting the chain reads from the
                // memory cache flow, and FilterTask is given the state that was just emitted.
                val updates = TransformedFlow(latest, cached, 0)
                val filter = FilterTask(2, null, 0)
                val filtered = TransformedFlow(updates, filter, 3)
                val stateTask = FilterTask(state, null, 1)
                val withState = TransformedFlow(filtered, stateTask, 2)
                val mapped = MappedFlow(withState, 0)
                val onDone = CompletionTask(store, null)
                val chain = CollectingFlow(mapped, onDone)
                // Cleared before collecting, since a resume at step 3 only rethrows.
                secondary = null
                primary = null
                step = 3
                // A failing collector rethrows its stored error instead of collecting.
                if (collector is FailingCollector) throw collector.error
                val outcome = chain.collect(collector, this)
                return if (outcome !== suspended) Unit else suspended
            }

            1 -> {
                val source = bound as Flow<Any?>
                val context = primary as CoroutineContext
                if (step.toInt() != 0) {
                    if (step.toInt() != 1 && step.toInt() != 2) {
                        Errors.throwIllegalState("call to 'resume' before 'invoke' with coroutine")
                        return null
                    }
                    ResultKt.throwOnFailure(`$result`)
                    return Unit
                }
                ResultKt.throwOnFailure(`$result`)
                val scope = secondary as ProducerScope<Any?>
                // With the empty context the source is collected straight into the channel;
                // otherwise collection runs inside withContext on that context.
                if (context == EmptyCoroutineContext) {
                    val target = ChannelCollector(scope, 0)
                    // Steps 1 and 2 both only rethrow on resume, since nothing follows the
                    // collection.
                    step = 1
                    if (source.collect(target, this) !== suspended) return Unit
                } else {
                    val task = ContextCollectTask(source, scope, null, 2)
                    step = 2
                    if (CoroutineBuilders.withContext(context, task, this) !== suspended) return Unit
                }
                return suspended
            }

            2 -> {
                val scope: CoroutineScope?
                if (step.toInt() != 0) {
                    if (step.toInt() != 1) {
                        if (step.toInt() == 2) {
                            ResultKt.throwOnFailure(`$result`)
                            return Unit
                        }
                        Errors.throwIllegalState("call to 'resume' before 'invoke' with coroutine")
                        return null
                    }
                    scope = secondary as CoroutineScope?
                    ResultKt.throwOnFailure(`$result`)
                } else {
                    ResultKt.throwOnFailure(`$result`)
                    scope = secondary as CoroutineScope?
                    val job = primary as Job
                    secondary = scope
                    step = 1
                    if (job.join(this) === suspended) return suspended
                }
                @Suppress("UNCHECKED_CAST")
                val action = bound as Function2<Any?, Any?, Any?>
                // Cleared before the action runs; a resume at step 2 only rethrows.
                secondary = null
                step = 2
                if (action.invoke(scope, this) !== suspended) return Unit
                return suspended
            }

            3 -> {
                val target = secondary as LifecycleTarget
                // Steps 0 to 2 rejoin the hooked run below; step 3 resumes after the after hook,
                // and step 4 resumes after the after hook that followed a failure, then rethrows
                // that failure.
                when (step.toInt()) {
                    0, 1, 2 -> {}

                    3 -> {
                        ResultKt.throwOnFailure(`$result`)
                        return Unit
                    }

                    4 -> {
                        val error = primary as Throwable
                        ResultKt.throwOnFailure(`$result`)
                        throw error
                    }

                    else -> {
                        Errors.throwIllegalState("call to 'resume' before 'invoke' with coroutine")
                        return null
                    }
                }
                // Runs the action between the optional hooks; the after hook also runs when the action fails.
                val startStep = step.toInt()
                // Only a fresh start checks $result here; a resume checks it inside the try, so a
                // failed before hook or action still reaches the after hook.
                if (startStep == 0) ResultKt.throwOnFailure(`$result`)
                var failure: Throwable? = null
                try {
                    if (startStep == 0) {
                        val before = target.beforeHook
                        if (before != null) {
                            step = 1
                            if (before.run(this) === suspended) return suspended
                        }
                    } else {
                        ResultKt.throwOnFailure(`$result`)
                    }
                    if (startStep != 2) {
                        val action = bound as TargetAction
                        step = 2
                        if (action.run(target, this) === suspended) return suspended
                    }
                } catch (e: Throwable) {
                    failure = e
                }
                val after = target.afterHook
                if (failure != null) {
                    if (after != null) {
                        // Kept in primary so a resume at step 4 can still rethrow the error after
                        // the hook.
                        primary = failure
                        step = 4
                        if (after.run(this) === suspended) return suspended
                    }
                    throw failure
                }
                // Step 3 marks that only the after hook remains; the block returns Unit once the
                // hook has finished.
                if (after == null) return Unit
                step = 3
                if (after.run(this) === suspended) return suspended
                return Unit
            }

            else -> {
                val worker = secondary as ListenableWorker
                val runner = primary as WorkRunner
                // The runner's spec decides the expedited path and gives the class name for the
                // log.
                val spec = runner.spec
                when (step.toInt()) {
                    0 -> {
                        ResultKt.throwOnFailure(`$result`)
                        val context: Context = runner.context
                        val notifier = bound as ForegroundUpdater
                        val taskRunner = runner.taskRunner
                        step = 1
                        var outcome: Any? = Unit
                        // Expedited work runs its foreground step first on older platforms.
                        if (spec.expedited && Build.VERSION.SDK_INT < 31) {
                            // The foreground step runs with the runner's background executor as
                            // its dispatcher; outcome stays Unit unless that call suspends, in
                            // which case step 1 resumes here and goes on to start the work.
                            val executor = taskRunner.backgroundExecutor
                            val pending = CoroutineBuilders.withContext(
                                executor.asCoroutineDispatcher(),
                                ForegroundTask(worker, spec, notifier, context, null, 7),
                                this,
                            )
                            if (pending === suspended) outcome = pending
                        }
                        if (outcome === suspended) return suspended
                    }

                    // Resumed after the foreground step; continues to start the work.
                    1 -> ResultKt.throwOnFailure(`$result`)

                    2 -> {
                        ResultKt.throwOnFailure(`$result`)
                        // Resumed after waiting on the future; its value is the block's result.
                        return `$result`
                    }

                    else -> {
                        Errors.throwIllegalState("call to 'resume' before 'invoke' with coroutine")
                        return null
                    }
                }
                Logger.get().debug(WorkRunnerSupport.TAG, "Starting work for " + spec.className)
                val future = worker.startWork()
                // Set before awaiting, so a suspended await returns its result through the step 2
                // branch.
                step = 2
                return WorkRunnerSupport.await(future, worker, this)
            }
        }
    }
}
