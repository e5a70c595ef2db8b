package dev.melvenor.forgeheat

import android.app.Activity
import android.os.Looper
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.work.WorkManager
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import unnamed.SettingsStore

/** Runs [check] on the main looper until it holds, while the client works on its own threads. */
private fun waitUntil(check: () -> Boolean) {
    val end = System.currentTimeMillis() + 10_000
    while (!check()) {
        assertTrue("timed out", System.currentTimeMillis() < end)
        Thread.sleep(10)
        shadowOf(Looper.getMainLooper()).idle()
    }
}

/** A Forgejo stand-in that knows the token "good" of user alice (id 7), plus [more] answers. */
private fun forgejo(more: (RecordedRequest) -> MockResponse? = { null }) = MockWebServer().apply {
    dispatcher = object : Dispatcher() {
        override fun dispatch(request: RecordedRequest): MockResponse = when {
            request.getHeader("Authorization") != "token good" -> MockResponse().setResponseCode(401)
            request.path == "/api/v1/user" -> MockResponse().setBody("""{"id":7,"login":"alice"}""")
            else -> more(request) ?: MockResponse().setResponseCode(404)
        }
    }
}

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    private val server = forgejo()

    @After
    fun stop() = server.shutdown()

    private fun save(url: String, token: String): String {
        val activity: Activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        activity.findViewById<EditText>(R.id.base_url)!!.setText(url)
        activity.findViewById<EditText>(R.id.token)!!.setText(token)
        val button = activity.findViewById<Button>(R.id.save)!!
        button.performClick()
        assertFalse(button.isEnabled)
        waitUntil { button.isEnabled }
        return activity.findViewById<TextView>(R.id.status)!!.text.toString()
    }

    @Test
    fun savesCheckedSettingsAndSchedulesRefresh() {
        val url = server.url("/").toString()
        assertEquals(app.getString(R.string.status_saved, "alice"), save(url, "good"))
        val settings = SettingsStore(app).load()!!
        assertEquals(listOf(url, "good", "alice", 7L), listOf(settings.baseUrl, settings.token, settings.username, settings.account))
        assertEquals(1, WorkManager.getInstance(app).getWorkInfosForUniqueWork("refresh-0").get().size)
    }

    @Test
    fun unknownTokenShowsErrorAndStoresNothing() {
        val status = save(server.url("/").toString(), "bad")
        assertEquals(app.getString(R.string.status_error, app.getString(R.string.error_unauthorized)), status)
        assertNull(SettingsStore(app).load())
    }

    @Test
    fun emptyUrlShowsError() {
        assertTrue(save("", "good").startsWith(app.getString(R.string.status_error, "")))
        assertEquals(0, server.requestCount)
        assertNull(SettingsStore(app).load())
    }
}
