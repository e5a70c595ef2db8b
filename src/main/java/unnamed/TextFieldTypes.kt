/*
 * Text-field pieces that WidgetUpdateCoroutine ops 12, 13 and 20 use: the field's state and text
 * layout, bringing the cursor into view, and the scoped gesture block observed sources run.
 */
package unnamed

import android.graphics.RectF
import kotlin.coroutines.Continuation
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.launch

/** The state of an editable text field. */
interface TextFieldState {
    /** Maps offsets between the typed text and the text shown (with its visual transformation). */
    val offsetMapping: OffsetMapping

    /** Holds the layout of the shown text; null before the field is laid out. */
    val layoutHolder: TextLayoutHolder?

    fun currentValue(): TextFieldValue

    /** Puts the cursor at [offset] of the typed text. */
    fun placeCursor(offset: Int)
}

interface OffsetMapping {
    fun toTransformed(offset: Int): Int
}

/** The text of a field with its selection, start in the high and end in the low 32 bits. */
interface TextFieldValue {
    val selection: Long
}

interface TextLayoutHolder {
    /** The latest layout, or null while there is none. */
    fun layoutResult(): TextLayoutResult?
}

interface TextLayoutResult {
    val value: TextLayout
}

/** Laid-out text. */
interface TextLayout {
    val input: TextLayoutInput

    /** The cursor's rectangle before the character at [offset]. */
    fun cursorRect(offset: Int): RectF
}

interface TextLayoutInput {
    val text: LayoutText
}

interface LayoutText {
    val content: String
}

object RangeMath {
    @JvmStatic
    fun coerceIn(value: Int, minimum: Int, maximum: Int): Int = value.coerceIn(minimum, maximum)
}

/** Scrolls its parents so a rectangle becomes visible. */
interface ViewRequester {
    /** Brings [rect] into view; a suspend call in continuation form. */
    fun requestVisible(rect: RectF, continuation: Continuation<Any?>): Any?
}

/** The pointer input of a text field. */
interface GestureSource {
    /** Reports every tap with the offset of the typed text it hit, until cancelled. */
    suspend fun detectTaps(onTap: (Int) -> Unit)
}

/** Puts the cursor of [state] where a tap landed. */
class StateCallback(private val state: TextFieldState, @Suppress("UNUSED_PARAMETER") kind: Byte) : (Int) -> Unit {
    override fun invoke(offset: Int) {
        state.placeCursor(offset)
    }
}

/**
 * Starts tap detection on [target] in [dispatcher] within the receiver scope, reporting taps to
 * [callback]. [completion] and [kind] are the decompiled lambda's constructor arguments.
 */
class ScopedBlock(
    private val target: GestureSource,
    private val dispatcher: CoroutineContext,
    private val callback: StateCallback,
    @Suppress("UNUSED_PARAMETER") completion: Continuation<Any?>?,
    @Suppress("UNUSED_PARAMETER") kind: Byte,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        scope.launch(dispatcher) { target.detectTaps(callback) }
    }
}

/** Something whose changes are announced. */
interface ObservedSource {
    val changes: SharedFlow<Any?>
}

object Observers {
    /** Runs [block] in a fresh scope on every change of [source]; never ends normally. Continuation form. */
    @JvmStatic
    fun observe(source: ObservedSource, block: ScopedBlock, continuation: Continuation<Any?>): Any? =
        callWith(continuation) { source.changes.collect { coroutineScope { block(this) } } }
}
