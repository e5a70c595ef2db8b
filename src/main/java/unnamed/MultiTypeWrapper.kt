/*
 * Wraps one untyped payload behind several unrelated interfaces, with the byte tag kind recording
 * which constructor filled it. Each constructor builds one payload, such as a Region, a
 * pointer-history map, a velocity tracker, spring specs, a thread pool, a database helper or a
 * view. Each method casts payload to the one type it needs, so it only works on an instance built
 * the matching way and otherwise throws ClassCastException. Some payloads change later:
 * runAndWatch swaps in a promoted observer manager, and remapEntries updates its map in place.
 */
package unnamed

import android.graphics.Rect
import android.graphics.Region
import android.os.Build
import android.util.Log
import android.view.View
import android.view.inputmethod.InputMethodManager
import androidx.profileinstaller.ProfileInstallReceiver
import dev.melvenor.forgeheat.data.Commit
import dev.melvenor.forgeheat.data.DayCount
import java.util.concurrent.ThreadFactory
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import java.io.IOException
import java.lang.ref.WeakReference
import java.time.Instant
import java.time.LocalDate
import java.time.OffsetDateTime
import java.time.ZoneId
import java.util.Arrays
import java.util.LinkedHashMap
import java.util.LinkedHashSet
import java.util.concurrent.SynchronousQueue
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit
import okhttp3.Connection

open class MultiTypeWrapper : ConnectionFinder, InstallDiagnostics, StreamOpener, VectorizedSpec, SpecProvider {
    @JvmField
    var payload: Any? = null

    /**
     * Fixed at construction; get() reads it to tell a spring array (18) from a single spring (19).
     */
    @JvmField
    val kind: Byte

    constructor(kind: Byte) {
        this.kind = kind
        // Kinds 6, 5, 1 and 22 get an empty Region, LinkedHashSet, LongSparseMap or
        // PointerVelocityTracker; every other kind gets an ApiCompat whose argument depends on
        // whether the SDK level is at least 28.
        when (kind.toInt()) {
            6 -> this.payload = Region()
            5 -> this.payload = LinkedHashSet<Any?>()
            1 -> this.payload = LongSparseMap()
            22 -> this.payload = PointerVelocityTracker()
            else -> this.payload = if (Build.VERSION.SDK_INT >= 28) {
                ApiCompat(17)
            } else {
                ApiCompat(18)
            }
        }
    }

    /**
     * Leaves payload null, for the caller to assign through the public field.
     */
    constructor(kind: Byte, flag: Boolean) {
        this.kind = kind
    }

    constructor(factory: SourceFactory) {
        this.kind = 12
        this.payload = SourceHolder(SourceDefaults.DEFAULT, factory)
    }

    constructor(view: View) {
        this.kind = 11
        // On SDK 30 and above the payload is a SoftInputController that also gets the view
        // assigned; below that it is a nested wrapper of kind 10 holding the view, which
        // focusEditor and hideKeyboard read.
        this.payload = if (Build.VERSION.SDK_INT >= 30) SoftInputController(view, 10).also { it.view = view } else MultiTypeWrapper(view, 10)
    }

    constructor(dampingRatio: Float, stiffness: Float, threshold: VectorValue?) {
        // Damping 1.0 and stiffness 1500 with no threshold reuses DefaultSprings.STANDARD; with a
        // threshold it builds a per-dimension spring array (kind 18), otherwise a single spring
        // (kind 19).
        var obj: Any? =
            if (threshold == null && dampingRatio == 1.0f && stiffness == 1500.0f) DefaultSprings.STANDARD else if (threshold != null) MultiTypeWrapper(
                threshold,
                dampingRatio,
                stiffness
            ) else {
                MultiTypeWrapper(dampingRatio, stiffness)
            }
        this.kind = 21
        // The compute* overrides all forward to this wrapper.
        this.payload = AnimationSpecWrapper(obj, 9)
    }

    constructor(target: ReferenceTarget) {
        this.kind = 24
        // Held weakly, so this wrapper does not keep the target from being collected.
        this.payload = WeakReference(target)
    }

    constructor(helper: DatabaseOpenHelper) {
        this.kind = 13
        this.payload = helper
    }

    constructor(dampingRatio: Float, stiffness: Float) {
        this.kind = 19
        this.payload = FloatSpring(dampingRatio, stiffness)
    }

    constructor(vector: VectorValue, dampingRatio: Float, stiffness: Float) {
        this.kind = 18
        // One FloatSpring per dimension, each built with that dimension's value from vector;
        // get(index) returns springs[index].
        val count = vector.size()
        val springs = arrayOfNulls<FloatSpring>(count)
        for (i in 0 until count) {
            springs[i] = FloatSpring(dampingRatio, stiffness, vector.get(i))
        }
        this.payload = springs
    }

