/*
 * Checks that WidgetUpdateCoroutine and WorkerCoroutine, built directly with their op or hook
 * arguments, still behave when the inner call really suspends instead of returning at once. Each
 * test makes the inner block yield or await. It then checks the order of recorded steps and that
 * the mutex is released. It also checks that a failure thrown after resuming reaches the caller
 * and that a suspended after hook delays the end of the job.
 */
package unnamed

import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.emptyPreferences
import java.io.IOException
import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.startCoroutineUninterceptedOrReturn
import kotlin.coroutines.intrinsics.suspendCoroutineUninterceptedOrReturn
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.yield
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test

/**
 * Decompiled suspend lambdas whose inner call suspends: WidgetUpdateCoroutine op 6 (run a block under
 * the target's mutex) and op 26 (edit preferences), and WorkerCoroutine kind 3 (an action between hooks).
 */
class CoroutineBridgeTest {
    /**
     * Each test instance gets a fresh mutex; the tests read isLocked inside the block and again
     * after it to see that the lock is held and then released.
     */
    private val target = object : OperationTarget {
        override val mutex = Mutex()
    }

    @Test(timeout = 10_000)
    fun launchedBodyRunsAndCompletes() {
        val steps = mutableListOf<String>()
        val block: OperationBlock = {
            steps += "start"
            yield()
            steps += "resumed, locked=${it.mutex.isLocked}"
        }
        // The coroutine object is passed as the launch block, and join waits for a body that
        // suspended once at yield.
        runBlocking { launch(block = WidgetUpdateCoroutine(target, block, null, 6)).join() }
        assertEquals(listOf("start", "resumed, locked=true"), steps)
        assertEquals(false, target.mutex.isLocked)
    }

    @Test
    fun failureAfterSuspensionReachesCaller() {
        val block: OperationBlock = {
            yield()
            throw IOException("server went away")
        }
        val e = assertThrows(IOException::class.java) {
            // The child's failure cancels runBlocking's scope and is rethrown from runBlocking, so
            // assertThrows sees the IOException itself.
            runBlocking { launch(block = WidgetUpdateCoroutine(target, block, null, 6)) }
        }
        assertEquals("server went away", e.message)
        // The lock is released even though the block threw after resuming.
        assertEquals(false, target.mutex.isLocked)
    }

    @Test(timeout = 10_000)
    fun preferenceEditFinishesBeforeItsResult() = runBlocking {
        val updater: PreferenceUpdater = {
            yield()
            it[WidgetKeys.repo] = "alice/forgeheat"
        }
        val edit = WidgetUpdateCoroutine(updater, null, 26)
        // invoke gets this continuation directly. If the updater suspends, invoke returns the
        // suspension marker and the result comes later through the continuation, so edited is the
        // finished preferences.
        val edited = suspendCoroutineUninterceptedOrReturn<Any?> { edit.invoke(emptyPreferences(), it) }
        assertEquals("alice/forgeheat", (edited as Preferences)[WidgetKeys.repo])
    }

    private val steps = mutableListOf<String>()
    /**
     * Stays incomplete until a test completes it, which keeps the after hook suspended in between.
     */
    private val hookGate = CompletableDeferred<Unit>()

    /** A target whose after hook waits for [hookGate]; its action fails when [fail] is set. */
    private fun hookedAction(fail: Boolean): WorkerCoroutine {
        val after = object : TargetHook {
            override fun run(completion: Continuation<Any?>): Any? =
                suspend {
                    hookGate.await()
                    steps += "after"
                }.startCoroutineUninterceptedOrReturn(completion)
        }
        val target = object : LifecycleTarget {
            override val beforeHook: TargetHook? = null
            override val afterHook: TargetHook? = after
        }
        val action = object : TargetAction {
            // Returns Unit at once without suspending; with fail set, it throws after recording
            // its step.
            override fun run(target: LifecycleTarget, completion: Continuation<Any?>): Any? {
                steps += "action"
                if (fail) throw IOException("action failed")
                return Unit
            }
        }
        return WorkerCoroutine(target, action, null)
    }

    @Test(timeout = 10_000)
    fun hookedActionEndsAfterItsSuspendedAfterHook() {
        runBlocking {
            val job = launch(block = hookedAction(fail = false))
            // One yield lets the job run the action and suspend in the after hook, so it is still
            // active here.
            yield()
            steps += "active=${job.isActive}"
            hookGate.complete(Unit)
            job.join()
        }
        // after follows the active check, so the job did not end before its hook resumed.
        assertEquals(listOf("action", "active=true", "after"), steps)
    }

    @Test(timeout = 10_000)
    fun failedActionRethrowsAfterItsSuspendedAfterHook() {
        val e = assertThrows(IOException::class.java) {
            runBlocking {
                val job = launch(block = hookedAction(fail = true))
                yield()
                steps += "active=${job.isActive}"
                // There is no join: runBlocking waits for its child anyway, and rethrows the
                // child's failure only after the hook has run.
                hookGate.complete(Unit)
            }
        }
        assertEquals("action failed", e.message)
        // The after hook runs and finishes even when the action throws, before the failure
        // surfaces.
        assertEquals(listOf("action", "active=true", "after"), steps)
    }
}
