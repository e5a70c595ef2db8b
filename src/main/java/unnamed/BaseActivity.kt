/*
 * Screen plumbing: the base activity with a coroutine scope that ends with the activity, the hook
 * run before onCreate, and the content a screen shows (its layout and the code binding its views).
 */
package unnamed

import android.app.Activity
import android.appwidget.AppWidgetManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel

/** The widget a screen was opened for. */
interface ResourceSource {
    /** The app-widget id in the starting intent; 0 (invalid id) when started from the launcher. */
    fun widgetId(): Int
}

/** An activity whose coroutines run on the main thread and are cancelled in onDestroy. */
open class BaseActivity : Activity(), CoroutineScope by MainScope(), ResourceSource {
    override fun widgetId(): Int =
        intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID)

    override fun onDestroy() {
        cancel()
        super.onDestroy()
    }
}

object ActivityInit {
    /** Sets the screens' theme; a theme only takes effect when set before the window is made. */
    @JvmStatic
    fun beforeCreate(activity: Activity) {
        activity.setTheme(android.R.style.Theme_DeviceDefault_Settings)
    }
}

/** What a screen shows: the layout [layoutId], whose views [bind] wires up. */
interface ScreenContent {
    val layoutId: Int
    fun bind(activity: BaseActivity)
}

object ContentSetup {
    @JvmStatic
    fun setContent(activity: BaseActivity, content: ScreenContent) {
        activity.setContentView(content.layoutId)
        content.bind(activity)
    }
}
