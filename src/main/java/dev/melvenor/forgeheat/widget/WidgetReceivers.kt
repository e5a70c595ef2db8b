/*
 * The app-widget receivers of the two widgets, declared in the manifest with their provider XML.
 */
package dev.melvenor.forgeheat.widget

import unnamed.CommitsWidget
import unnamed.GlanceWidget
import unnamed.GlanceWidgetReceiver
import unnamed.HeatmapWidget

class HeatmapWidgetReceiver : GlanceWidgetReceiver() {
    override val glanceAppWidget: GlanceWidget = HeatmapWidget()
}

class CommitsWidgetReceiver : GlanceWidgetReceiver() {
    override val glanceAppWidget: GlanceWidget = CommitsWidget()
}
