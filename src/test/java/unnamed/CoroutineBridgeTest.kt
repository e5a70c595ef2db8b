package unnamed

import java.io.IOException
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.yield
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test

/** A WidgetUpdateCoroutine (op 6: run a block under the target's mutex) started through the launch bridge. */
class CoroutineBridgeTest {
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
            runBlocking { launch(block = WidgetUpdateCoroutine(target, block, null, 6)) }
        }
        assertEquals("server went away", e.message)
        assertEquals(false, target.mutex.isLocked)
    }
}
