/*
 * Runs the whole app once under Robolectric against a local Python script serving sample forge
 * data, and prints what a user would see. start() finds a free port, launches the script and reads
 * the first user's token from the same data file. run() then saves the settings, places a heatmap
 * and a commits widget, and picks a repository for the commits widget. It then runs RefreshWorker
 * once and prints both widgets. Each step waits for the previous one, so the worker runs with the
 * settings and the repository choice already stored.
 */
package dev.melvenor.forgeheat

import android.appwidget.AppWidgetManager
import android.content.Intent
import android.graphics.drawable.BitmapDrawable
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.ListView
import android.widget.TextView
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import dev.melvenor.forgeheat.widget.CommitsWidgetReceiver
import dev.melvenor.forgeheat.widget.HeatmapWidgetReceiver
import dev.melvenor.forgeheat.widget.RepoPickerActivity
import dev.melvenor.forgeheat.work.RefreshWorker
import java.io.File
import java.net.InetAddress
import java.net.ServerSocket
import java.time.DayOfWeek
import java.time.LocalDate
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import unnamed.WidgetManager
import unnamed.HeatmapWidget
import unnamed.CommitsWidget
import unnamed.waitUntil

/**
 * Starts the app in its host (Robolectric) against the Forgejo stand-in in stubs/ and prints what
 * the screen and the widgets show. Not part of the normal test run; README:
 * `mvn -q test -Dtest=StartExample -Dsurefire.failIfNoSpecifiedTests=false`.
 */
@RunWith(RobolectricTestRunner::class)
class StartExample {
    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun start() {
        // Port 0 lets the system pick a free loopback port; `use` closes the socket at once, so
        // the script can bind that port itself.
        val port = ServerSocket(0, 1, InetAddress.getByName("127.0.0.1")).use { it.localPort }
        val data = "stubs/forgejo_sample.json"
        // Stderr is discarded, while stdout stays open and is read below.
        val stub = ProcessBuilder("python3", "stubs/forgejo_stub.py", data, port.toString())
            .redirectError(ProcessBuilder.Redirect.DISCARD).start()
        try {
            // readLine blocks until the script prints its first line, so no request is made before
            // then.
            println(stub.inputStream.bufferedReader().readLine()) // the stand-in is listening
            // The token of the first entry in the data file's "users" list, so the settings check
            // logs in as that user.
            val token = Json.parseToJsonElement(File(data).readText())
                .jsonObject["users"]!!.jsonArray[0].jsonObject["token"]!!.jsonPrimitive.content
            run(port, token)
        } finally {
            // Runs on failure too, so the script never outlives the test.
            stub.destroy()
        }
    }

    private fun run(port: Int, token: String) {
        // The settings screen: type the URL and the token, press Save.
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        main.findViewById<EditText>(R.id.base_url)!!.setText("http://127.0.0.1:$port/")
        main.findViewById<EditText>(R.id.token)!!.setText(token)
        val save = main.findViewById<Button>(R.id.save)!!
        save.performClick()
        waitUntil { save.isEnabled }
        println("Status: " + main.findViewById<TextView>(R.id.status)!!.text)

        // The home screen places one widget of each kind.
        val host = shadowOf(AppWidgetManager.getInstance(app))
        val heatmap = host.createWidget(HeatmapWidgetReceiver::class.java, R.layout.widget_heatmap)
        val commits = host.createWidget(CommitsWidgetReceiver::class.java, R.layout.widget_commits)
        val widgets = WidgetManager(app)
        // Waits until both widgets are registered: one of each kind, two in all.
        waitUntil { runBlocking { widgets.getGlanceIds(HeatmapWidget::class.java).size + widgets.getGlanceIds(CommitsWidget::class.java).size } == 2 }

        // The commits widget's configure screen: pick the first repository listed.
        val picker = Robolectric.buildActivity(
            RepoPickerActivity::class.java,
            Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, commits)
        ).setup().get()
        val list = picker.findViewById<ListView>(R.id.repo_list)!!
        // More than one row is needed, because row 0 is not a repository; row 1 is the first
        // repository listed.
        waitUntil { (list.adapter?.count ?: 0) > 1 }
        println("Picked for the commits widget: " + list.adapter.getItem(1))
        list.performItemClick(null, 1, 1)
        waitUntil { picker.isFinishing }

        // WorkManager runs the background refresh.
        val work = WorkManager.getInstance(app)
        // A one-time request with no input data, so it carries no widget_id and is enqueued
        // without a unique name.
        val request = OneTimeWorkRequest.from(RefreshWorker::class.java)
        work.enqueue(request)
        // isFinished is true for succeeded, failed and cancelled alike; the state printed next
        // tells which.
        waitUntil { work.getWorkInfoById(request.id).get()!!.state.isFinished }
        println("RefreshWorker: " + work.getWorkInfoById(request.id).get()!!.state)

        println("Heatmap widget:")
        printHeatmap(host.getViewFor(heatmap))
        println("Commits widget:")
        texts(host.getViewFor(commits)).forEach { println("  $it") }
    }

    /** The widget's picture as weeks (columns) x Monday..Sunday (rows), and the days it marks. */
    private fun printHeatmap(view: View) {
        val image = view.findViewById<ImageView>(R.id.widget_content)!!
        println("  " + image.contentDescription)
        val bitmap = (image.drawable as BitmapDrawable).bitmap
        val pitch = 12 // a 10 px cell and a 2 px gap
        // The last column has no trailing gap, so 2 is added before dividing: a width of 634 px
        // (53 cells and 52 gaps) gives 636 / 12 = 53 weeks.
        val weeks = (bitmap.width + 2) / pitch
        // Samples each cell's top-left pixel at x = week * 12 and y = day * 12, with row 0 as
        // Monday.
        val cells = List(7) { day -> List(weeks) { week -> bitmap.getPixel(week * pitch, day * pitch) } }
        // The most frequent non-transparent colour is taken as the no-commit colour. Pixel 0,
        // fully transparent, prints as a blank, the no-commit colour as "." and any other colour
        // as "#".
        val empty = cells.flatten().filter { it != 0 }.groupingBy { it }.eachCount().maxBy { it.value }.key
        cells.forEach { row -> println("  " + row.joinToString("") { if (it == 0) " " else if (it == empty) "." else "#" }) }
        val today = LocalDate.now()
        // The last column is the current week: with 53 weeks the first cell is the Monday 52 weeks
        // before this week's Monday, and cell (day, week) is first + week * 7 + day days.
        val first = today.with(DayOfWeek.MONDAY).minusWeeks(weeks - 1L)
        val marked = cells.flatMapIndexed { day, row ->
            row.mapIndexedNotNull { week, c -> first.plusDays(week * 7L + day).takeIf { c != 0 && c != empty } }
        }
        println("  days with commits: " + marked.sorted().joinToString())
        // Then the widget's visible, non-empty texts.
        texts(view).filter { it.isNotEmpty() }.forEach { println("  $it") }
    }

    /**
     * Collects depth-first the text of each visible TextView, Buttons and EditTexts included since
     * they are TextView subclasses.
     */
    private fun texts(view: View): List<String> = when (view) {
        is TextView -> if (view.visibility == View.VISIBLE) listOf(view.text.toString()) else emptyList()
        is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }
}
