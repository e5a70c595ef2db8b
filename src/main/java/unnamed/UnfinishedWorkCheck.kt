/*
 * Logs a failed check for unfinished work, waits elapsedCount times 30 seconds, capped at
 * MAX_DELAY_MS, and returns true.
 */
package unnamed

import androidx.work.Logger
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.FlowCollector

class UnfinishedWorkCheck {
    suspend operator fun invoke(scope: FlowCollector<*>?, failure: Throwable?, elapsedCount: Long): Boolean {
        Logger.get().error(
            UnfinishedWork.TAG,
            "Cannot check for unfinished work",
            failure
        )
        // For example, elapsedCount 2 gives 60000 ms unless the cap is lower.
        val waitDuration = kotlin.math.min(elapsedCount * 30000L, UnfinishedWork.MAX_DELAY_MS)
        delay(waitDuration)
        return true
    }
}