    constructor(threadFactory: ThreadFactory) {
        this.kind = 15
        // Core size 0, no practical maximum, 60-second keep-alive and a SynchronousQueue: each
        // task goes straight to an idle thread or a new one, and idle threads exit after 60
        // seconds.
        this.payload = ThreadPoolExecutor(
            0, Int.MAX_VALUE, 60L, TimeUnit.SECONDS,
            SynchronousQueue<Runnable>(), threadFactory
        )
    }

    constructor(values: LongArray?) {
        this.kind = 9
        val list: LongArrayList
        if (values != null) {
            // Copying first keeps later changes to the caller's array out of the list.
            val copy = Arrays.copyOf(values, values.size)
            list = LongArrayList(copy.size)
            // index is the list's current size, so the copied block is appended at the end.
            val index = list.size
            if (index < 0) {
                Errors.indexOutOfBounds("")
            }
            if (copy.size != 0) {
                val required = copy.size + index
                var content = list.content
                if (content.size < required) {
                    // Growth is to at least 1.5 times the old capacity: capacity 10 needing 11
                    // grows to 15, while capacity 4 needing 7 grows to max(7, 6) = 7.
                    content = Arrays.copyOf(content, Math.max(required, content.size * 3 / 2))
                    list.content = content
                }
                val size = list.size
                // Shifts elements from index onward right by copy.size to open a gap; when index
                // equals size nothing moves.
                if (index != size) {
                    content.copyInto(content, copy.size + index, index, size)
                }
                copy.copyInto(content, index, 0, copy.size)
                list.size += copy.size
            }
        } else {
            list = LongArrayList()
        }
        this.payload = list
    }

    constructor(payload: Any?, kind: Byte) {
        this.kind = kind
        this.payload = payload
    }

    override fun isInfinite(): Boolean {
        return false
    }

    override fun openStream(fileName: String): StoreConnection {
        val helper: DatabaseOpenHelper = this.payload as DatabaseOpenHelper
        // Opens the database from the helper given to the kind 13 constructor.
        return DatabaseConnection(helper.openDatabase())
    }

    /**
     * Tries plans from the PlanSource until one finishes. A plan not yet ready runs connectStep,
     * and connectFinal when that step gives neither a follow-up plan nor an error. A follow-up
     * plan goes to the front of deferredPlans, so it is tried next.
     */
    override fun nextResponse(): Connection {
        var failure: IOException? = null
        while (!(this.payload as PlanSource).call.canceled) {
            try {
                val plan = (this.payload as PlanSource).plan()
                if (!plan.isReady()) {
                    var result = plan.connectStep()
                    if (result.nextPlan == null && result.error == null) {
                        result = plan.connectFinal()
                    }
                    val next = result.nextPlan
                    val error = result.error
                    if (error != null) {
                        throw error
                    }
                    if (next != null) {
                        (this.payload as PlanSource).deferredPlans.addFirst(next)
                        continue
                    }
                }
                return plan.finish()
            } catch (e: IOException) {
                // The first IOException is kept and later ones are added to it as suppressed. It
                // is rethrown for a FatalConnectException or when hasNext reports no plan left;
                // otherwise the loop tries again.
                if (failure == null) {
                    failure = e
                } else {
                    failure.addSuppressed(e)
                }
                if (e is FatalConnectException) {
                    throw failure
                }
                if (!(this.payload as PlanSource).hasNext(null)) {
                    throw failure
                }
            }
        }
        // Reached only when the call is canceled, including between retries.
        Errors.ioFailure("Canceled")
    }

    override fun logCompressedProfile() {
        Log.d("ProfileInstaller", "DIAGNOSTIC_PROFILE_IS_COMPRESSED")
    }

    override fun computeOffsetAt(playTimeNanos: Long, initialValue: VectorValue, targetValue: VectorValue, initialVelocity: VectorValue): VectorValue {
        return (this.payload as AnimationSpecWrapper).computeOffsetAt(playTimeNanos, initialValue, targetValue, initialVelocity)
    }

