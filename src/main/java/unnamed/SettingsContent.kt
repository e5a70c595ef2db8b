/*
 * The settings screen: base URL and token fields, a Save button and a status line. Save runs
 * SaveUserJob in the activity's scope with the button disabled until the job clears savingOutput.
 */
package unnamed

import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import dev.melvenor.forgeheat.R
import kotlinx.coroutines.launch

object SettingsContent : ScreenContent {
    override val layoutId = R.layout.activity_main

    override fun bind(activity: BaseActivity) {
        val baseUrl = activity.findViewById<EditText>(R.id.base_url)!!
        val token = activity.findViewById<EditText>(R.id.token)!!
        val save = activity.findViewById<Button>(R.id.save)!!
        val status = activity.findViewById<TextView>(R.id.status)!!
        val store = SettingsStore(activity)
        store.load()?.let {
            baseUrl.setText(it.baseUrl)
            token.setText(it.token)
        }
        val saving = MutableStateHolder({ !save.isEnabled }, { save.isEnabled = !it })
        val job = SaveUserJob(
            store,
            MutableStateHolder({ baseUrl.text.toString() }, { baseUrl.setText(it) }),
            MutableStateHolder({ token.text.toString() }, { token.setText(it) }),
            activity,
            activity.applicationContext,
            activity.resources,
            MutableStateHolder({ status.text.toString() }, { status.text = it }),
            saving
        )
        save.setOnClickListener {
            saving.value = true
            activity.launch { job() }
        }
    }
}
