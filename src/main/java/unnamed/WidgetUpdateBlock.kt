/*
 * Suspending block that forwards to the GlanceWidgetReceiver. Mode 0 calls updateWidgets and any
 * other mode calls updateAllAsync, each with the same scope, context and widget ids.
 */
package unnamed

import android.content.Context
import kotlinx.coroutines.CoroutineScope

class WidgetUpdateBlock(
    private val updater: GlanceWidgetReceiver,
    private val appContext: Context,
    private val widgetIds: IntArray,
    private val mode: Byte
) : suspend (CoroutineScope) -> Unit {
    override suspend operator fun invoke(contextHolder: CoroutineScope) {
        if (mode.toInt() == 0) {
            updater.updateWidgets(contextHolder, appContext, widgetIds)
            return
        } else {
            updater.updateAllAsync(contextHolder, appContext, widgetIds)
        }
    }
}