    /**
     * Unknown codes log an empty message.
     */
    override fun reportResult(code: Int, data: Any?) {
        val outcomeString: String = when (code) {
            7 -> "RESULT_IO_EXCEPTION"
            2 -> "RESULT_ALREADY_INSTALLED"
            11 -> "RESULT_DELETE_SKIP_FILE_SUCCESS"
            6 -> "RESULT_BASELINE_PROFILE_NOT_FOUND"
            10 -> "RESULT_INSTALL_SKIP_FILE_SUCCESS"
            8 -> "RESULT_PARSE_EXCEPTION"
            5 -> "RESULT_DESIRED_FORMAT_UNSUPPORTED"
            1 -> "RESULT_INSTALL_SUCCESS"
            3 -> "RESULT_UNSUPPORTED_ART_VERSION"
            4 -> "RESULT_NOT_WRITABLE"
            else -> ""
        }
        // Codes 6, 7 and 8 log at error level with data cast to the Throwable; all others log at
        // debug. Either way the code is then passed to the receiver in payload.
        if (code == 6 || code == 7 || code == 8
        ) {
            Log.e("ProfileInstaller", outcomeString, data as Throwable?)
        } else {
            Log.d("ProfileInstaller", outcomeString)
        }
        (this.payload as ProfileInstallReceiver).setResultCode(code)
    }

    override fun computeTimeAt(playTimeNanos: Long, initialValue: VectorValue, targetValue: VectorValue, initialVelocity: VectorValue): VectorValue {
        return (this.payload as AnimationSpecWrapper).computeTimeAt(playTimeNanos, initialValue, targetValue, initialVelocity)
    }

    override fun computeLimit(initialValue: VectorValue, targetValue: VectorValue, initialVelocity: VectorValue): VectorValue {
        return (this.payload as AnimationSpecWrapper).computeLimit(initialValue, targetValue, initialVelocity)
    }

    override fun getTaskQueue(): PlanSource {
        return this.payload as PlanSource
    }

    /**
     * Builds one PointerChange per pointer, keyed by id, pairing its current reading with the
     * previous one stored in the kind 1 LongSparseMap payload. A pointer with no record uses its
     * own uptime and position as the previous values, with previous-down false. A recorded one
     * uses the stored uptime and the stored screen position mapped through
     * calculator.screenToLocal.
     */
    fun remapEntries(event: InputEventBundle, calculator: ScreenMapper): InputEventBundle {
        val history: LongSparseMap = this.payload as LongSparseMap
        val list: List<RawPointerData> = event.pointers
        val result = LongSparseMap(list.size)
        if (0 < list.size) {
            var i = 0
            do {
                val index = i
                i++
                val data: RawPointerData = list[index]
                val pointerId = data.id
                // Searches only the first history.size keys; a negative slot and a DELETED marker
                // both mean no record.
                val slot = Arrays.binarySearch(history.keys, 0, history.size, pointerId)
                val previous: PointerSnapshot? =
                    (if (slot < 0 || history.values[slot] === SparseMarkers.DELETED) null else history.values[slot]) as PointerSnapshot?
                val previousUptime: Long
                val previousPosition: Long
                val previousDown: Boolean
                if (previous == null) {
                    previousDown = false
                    previousUptime = data.uptime
                    previousPosition = data.position
                } else {
                    previousDown = previous.down
                    previousPosition = calculator.screenToLocal(previous.screenPosition)
                    previousUptime = previous.uptime
                }
                result.put(
                    pointerId,
                    PointerChange(
                        data.id,
                        data.uptime, data.position, data.down, data.pressure, previousUptime, previousPosition, previousDown, data.type, data.issuesEnterExit,
                        data.historical, data.scrollDelta, data.originalPosition, data.classification
                    )
                )
                // Pressed pointers have their snapshot stored and released ones are removed, so
                // between calls the map holds only pointers that are down.
                if (data.down) {
                    history.put(pointerId, PointerSnapshot(data.uptime, data.screenPosition, data.down))
                } else {
                    history.remove(pointerId)
                }
            } while (i < list.size)
        }
        return changeBundle(result, event)
    }

    private fun changeBundle(result: LongSparseMap, event: InputEventBundle): InputEventBundle {
        return InputEventBundle(result, event, 15.toByte())
    }

    fun setRegion(bounds: Rect) {
        (this.payload as Region).set(bounds.left, bounds.top, bounds.right, bounds.bottom)
    }

    /**
     * Acts on the payload itself if it is in edit mode or a text editor, requesting focus first.
     * Otherwise it uses the focused view in its hierarchy, and failing that the root's content
     * view. A null payload returns at once.
     */
    fun focusEditor() {
        val target = payload as View? ?: return
        val editor = if (target.isInEditMode || target.onCheckIsTextEditor()) {
            target.requestFocus()
            target
        } else {
            target.rootView.findFocus()
        } ?: target.rootView.findViewById<View>(android.R.id.content)
        // The ViewTask is posted only when the chosen view has window focus.
        if (editor != null && editor.hasWindowFocus()) {
            editor.post(ViewTask(editor, 10))
        }
    }

