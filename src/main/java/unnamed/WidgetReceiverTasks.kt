/*
 * What GlanceWidgetReceiver runs for its callbacks: the quick check made on the broadcast thread
 * (tryHandle with WidgetIdsLambda / OptionsChangedLambda), and otherwise the coroutine started by
 * goAsync that keeps the broadcast alive until the work is done (WidgetUpdateBlock,
 * SingleWidgetTask, UpdateWidgetLambda).
 */
package unnamed

import android.content.BroadcastReceiver
import android.content.Context
import android.os.Bundle
import android.util.Log
import java.util.concurrent.CancellationException
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

object WidgetContexts {
    /** Where receivers run their widget work. */
    val defaultContext: CoroutineContext = Dispatchers.Default
}

/** True when [check] finds the callback needs no further work; it runs on the broadcast thread. */
fun tryHandle(context: Context, check: (Context) -> Boolean): Boolean = check(context)

/**
 * Runs [block] in a new coroutine in [coroutineContext] and holds the broadcast open until it
 * ends; a failure is logged. Outside a broadcast (no pending result) it just runs the block.
 */
fun BroadcastReceiver.goAsync(coroutineContext: CoroutineContext, block: suspend (CoroutineScope) -> Unit): Job {
    val pendingResult: BroadcastReceiver.PendingResult? = goAsync()
    return CoroutineScope(coroutineContext).launch {
        try {
            block(this)
        } catch (e: CancellationException) {
            throw e
        } catch (t: Throwable) {
            Log.e("GlanceAppWidget", "BroadcastReceiver execution failed", t)
        } finally {
            pendingResult?.finish()
        }
    }
}

/** Nothing to do for an empty id list (mode 0: deleted widgets, else updated ones). */
class WidgetIdsLambda(
    private val receiver: GlanceWidgetReceiver,
    private val appWidgetIds: IntArray,
    private val mode: Byte
) : (Context) -> Boolean {
    override fun invoke(context: Context): Boolean {
        if (appWidgetIds.isNotEmpty()) return false
        Log.d("GlanceAppWidget", "${receiver.javaClass.simpleName}: no widgets to ${if (mode.toInt() == 0) "delete" else "update"}")
        return true
    }
}

/** Nothing to do for the invalid widget id; kind 1 carries new options, kind 0 an action key. */
class OptionsChangedLambda(
    private val kind: Int,
    private val appWidgetId: Int,
    private val receiver: GlanceWidgetReceiver,
    private val value: Any
) : (Context) -> Boolean {
    override fun invoke(context: Context): Boolean {
        if (!isInvalidWidgetId(WidgetGlanceId(appWidgetId))) return false
        val what = if (kind == 1) "options $value" else "action $value"
        Log.d("GlanceAppWidget", "${receiver.javaClass.simpleName}: $what for the invalid widget id")
        return true
    }
}

/**
 * One widget's callback: kind 0 applies new options ([value] is a Bundle), kind 1 runs an action
 * ([value] is its key). [completion] is the decompiled form's continuation slot, always null.
 */
class SingleWidgetTask(
    private val receiver: GlanceWidgetReceiver,
    private val context: Context,
    private val appWidgetId: Int,
    private val value: Any,
    @Suppress("UNUSED_PARAMETER") completion: Nothing?,
    private val kind: Int
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        if (kind == 0) {
            receiver.applyOptions(scope, context, appWidgetId, value as Bundle)
        } else {
            receiver.runAction(scope, context, appWidgetId, value as String)
        }
    }
}

/** Draws one widget of [receiver] (exact sizes where its size mode asks for them). */
class UpdateWidgetLambda(
    private val receiver: GlanceWidgetReceiver,
    private val context: Context,
    private val appWidgetId: Int,
    @Suppress("UNUSED_PARAMETER") completion: Nothing?
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        WidgetRefresher.updateDirectly(context, WidgetGlanceId(appWidgetId), receiver.glanceAppWidget)
    }
}

/**
 * What a widget is asked to do: kind 1 runs the action key [value], kind 0 applies new options.
 * [completion] is the decompiled form's continuation slot, always null.
 */
class ActionRequest(val value: Any, @Suppress("UNUSED_PARAMETER") completion: Nothing?, val kind: Int)
