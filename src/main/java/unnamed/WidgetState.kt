/*
 * Widget state: one DataStore-preferences store per widget (and one for the receiver record), the
 * keys the widgets keep there, the edit helpers the decompiled lambdas use, and the result of a
 * widget refresh.
 */
package unnamed

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.MutablePreferences
import androidx.datastore.preferences.core.PreferenceDataStoreFactory
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import java.io.File
import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.startCoroutineUninterceptedOrReturn
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.first

/** An edit of a widget's state, as `updateWidgetState` and DataStore's `edit` take it. */
typealias PreferenceUpdater = suspend (MutablePreferences) -> Unit

/** Outcome of one widget refresh; RETRY asks the worker to run again later. */
enum class WorkResult { OK, RETRY, FAILED }

/** A writable copy of these preferences. */
fun Preferences.toMutable(): MutablePreferences = toMutablePreferences()

/** Runs this edit on [editor] with [completion] as its continuation (continuation-passing form). */
fun PreferenceUpdater.update(editor: MutablePreferences, completion: Continuation<Unit>): Any? =
    startCoroutineUninterceptedOrReturn(editor, completion)

/** What a widget keeps in its state; all are strings. */
object WidgetKeys {
    /** The chosen repository "owner/name"; absent for the account's own data. */
    val repo = stringPreferencesKey("repo")
    /** The heatmap's days, a JSON list of DayCount. */
    val heatmapJson = stringPreferencesKey("heatmap_json")
    /** The commits widget's items, a JSON list of CommitItem. */
    val commitsJson = stringPreferencesKey("commits_json")
    /** The last message for the user (missing settings, failed fetch). */
    val status = stringPreferencesKey("status")
}

/** Name of the state store of the app widget [appWidgetId]. */
fun uniqueWidgetName(appWidgetId: Int): String = "appWidget-$appWidgetId"

/** Where preference stores live: files/datastore/<name>.preferences_pb. */
object PrefsStateDefinition {
    fun file(context: Context, fileKey: String): File =
        File(context.applicationContext.filesDir, "datastore/$fileKey.preferences_pb")
}

/** The open stores, one per file: DataStore allows only one active instance per file. */
object WidgetStateStore {
    private val stores = HashMap<String, DataStore<Preferences>>()
    private val scopes = HashMap<String, CoroutineScope>()

    private fun store(context: Context, definition: PrefsStateDefinition, fileKey: String): DataStore<Preferences> {
        val file = definition.file(context, fileKey)
        synchronized(stores) {
            return stores.getOrPut(file.path) {
                val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())
                scopes[file.path] = scope
                PreferenceDataStoreFactory.create(scope = scope, produceFile = { file })
            }
        }
    }

    /** The current contents of the store [fileKey] (empty when it was never written). */
    suspend fun getValue(context: Context, definition: PrefsStateDefinition, fileKey: String): Preferences =
        store(context, definition, fileKey).data.first()

    suspend fun update(context: Context, definition: PrefsStateDefinition, fileKey: String, edit: PreferenceUpdater) {
        store(context, definition, fileKey).edit(edit)
    }

    /** Closes the store [fileKey] and deletes its file. */
    fun delete(context: Context, definition: PrefsStateDefinition, fileKey: String) {
        val file = definition.file(context, fileKey)
        synchronized(stores) {
            stores.remove(file.path)
            scopes.remove(file.path)
        }?.cancel()
        file.delete()
    }
}

/** Edits the state of the widget [glanceId]. */
suspend fun updateWidgetState(context: Context, glanceId: WidgetGlanceId?, edit: PreferenceUpdater) {
    requireNotNull(glanceId) { "The glance ID is not the one of an App Widget" }
    WidgetStateStore.update(context, PrefsStateDefinition, uniqueWidgetName(glanceId.widgetId), edit)
}