    fun hideKeyboard() {
        val view = payload as View? ?: return
        (view.context.getSystemService("input_method") as InputMethodManager)
            .hideSoftInputFromWindow(view.windowToken, 0)
    }

    override fun computeDuration(initialValue: VectorValue, targetValue: VectorValue, initialVelocity: VectorValue): Long {
        return (this.payload as AnimationSpecWrapper).computeDuration(initialValue, targetValue, initialVelocity)
    }

    /**
     * Kinds other than 18 and 19 expect payload to already be a FloatAnimationSpec; kind 19
     * ignores index.
     */
    override fun get(index: Int): FloatAnimationSpec {
        return when (this.kind.toInt()) {
            18 -> {
                (this.payload as Array<FloatSpring>)[index]
            }
            19 -> {
                this.payload as FloatSpring
            }
            else -> {
                this.payload as FloatAnimationSpec
            }
        }
    }

    fun calculateVelocity(maximumVelocity: Long): Long {
        val tracker = this.payload as PointerVelocityTracker
        // Both per-axis limits read from the packed Long must be greater than 0; NaN also fails
        // this test. Each axis tracker then computes under its own limit, and the two results are
        // packed back into one Long.
        if (!(VelocityBits.x(maximumVelocity) > 0f) || !(VelocityBits.y(maximumVelocity) > 0f)) {
            Errors.illegalArgument("maximumVelocity should be a positive value. You specified=" + VelocityBits.describe(maximumVelocity))
        }
        return AnimationSupport.packVelocity(
            tracker.xTracker.calculateVelocity(VelocityBits.x(maximumVelocity)),
            tracker.yTracker.calculateVelocity(VelocityBits.y(maximumVelocity))
        )
    }

    /**
     * Counts commits per local day over the last 54 weeks. Page 1 is fetched alone. If
     * countCommits says more may follow, later pages run up to the smaller of maxPages and the
     * reported last page, or maxPages when none is reported. repo must be owner/name, since
     * parts[1] throws when there is no '/'.
     */
    suspend fun fetchCommitCounts(
        repo: String,
        zone: ZoneId,
        now: OffsetDateTime,
        pageSize: Int,
        maxPages: Int,
        batchSize: Int
    ): CommitSummary {
        val parts = repo.split('/', limit = 2)
        val owner = parts[0]
        val name = parts[1]
        // Instant.toString gives ISO-8601 text, which is passed to every listCommits call.
        val since = now.minusWeeks(54L).toInstant()
        val sinceText = since.toString()
        val counts = LinkedHashMap<LocalDate, Long>()
        val truncated = BooleanHolder()
        val api = this.payload as ForgeClient
        val first = api.listCommits(owner, name, pageSize, 1, sinceText)
        var pagesFetched = 1
        if (countCommits(since, truncated, counts, zone, pageSize, first.commits)) {
            val lastPage = Math.min(maxPages, first.lastPage ?: maxPages)
            var page = 2
            // Remaining pages are fetched in batches of batchSize
            scan@ while (page <= lastPage) {
                // With batchSize 3 and lastPage 7 the batches are 2..4 and 5..7; the last batch is
                // clipped to lastPage.
                val batch = (page..Math.min(page + batchSize - 1, lastPage)).toList()
                // Counts every page requested in the batch, including pages after a stop within
                // it.
                pagesFetched += batch.size
                // coroutineScope waits for every request; if one fails the others are cancelled
                // and the failure propagates out of this method.
                val results = coroutineScope {
                    batch.map { number ->
                        async {
                            (this@MultiTypeWrapper.payload as ForgeClient)
                                .listCommits(owner, name, pageSize, number, sinceText).commits
                        }
                    }.awaitAll()
                }
                // Results are counted in page order, and the first page that signals the end stops
                // all further batches.
                for (commits in results) {
                    if (!countCommits(since, truncated, counts, zone, pageSize, commits)) {
                        break@scan
                    }
                }
                page += batchSize
            }
        }
        val days = ArrayList<DayCount>(counts.size)
        for ((key, value) in counts) {
            days.add(DayCount(key.toString(), value))
        }
        // The output order comes from SortComparator(12), not from fetch order.
        val sorted = days.sortedWith(SortComparator(12))
        return CommitSummary(pagesFetched, sorted, truncated.value)
    }

