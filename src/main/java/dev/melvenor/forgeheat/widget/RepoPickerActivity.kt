/*
 * The widgets' configure activity: lists the account's repositories, with a first entry for none
 * (the user's own activity for a heatmap, every repository for the commits widget). Picking one
 * stores it in the widget's state and clears the widget's stale data and status (op 27), refreshes
 * the widget (op 28), and returns RESULT_OK with the widget id. Without saved settings it shows the
 * not-configured text.
 */
package dev.melvenor.forgeheat.widget

import android.appwidget.AppWidgetManager
import android.content.Intent
import android.os.Bundle
import android.widget.ArrayAdapter
import android.widget.ListView
import android.widget.TextView
import dev.melvenor.forgeheat.R
import kotlin.coroutines.intrinsics.suspendCoroutineUninterceptedOrReturn
import kotlinx.coroutines.launch
import unnamed.BaseActivity
import unnamed.ForgeClient
import unnamed.HeatmapWidget
import unnamed.SettingsStore
import unnamed.WidgetGlanceId
import unnamed.WidgetManager
import unnamed.WidgetUpdateCoroutine
import unnamed.errorMessage
import unnamed.launch
import unnamed.updateWidgetState

class RepoPickerActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Backing out leaves the widget unconfigured.
        setResult(RESULT_CANCELED)
        setContentView(R.layout.activity_repo_picker)
        val message = findViewById<TextView>(R.id.picker_message)!!
        val settings = SettingsStore(this).load()
        if (settings == null) {
            message.setText(R.string.widget_not_configured)
            return
        }
        val glanceId = WidgetGlanceId(widgetId())
        launch {
            val isHeatmap = WidgetManager(this@RepoPickerActivity)
                .getGlanceIds(HeatmapWidget::class.java).contains(glanceId)
            val repos = try {
                ForgeClient(settings.baseUrl, settings.token).listRepos(settings.account, 50)
            } catch (e: Exception) {
                message.text = getString(R.string.status_error, resources.errorMessage(e))
                return@launch
            }
            val choices = listOf(null) + repos.map { it.fullName }
            val none = getString(if (isHeatmap) R.string.picker_own_activity else R.string.picker_all_repos)
            val list = findViewById<ListView>(R.id.repo_list)!!
            list.adapter = ArrayAdapter(this@RepoPickerActivity, android.R.layout.simple_list_item_1, choices.map { it ?: none })
            list.setOnItemClickListener { _, _, position, _ -> pick(glanceId, choices[position], isHeatmap) }
        }
    }

    private fun pick(glanceId: WidgetGlanceId, repo: String?, isHeatmap: Boolean) = launch {
        val edit = WidgetUpdateCoroutine(repo, isHeatmap, null)
        updateWidgetState(this@RepoPickerActivity, glanceId) { state ->
            suspendCoroutineUninterceptedOrReturn<Any?> { edit.invoke(state, it) }
        }
        launch(block = WidgetUpdateCoroutine(this@RepoPickerActivity, glanceId, null, 28.toByte())).join()
        setResult(RESULT_OK, Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, glanceId.widgetId))
        finish()
    }
}
