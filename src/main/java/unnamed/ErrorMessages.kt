/*
 * The user-facing text for a failed server call, from string resources. WidgetRefresher calls it
 * describeError, SaveUserJob resources.errorMessage; both are this one function.
 */
package unnamed

import android.content.res.Resources
import dev.melvenor.forgeheat.R
import java.io.IOException
import kotlinx.serialization.SerializationException

fun describeError(resources: Resources, e: Throwable): String = when (e) {
    is ForgeHttpException -> when (e.code) {
        401 -> resources.getString(R.string.error_unauthorized)
        404 -> resources.getString(R.string.error_not_found)
        else -> resources.getString(R.string.error_http, e.code)
    }
    is IOException -> resources.getString(R.string.error_network, e.message ?: e.javaClass.simpleName)
    is SerializationException -> resources.getString(R.string.error_bad_answer)
    else -> e.message ?: e.javaClass.simpleName
}

/** Same as [describeError]. */
fun Resources.errorMessage(e: Throwable): String = describeError(this, e)
