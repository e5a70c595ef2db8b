/*
 * Checks the entered credentials by fetching the current user, then saves them with that user's
 * login and id for this widget. After that it schedules a refresh and reports the outcome through
 * statusOutput. Any exception from the fetch or the save ends in onFailure with an error message.
 * savingOutput is cleared on both paths.
 */
package unnamed

import android.content.Context
import android.content.res.Resources
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.WorkManager
import dev.melvenor.forgeheat.R

internal class SaveUserJob(
    private val settingsStore: SettingsStore,
    private val baseUrlSource: MutableStateHolder<String>,
    private val tokenSource: MutableStateHolder<String>,
    private val stateSource: ResourceSource,
    private val appContext: Context,
    private val appResources: Resources,
    private val statusOutput: MutableStateHolder<String>,
    private val savingOutput: MutableStateHolder<Boolean>,
) {
    suspend operator fun invoke() {
        val result = runCatching {
            // baseUrlSource and tokenSource are read once, so the values saved are the ones checked.
            val baseUrl = baseUrlSource.value
            val token = tokenSource.value
            val user = ForgeClient(baseUrl, token).getCurrentUser()
            settingsStore.save(
                SaveRequest(
                    baseUrl,
                    token,
                    user.login,
                    user.id,
                    stateSource.widgetId()
                )
            )
            user
        }.onSuccess { user ->
            WorkManager.getInstance(appContext).enqueue(
                ExistingPeriodicWorkPolicy.UPDATE,
                refreshWorkRequest(stateSource.widgetId())
            )
            setRefreshEnabled(appContext, true)
            statusOutput.value = appResources.getString(R.string.status_saved, user.login)
        }
        result.onFailure {
            statusOutput.value =
                appResources.getString(R.string.status_error, appResources.errorMessage(it))
        }
        savingOutput.value = false
    }
}