    /**
     * Runs block inside a nested snapshot that uses the manager's observer for target, bracketed
     * by beginWatch and endWatch. A null payload means the manager was disposed and is rejected.
     */
    fun runAndWatch(target: WatchTarget, block: Action): Any? {
        if (this.payload == null) {
            Errors.throwIllegalState("Called runAndWatch on a manager that has been disposed of")
        }
        val manager = this.payload as ObserverManager?
        if (manager is SingleScopeManager) {
            val channel = manager.channel
            // A single-channel manager asked about a different channel is promoted. Each scope it
            // holds is subscribed to its old channel in a new MultiScopeManager, which is
            // committed and replaces the payload after the old one is disposed.
            if (channel != null && !channel.equals(target)) {
                // Switch to a manager that can watch more than one channel
                val promoted = MultiScopeManager()
                val current = manager.channel
                if (current == null) {
                    Errors.throwIllegalState("promote must only be called when a manager is managing subscriptions for one channel and needs to start managing them for a second")
                }
                val scopes = manager.scopes
                val subscriptions = promoted.subscriptions
                if (scopes == null) {
                    val scope = manager.scope!!
                    subscriptions.add(ScopeSubscription(scope, current))
                } else {
                    val elements = scopes.elements
                    val metadata = scopes.metadata
                    val lastIndex = metadata.size - 2
                    if (lastIndex >= 0) {
                        var i = 0
                        // Walk the occupied slots of the scatter set, eight per metadata word
                        while (true) {
                            var slot = metadata[i]
                            // A metadata byte below 0x80 marks a full slot; this test skips words
                            // whose eight bytes all have the high bit set, meaning no full slot.
                            if (((slot.inv() shl 7) and slot and -0x7f7f7f7f7f7f7f80L) != -0x7f7f7f7f7f7f7f80L) {
                                // Ordinary words scan 8 slots and the last word scans 7. For i
                                // below lastIndex, (i - lastIndex).inv() is non-negative and
                                // shifts to 0; at i == lastIndex it is -1 and shifts to 1.
                                val count = 8 - ((i - lastIndex).inv() ushr 31)
                                for (j in 0 until count) {
                                    if ((slot and 0xffL) < 128L) {
                                        // Slot j of word i is element i * 8 + j.
                                        val element = elements[(i shl 3) + j]
                                        subscriptions.add(ScopeSubscription(element, current))
                                    }
                                    slot = slot shr 8
                                }
                                if (count != 8) {
                                    break
                                }
                            }
                            if (i == lastIndex) {
                                break
                            }
                            i++
                        }
                    }
                }
                promoted.commit()
                manager.dispose()
                this.payload = promoted
            }
        }
        val active = (this.payload as ObserverManager?)!!
        val observer = active.observerFor(target)
        val snapshot = SnapshotRegistry.current().takeNestedSnapshot(observer)
        active.beginWatch(target)
        // The inner finally restores the previous snapshot even if block throws, and the outer one
        // then disposes the nested snapshot; endWatch runs only when block returns normally.
        val result: Any? = try {
            val previous = snapshot.enter()
            try {
                block.invoke()
            } finally {
                StateSnapshot.restore(previous)
            }
        } finally {
            snapshot.dispose()
        }
        active.endWatch()
        return result
    }

    companion object {
        // A full page with at least one commit after the cutoff means more pages may follow
        @JvmStatic
        fun countCommits(
            since: Instant,
            truncated: BooleanHolder,
            counts: MutableMap<LocalDate, Long>,
            zone: ZoneId,
            pageSize: Int,
            commits: List<Commit>
        ): Boolean {
            var counted = 0
            for (commit in commits) {
                val details = commit.commit
                // The author date is preferred, then the committer date. A missing or unparsable
                // date becomes Instant.EPOCH, which is before since, so that commit is skipped and
                // sets truncated.
                val date = details.author?.date ?: details.committer?.date ?: ""
                val committedAt = runCatching { OffsetDateTime.parse(date).toInstant() }
                    .getOrDefault(Instant.EPOCH)
                if (committedAt.isBefore(since)) {
                    // truncated is only ever set true, so one old commit on any page marks the
                    // whole summary.
                    truncated.value = true
                    continue
                }
                counted++
                val day = committedAt.atZone(zone).toLocalDate()
                // merge starts a day at 1 and adds 1 for each further commit; days come from zone,
                // so one instant can land on different dates in different zones.
                counts.merge(day, 1L) { old, added -> old + added }
            }
            // With pageSize 100, a page of 100 commits with 40 counted returns true; 100 with none
            // counted, or 99 commits, returns false.
            return commits.size >= pageSize && counted > 0
        }
    }
}
