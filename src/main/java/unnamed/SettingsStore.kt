/*
 * The app settings (server base URL, access token, the token's login and user id) kept in
 * SharedPreferences, and the state holders the settings screen binds to its views.
 */
package unnamed

import android.content.Context
import android.util.Log

/** Saved settings; [username] is the login and [account] the user id the token belongs to. */
class Settings(val baseUrl: String, val token: String, val username: String, val account: Long)

/** Checked settings to save, from the screen opened for [widgetId] (0 from the launcher). */
class SaveRequest(
    val baseUrl: String,
    val token: String,
    val username: String,
    val account: Long,
    val widgetId: Int
)

class SettingsStore(context: Context) {
    private val prefs = context.getSharedPreferences("settings", Context.MODE_PRIVATE)

    /** The saved settings, or null before the first save. */
    fun load(): Settings? {
        val baseUrl = prefs.getString(BASE_URL, null) ?: return null
        return Settings(
            baseUrl,
            prefs.getString(TOKEN, "")!!,
            prefs.getString(USERNAME, "")!!,
            prefs.getLong(ACCOUNT, 0L)
        )
    }

    fun save(request: SaveRequest) {
        prefs.edit()
            .putString(BASE_URL, request.baseUrl)
            .putString(TOKEN, request.token)
            .putString(USERNAME, request.username)
            .putLong(ACCOUNT, request.account)
            .apply()
        Log.i("ForgeHeat", "settings saved for ${request.username} (widget ${request.widgetId})")
    }

    private companion object {
        const val BASE_URL = "base_url"
        const val TOKEN = "token"
        const val USERNAME = "username"
        const val ACCOUNT = "account"
    }
}

/** A value read from and written to wherever [read] and [write] point, e.g. a view. */
class MutableStateHolder<T>(private val read: () -> T, private val write: (T) -> Unit) {
    var value: T
        get() = read()
        set(value) = write(value)
}
