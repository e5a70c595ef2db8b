/*
 * The other payloads and roles of MultiTypeWrapper: the database opener, ProfileInstaller's
 * diagnostics, the thread factory, the soft-keyboard helpers and the holders some kinds keep.
 */
package unnamed

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.view.View
import android.view.inputmethod.InputMethodManager

/** Opens the database a connection works on. */
interface DatabaseOpenHelper {
    fun openDatabase(): SQLiteDatabase
}

/** An open connection to a store. */
interface StoreConnection

class DatabaseConnection(@Suppress("UNUSED_PARAMETER") database: SQLiteDatabase) : StoreConnection

/** Opens a connection to the store in a file. */
interface StreamOpener {
    fun openStream(fileName: String): StoreConnection
}

/** ProfileInstaller's diagnostics and result callback. */
interface InstallDiagnostics {
    fun logCompressedProfile()

    fun reportResult(code: Int, data: Any?)
}

/** Made once per source; a kind 12 wrapper is built from one. */
interface SourceFactory

enum class SourceDefaults { DEFAULT }

@Suppress("UNUSED_PARAMETER")
class SourceHolder(defaults: SourceDefaults, factory: SourceFactory)

/** Something a kind 24 wrapper refers to weakly. */
interface ReferenceTarget

/** The SDK-specific helper of the plain kinds: kind 17 for API 28 and up, 18 below. */
class ApiCompat(kind: Byte) : MultiTypeWrapper(kind, true)

/** The soft-keyboard controller from API 30 on: the view wrapper that also keeps [view]. */
class SoftInputController(view: View, kind: Byte) : MultiTypeWrapper(view, kind) {
    @JvmField
    var view: View? = null
}

/** Posted to the view in payload: shows the soft keyboard for it. */
class ViewTask(view: View, kind: Byte) : MultiTypeWrapper(view, kind), Runnable {
    override fun run() {
        val view = payload as View
        (view.context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager).showSoftInput(view, 0)
    }
}
