/*
 * Implements a suspendable two-argument function whose body is chosen by a byte opcode. The bodies
 * cover widget session start and teardown, widget refresh, emitting and collecting interactions,
 * constraint tracking, popup repositioning, keeping a text cursor visible, scrolling and
 * preference edits. A caller builds an instance with one of the constructors and then calls invoke
 * with a receiver value and a continuation. invoke asks create for a fresh instance with the same
 * opcode and captured values, and runs invokeSuspend on that copy. invokeSuspend uses flag to tell
 * a first run from a resumption, so every body follows the order: check result, set up, set flag,
 * make one suspending call, then finish on the same or a later run.
 */
package unnamed

import android.content.Context
import android.util.Log
import android.view.textclassifier.TextClassifier
import androidx.datastore.preferences.core.MutablePreferences
import androidx.glance.appwidget.UnmanagedSessionReceiver
import androidx.work.Logger
import androidx.work.impl.constraints.ConstraintsState
import androidx.work.impl.constraints.ConstraintsState.ConstraintsNotMet
import dev.melvenor.forgeheat.widget.RepoPickerActivity
import java.util.ArrayList
import java.util.concurrent.CancellationException
import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED
import kotlin.coroutines.intrinsics.startCoroutineUninterceptedOrReturn
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * Suspend lambda shared by several call sites; [opcode] selects which body runs.
 */
class WidgetUpdateCoroutine : SuspendLambda, Function2<Any?, Any?, Any?> {
    /**
     * Fixed at construction and copied unchanged by create. Values 0 to 28 each have their own
     * branch in all three methods. Any other value falls into the final branch, and create
     * rebuilds it with 29, so it keeps landing in the final branch.
     */
    val opcode: Byte
    /**
     * Either captured at construction or filled by create from the receiver value given to invoke,
     * depending on the opcode. Opcodes 2, 3, 24 and 26 also overwrite it during the first run,
     * with a scope, a job or a mutable editor, so a resumed run can read that object back.
     */
    var firstValue: Any? = null
    /**
     * Captured at construction and carried into every copy by create. Each opcode casts it to its
     * own expected type: a String? for 27, a List for 14, a Runnable for 9, a ProducerChannel for
     * 22, and so on. A mismatched value fails with a ClassCastException when the body first reads
     * it.
     */
    val secondValue: Any?

    // Set once the body has started; opcode 27 uses it as its boolean argument instead.
    var flag: Boolean = false

    /**
     * Builds an opcode-27 instance. text becomes the preference value to store, or the signal to
     * remove it when null. The flag argument chooses which of two keys the body clears. firstValue
     * stays null here and is filled by create with the editor passed to invoke.
     */
    constructor(text: String?, flag: Boolean, completion: Continuation<Any?>?) : super(2, completion) {
        this.opcode = 27
        this.secondValue = text
        this.flag = flag
    }

    /**
     * Used when both captured values are known when the instance is built. create uses this form
     * for the opcodes whose bodies ignore the invoke receiver and keep the template's firstValue.
     */
    constructor(first: Any?, second: Any?, completion: Continuation<Any?>?, opcode: Byte) : super(2, completion) {
        this.opcode = opcode
        this.firstValue = first
        this.secondValue = second
    }

    /**
     * Leaves firstValue null because create assigns it right after construction from the receiver
     * given to invoke.
     */
    constructor(second: Any?, completion: Continuation<Any?>?, opcode: Byte) : super(2, completion) {
        this.opcode = opcode
        this.secondValue = second
    }

    /**
     * p1 is the receiver and p2 must be the continuation, otherwise the cast fails. Every branch
     * makes a fresh copy through create and runs its body once, with Unit as the incoming result.
     * invoke never runs the body on the instance it is called on, so the template's flag and
     * firstValue are not changed by the run. Most branches pass back whatever the body returned,
     * including the suspended marker.
     */
    override fun invoke(p1: Any?, p2: Any?): Any? {
        val op = this.opcode
        val suspended = COROUTINE_SUSPENDED
        val unit = Unit
        when (op.toInt()) {
            0 -> return (create(p2 as Continuation<Any?>?, p1) as WidgetUpdateCoroutine).invokeSuspend(unit)
            1 -> return (create(p2 as Continuation<Any?>?, p1) as WidgetUpdateCoroutine).invokeSuspend(unit)
            // Opcodes 2, 4, 20 and 21 discard the body's return value and report suspension. On a
            // first run, those bodies either suspend, return the marker themselves, or reach
            // Errors.throwNothing, so they have no ordinary value to hand back.
            2 -> {
                (create(p2 as Continuation<Any?>?, p1) as WidgetUpdateCoroutine).invokeSuspend(unit)
                return suspended
            }
            3 -> return (create(p2 as Continuation<Any?>?, p1) as WidgetUpdateCoroutine).invokeSuspend(unit)
            4 -> {
                (create(p2 as Continuation<Any?>?, p1) as WidgetUpdateCoroutine).invokeSuspend(unit)
                return suspended
            }
            5 -> return (create(p2 as Continuation<Any?>?, p1) as WidgetUpdateCoroutine).invokeSuspend(unit)
            6 -> return (create(p2 as Continuation<Any?>?, p1) as WidgetUpdateCoroutine).invokeSuspend(unit)
            7 -> return (create(p2 as Continuation<Any?>?, p1) as WidgetUpdateCoroutine).invokeSuspend(unit)
            8 -> return (create(p2 as Continuation<Any?>?, p1) as WidgetUpdateCoroutine).invokeSuspend(unit)
            9 -> return (create(p2 as Continuation<Any?>?, p1) as WidgetUpdateCoroutine).invokeSuspend(unit)
            10 -> return (create(p2 as Continuation<Any?>?, p1) as WidgetUpdateCoroutine).invokeSuspend(unit)
            11 -> return (create(p2 as Continuation<Any?>?, p1) as WidgetUpdateCoroutine).invokeSuspend(unit)
            12 -> return (create(p2 as Continuation<Any?>?, p1) as WidgetUpdateCoroutine).invokeSuspend(unit)
            13 -> return (create(p2 as Continuation<Any?>?, p1) as WidgetUpdateCoroutine).invokeSuspend(unit)
            14 -> return (create(p2 as Continuation<Any?>?, p1) as WidgetUpdateCoroutine).invokeSuspend(unit)
            15 -> return (create(p2 as Continuation<Any?>?, p1) as WidgetUpdateCoroutine).invokeSuspend(unit)
            16 -> return (create(p2 as Continuation<Any?>?, p1) as WidgetUpdateCoroutine).invokeSuspend(unit)
            17 -> return (create(p2 as Continuation<Any?>?, p1) as WidgetUpdateCoroutine).invokeSuspend(unit)
            18 -> return (create(p2 as Continuation<Any?>?, p1) as WidgetUpdateCoroutine).invokeSuspend(unit)
            19 -> return (create(p2 as Continuation<Any?>?, p1) as WidgetUpdateCoroutine).invokeSuspend(unit)
            20 -> {
                (create(p2 as Continuation<Any?>?, p1) as WidgetUpdateCoroutine).invokeSuspend(unit)
                return suspended
            }
            21 -> {
                (create(p2 as Continuation<Any?>?, p1) as WidgetUpdateCoroutine).invokeSuspend(unit)
                return suspended
            }
            22 -> return (create(p2 as Continuation<Any?>?, p1) as WidgetUpdateCoroutine).invokeSuspend(unit)
            23 -> return (create(p2 as Continuation<Any?>?, p1) as WidgetUpdateCoroutine).invokeSuspend(unit)
            24 -> return (create(p2 as Continuation<Any?>?, p1) as WidgetUpdateCoroutine).invokeSuspend(unit)
            25 -> return (create(p2 as Continuation<Any?>?, p1) as WidgetUpdateCoroutine).invokeSuspend(unit)
            26 -> return (create(p2 as Continuation<Any?>?, p1) as WidgetUpdateCoroutine).invokeSuspend(unit)
            // Opcode 27's body never suspends, so invoke ignores its return value and reports Unit
            // directly.
            27 -> {
                (create(p2 as Continuation<Any?>?, p1) as WidgetUpdateCoroutine).invokeSuspend(unit)
                return unit
            }
            28 -> return (create(p2 as Continuation<Any?>?, p1) as WidgetUpdateCoroutine).invokeSuspend(unit)
            else -> return (create(p2 as Continuation<Any?>?, p1) as WidgetUpdateCoroutine).invokeSuspend(unit)
        }
    }

    /**
     * Builds the per-run copy that invoke starts. Opcodes built with the three-argument
     * constructor keep this instance's firstValue and ignore value; the others put value into
     * firstValue. Example: an opcode-2 template invoked with a CoroutineScope yields a copy whose
     * firstValue is that scope and whose secondValue is the template's AwaitingHost.
     */
    override fun create(completion: Continuation<Any?>?, value: Any?): Continuation<Any?>? {
        val op = this.opcode
        val second = this.secondValue
        when (op.toInt()) {
            0 -> return WidgetUpdateCoroutine(firstValue, second, completion, 0.toByte())
            1 -> return WidgetUpdateCoroutine(firstValue, second, completion, 1.toByte())
            2 -> {
                val copy = WidgetUpdateCoroutine(second, completion, 2.toByte())
                copy.firstValue = value
                return copy
            }
            3 -> {
                val copy = WidgetUpdateCoroutine(second, completion, 3.toByte())
                copy.firstValue = value
                return copy
            }
            4 -> return WidgetUpdateCoroutine(firstValue, second, completion, 4.toByte())
            5 -> {
                val copy = WidgetUpdateCoroutine(second, completion, 5.toByte())
                copy.firstValue = value
                return copy
            }
            6 -> return WidgetUpdateCoroutine(firstValue, second, completion, 6.toByte())
            7 -> {
                val copy = WidgetUpdateCoroutine(second, completion, 7.toByte())
                copy.firstValue = value
                return copy
            }
            8 -> {
                val copy = WidgetUpdateCoroutine(second, completion, 8.toByte())
                copy.firstValue = value
                return copy
            }
            9 -> return WidgetUpdateCoroutine(firstValue, second, completion, 9.toByte())
            10 -> return WidgetUpdateCoroutine(firstValue, second, completion, 10.toByte())
            11 -> return WidgetUpdateCoroutine(firstValue, second, completion, 11.toByte())
            12 -> return WidgetUpdateCoroutine(firstValue, second, completion, 12.toByte())
            13 -> return WidgetUpdateCoroutine(firstValue, second, completion, 13.toByte())
            14 -> {
                val copy = WidgetUpdateCoroutine(second, completion, 14.toByte())
                copy.firstValue = value
                return copy
            }
            15 -> return WidgetUpdateCoroutine(firstValue, second, completion, 15.toByte())
            16 -> {
                val copy = WidgetUpdateCoroutine(second, completion, 16.toByte())
                copy.firstValue = value
                return copy
            }
            17 -> return WidgetUpdateCoroutine(firstValue, second, completion, 17.toByte())
            18 -> {
                val copy = WidgetUpdateCoroutine(second, completion, 18.toByte())
                copy.firstValue = value
                return copy
            }
            19 -> return WidgetUpdateCoroutine(firstValue, second, completion, 19.toByte())
            20 -> return WidgetUpdateCoroutine(firstValue, second, completion, 20.toByte())
            21 -> return WidgetUpdateCoroutine(firstValue, second, completion, 21.toByte())
            22 -> return WidgetUpdateCoroutine(firstValue, second, completion, 22.toByte())
            23 -> return WidgetUpdateCoroutine(firstValue, second, completion, 23.toByte())
            24 -> {
                val copy = WidgetUpdateCoroutine(second, completion, 24.toByte())
                copy.firstValue = value
                return copy
            }
            25 -> return WidgetUpdateCoroutine(firstValue, second, completion, 25.toByte())
            26 -> {
                val copy = WidgetUpdateCoroutine(second, completion, 26.toByte())
                copy.firstValue = value
                return copy
            }
            27 -> {
                // Passes the current flag to the copy, so the key choice made at construction
                // survives. For this opcode the copy's flag therefore starts as that choice, not
                // as false.
                val copy = WidgetUpdateCoroutine(second as String?, flag, completion)
                copy.firstValue = value
                return copy
            }
            28 -> return WidgetUpdateCoroutine(firstValue, second, completion, 28.toByte())
            else -> {
                // Every unlisted opcode is normalised to 29, which is also unlisted, so the copy's
                // body is the final branch of invokeSuspend.
                val copy = WidgetUpdateCoroutine(second, completion, 29.toByte())
                copy.firstValue = value
                return copy
            }
        }
    }

    /**
     * result is Unit on the first call from invoke, and the outcome of the awaited call when
     * resumed. ResultChecks.throwOnFailure runs before any work, so a failed outcome is rethrown
     * instead of being treated as a value. Most bodies return Unit when their suspending call
     * finished without suspending, and the marker when it did.
     */
    override fun invokeSuspend(result: Any?): Any? {
        var outcome: Any? = result
        var output: Any? = null
        when (opcode.toInt()) {
            0 -> {
                val suspended = COROUTINE_SUSPENDED
                // flag false means this is the first run. The first run sets it to true just
                // before its suspending call, so a resume skips the setup and only checks the
                // result.
                val started = this.flag
                if (started) {
                    if (!started) {
                        Errors.throwIllegalState("call to 'resume' before 'invoke' with coroutine")
                        return output
                    }
                    ResultChecks.throwOnFailure(result)
                } else {
                    ResultChecks.throwOnFailure(result)
                    // Emits the start interaction into the source. A resume only rethrows a
                    // failure and returns Unit.
                    val source = firstValue as InteractionSourceRef
                    val interaction = secondValue as StartInteraction
                    this.flag = true
                    if (source.emit(interaction, this) === suspended) {
                        return suspended
                    }
                }
                output = Unit
                return output
            }
            1 -> {
                val suspended = COROUTINE_SUSPENDED
                val started = this.flag
                if (started) {
                    if (!started) {
                        Errors.throwIllegalState("call to 'resume' before 'invoke' with coroutine")
                        return output
                    }
                    ResultChecks.throwOnFailure(result)
                } else {
                    ResultChecks.throwOnFailure(result)
                    // Same flow as opcode 0, but emits the end interaction instead.
                    val source = firstValue as InteractionSourceRef
                    val interaction = secondValue as EndInteraction
                    this.flag = true
                    if (source.emit(interaction, this) === suspended) {
                        return suspended
                    }
                }
                output = Unit
                return output
            }
            2 -> {
                val suspended = COROUTINE_SUSPENDED
                val started = this.flag
                if (started) {
                    if (!started) {
                        Errors.throwIllegalState("call to 'resume' before 'invoke' with coroutine")
                        return output
                    }
                    ResultChecks.throwOnFailure(result)
                } else {
                    ResultChecks.throwOnFailure(result)
                    // Keeps the scope in firstValue before waiting, so the cancellation handler
                    // and any resume refer to the same scope.
                    val scope = firstValue as CoroutineScope
                    val host = secondValue as AwaitingHost
                    this.firstValue = scope
                    this.flag = true
                    // Creates a cancellable waiter on the intercepted continuation and makes it
                    // cancellable before anything is published. It then prepares the host state's
                    // signal, stores a PendingEntry holding the state and that signal, and
                    // installs CancelHandler built from the scope and host for cancellation. The
                    // body only continues past this point if the waiter yields a result.
                    val waiter = CancellableWaiter(1, IntrinsicsRef.intercepted(this))
                    waiter.initCancellability()
                    val state = host.state
                    val signal = state.signal
                    signal.prepare()
                    val entry = PendingEntry(state, signal)
                    state.pending.set(entry)
                    waiter.invokeOnCancellation(CancelHandler(scope, host, 0.toByte()))
                    if (waiter.getResult() === suspended) {
                        return suspended
                    }
                }
                // Reached on a resume or when the waiter returns without suspending. This branch
                // has no ordinary result.
                Errors.throwNothing()
                return output
            }
            3 -> {
                // The call context supplies the frame clock, and it is checked for a guard element
                // before every frame wait.
                val context = this.callContext
                val suspended = COROUTINE_SUSPENDED
                val started = this.flag
                val scope: CoroutineScope
                if (started) {
                    if (!started) {
                        Errors.throwIllegalState("call to 'resume' before 'invoke' with coroutine")
                        return output
                    }
                    // Resumed after a frame arrived. This restores the scope and runs the same
                    // position check as the loop tail, because the frame that woke this run has
                    // not been handled yet.
                    scope = firstValue as CoroutineScope
                    ResultChecks.throwOnFailure(result)
                    val popup = secondValue as AnchoredPopup
                    val location = popup.locationBuffer
                    if (popup.isAttachedToWindow) {
                        // locationBuffer holds the anchor's last known screen position. Reading
                        // the new position into it and comparing with the saved x and y detects
                        // movement. Example: saved (100, 200), anchor now at (100, 240), so the
                        // popup is repositioned.
                        val previousX = location[0]
                        val previousY = location[1]
                        popup.anchorView.getLocationOnScreen(location)
                        if (previousX != location[0] || previousY != location[1]) {
                            popup.updatePosition()
                        }
                    }
                } else {
                    ResultChecks.throwOnFailure(result)
                    scope = firstValue as CoroutineScope
                }
                // Re-checks the anchor position on every frame while the scope is active.
                while (true) {
                    // The loop ends with Unit only when the scope is no longer active. The other
                    // exits are suspending for a frame or hitting the guard element.
                    if (!CoroutineHelpers.isActive(scope)) {
                        output = Unit
                        break
                    }
                    val callback = FrameCallback(8.toByte())
                    // firstValue and flag are set again before each wait, so a resume after any
                    // frame can restore the scope.
                    this.firstValue = scope
                    this.flag = true
                    // A guard element in the context makes this frame wait unusable, so the error
                    // helper is called and the loop stops.
                    if (context.get(ContextKeys.guardKey) != null) {
                        Errors.throwForContextElement()
                        break
                    }
                    // Suspends until the next frame. If the clock returns without suspending, the
                    // position check below runs at once and the loop repeats.
                    if (FrameClocks.of(context).awaitFrame(callback, this) === suspended) {
                        output = suspended
                        break
                    }
                    val popup = secondValue as AnchoredPopup
                    val location = popup.locationBuffer
                    // A detached popup is skipped for this frame, but the loop keeps waiting for
                    // later frames in case it is attached again.
                    if (!popup.isAttachedToWindow) {
                        continue
                    }
                    val previousX = location[0]
                    val previousY = location[1]
                    popup.anchorView.getLocationOnScreen(location)
                    if (previousX == location[0] && previousY == location[1]) {
                        continue
                    }
                    popup.updatePosition()
                }
                return output
            }
            4 -> {
                val suspended = COROUTINE_SUSPENDED
                val started = this.flag
                if (started) {
                    if (!started) {
                        Errors.throwIllegalState("call to 'resume' before 'invoke' with coroutine")
                    } else {
                        // A resume of this body has no ordinary value to return.
                        ResultChecks.throwOnFailure(result)
                        Errors.throwNothing()
                    }
                } else {
                    ResultChecks.throwOnFailure(result)
                    // Starts a session for the widget id through the tracker held by the Glance
                    // unmanaged session receiver, with this instance as the continuation. The
                    // first run always reports suspension and ignores what startSession returned.
                    val tracker = UnmanagedSessionReceiver.a
                    val widgetId = (firstValue as WidgetGlanceId).appWidgetId
                    val session = secondValue as WidgetSession
                    this.flag = true
                    tracker.startSession(widgetId, session, this)
                    output = suspended
                }
                return output
            }
            5 -> {
                val suspended = COROUTINE_SUSPENDED
                val started = this.flag
                if (started) {
                    if (!started) {
                        Errors.throwIllegalState("call to 'resume' before 'invoke' with coroutine")
                        return output
                    }
                    ResultChecks.throwOnFailure(result)
                } else {
                    ResultChecks.throwOnFailure(result)
                    // Bridges a constraint tracker to a producer channel. The listener forwards
                    // tracker changes for this watcher into the channel, and it is registered
                    // under the tracker lock so adding it and starting the tracker cannot
                    // interleave with other listeners.
                    val channel = firstValue as ProducerChannel
                    val watcher = secondValue as ConstraintWatcher
                    val listener = TrackerListener(watcher, channel)
                    val tracker = watcher.tracker
                    synchronized(tracker.lock) {
                        // add returns false when an equal listener is already registered; in that
                        // case nothing is started and no state is offered.
                        if (tracker.listeners.add(listener)) {
                            // The first listener starts the tracker.
                            if (tracker.listeners.size == 1) {
                                // The first listener reads and logs the initial state before
                                // tracking starts, so the state offered below is current. Example:
                                // a listener set that was empty and now holds one entry triggers
                                // startTracking once.
                                tracker.currentState = tracker.readState()
                                Logger.get().debug(TrackerTags.TAG, tracker.javaClass.simpleName + ": initial state = " + tracker.currentState)
                                tracker.startTracking()
                            }
                            // Each new listener gets an immediate state: ConstraintsNotMet with the
                            // watcher's reason when the current state is constrained, otherwise
                            // ConstraintsMet.
                            val state: ConstraintsState = if (watcher.isConstrained(tracker.currentState)) ConstraintsNotMet(watcher.reason()) else ConstraintsState.ConstraintsMet
                            channel.offer(state)
                        }
                    }
                    // awaitClose holds the producer open until the channel is closed, with a
                    // ListenerRemoval built from the same watcher and listener as its close
                    // action.
                    val removal = ListenerRemoval(watcher, listener, 5.toByte())
                    this.flag = true
                    if (ChannelUtils.awaitClose(channel, removal, this) === suspended) {
                        return suspended
                    }
                }
                output = Unit
                return output
            }
            6 -> {
                val suspended = COROUTINE_SUSPENDED
                val started = this.flag
                if (started) {
                    if (!started) {
                        Errors.throwIllegalState("call to 'resume' before 'invoke' with coroutine")
                        return output
                    }
                    ResultChecks.throwOnFailure(result)
                } else {
                    ResultChecks.throwOnFailure(result)
                    // Delegates to Operations.perform with the captured target and block, and
                    // finishes with Unit once that completes.
                    val target = firstValue as OperationTarget
                    val block = secondValue as OperationBlock
                    this.flag = true
                    if (Operations.perform(target, block, this) === suspended) {
                        return suspended
                    }
                }
                output = Unit
                return output
            }
            7 -> {
                val suspended = COROUTINE_SUSPENDED
                val started = this.flag
                if (started) {
                    if (!started) {
                        Errors.throwIllegalState("call to 'resume' before 'invoke' with coroutine")
                        return output
                    }
                    ResultChecks.throwOnFailure(result)
                } else {
                    ResultChecks.throwOnFailure(result)
                    // Lets the feeder write into the channel given as the receiver, and finishes
                    // with Unit.
                    val channel = firstValue as ProducerChannel
                    val feeder = secondValue as ChannelFeeder
                    this.flag = true
                    if (feeder.feed(channel, this) === suspended) {
                        return suspended
                    }
                }
                output = Unit
                return output
            }
            8 -> {
                val suspended = COROUTINE_SUSPENDED
                val started = this.flag
                if (started) {
                    if (!started) {
                        Errors.throwIllegalState("call to 'resume' before 'invoke' with coroutine")
                        return output
                    }
                    ResultChecks.throwOnFailure(result)
                } else {
                    ResultChecks.throwOnFailure(result)
                    // Collects the captured source into the collector given as the receiver, and
                    // finishes with Unit.
                    val collector = firstValue as FlowCollector
                    val source = secondValue as Flow<Any?>
                    this.flag = true
                    if (source.collect(collector, this) === suspended) {
                        return suspended
                    }
                }
                output = Unit
                return output
            }
            9 -> {
                val unit: Any = Unit
                // The controller is read before the first-run check, so the code after the move
                // has it on both the direct and the resumed path.
                val controller = firstValue as DismissController
                val suspended = COROUTINE_SUSPENDED
                val started = this.flag
                if (started) {
                    if (!started) {
                        Errors.throwIllegalState("call to 'resume' before 'invoke' with coroutine")
                        return output
                    }
                    ResultChecks.throwOnFailure(result)
                } else {
                    ResultChecks.throwOnFailure(result)
                    val animator = controller.animator
                    this.flag = true
                    // Animates the offset back to zero by moving by its negation. Example: an
                    // offset of 48 gives moveBy(-48.0f); an offset of 0 gives a move of zero.
                    val moved = animator.moveBy(0.0f - animator.offset, this)
                    if ((if (moved !== suspended) unit else moved) === suspended) {
                        return suspended
                    }
                }
                // Runs after the move finishes on either path, so the visibility state is set to
                // false before the captured Runnable is called.
                controller.visibleHolder.state.value = false
                (secondValue as Runnable).run()
                output = unit
                return output
            }
            10 -> {
                val suspended = COROUTINE_SUSPENDED
                val started = this.flag
                if (started) {
                    if (started) {
                        ResultChecks.throwOnFailure(result)
                    } else {
                        Errors.throwIllegalState("call to 'resume' before 'invoke' with coroutine")
                        outcome = null
                    }
                } else {
                    ResultChecks.throwOnFailure(result)
                    // Forwards to the captured function and returns its result unchanged, whether
                    // that is a value or the suspended marker. A resume returns the incoming
                    // result after the failure check, so the caller sees the function's final
                    // value either way.
                    val function = firstValue as Function2<Any?, Any?, Any?>
                    val argument = secondValue as PendingArgument
                    this.flag = true
                    outcome = function.invoke(argument, this)
                    if (outcome === suspended) {
                        outcome = suspended
                    }
                }
                return outcome
            }
            11 -> {
                val suspended = COROUTINE_SUSPENDED
                val started = this.flag
                if (started) {
                    if (started) {
                        ResultChecks.throwOnFailure(result)
                    } else {
                        Errors.throwIllegalState("call to 'resume' before 'invoke' with coroutine")
                        outcome = null
                    }
                } else {
                    ResultChecks.throwOnFailure(result)
                    val function = firstValue as Function2<Any?, Any?, Any?>
                    // Same as opcode 10, but unwraps the ValueBox before calling the function.
                    val boxed = (secondValue as ValueBox).value
                    this.flag = true
                    outcome = function.invoke(boxed, this)
                    if (outcome === suspended) {
                        outcome = suspended
                    }
                }
                return outcome
            }
            12 -> {
                val suspended = COROUTINE_SUSPENDED
                val started = this.flag
                if (started) {
                    if (!started) {
                        Errors.throwIllegalState("call to 'resume' before 'invoke' with coroutine")
                        return output
                    }
                    ResultChecks.throwOnFailure(result)
                } else {
                    ResultChecks.throwOnFailure(result)
                    // Keeps the text cursor visible. It maps the selection start into
                    // transformed-text offsets, clamps it to 0 through the laid-out text length,
                    // and asks the requester to bring that cursor rectangle into view. Example:
                    // transformed offset 12 in 10-character text is clamped to 10. A layout result
                    // must exist here, or the !! fails with a NullPointerException.
                    val state = firstValue as TextFieldState
                    val mapper = state.offsetMapping
                    val selection = state.currentValue().selection
                    // The selection start is stored in the upper 32 bits.
                    val cursor = mapper.toTransformed((selection shr 32).toInt())
                    val layoutResult = state.layoutHolder?.layoutResult()
                    val layout = layoutResult!!.value
                    val rect = layout.cursorRect(RangeMath.coerceIn(cursor, 0, layout.input.text.content.length))
                    val requester = secondValue as ViewRequester
                    this.flag = true
                    if (requester.requestVisible(rect, this) === suspended) {
                        return suspended
                    }
                }
                output = Unit
                return output
            }
            13 -> {
                val unit: Any = Unit
                val suspended = COROUTINE_SUSPENDED
                val started = this.flag
                if (started) {
                    if (!started) {
                        Errors.throwIllegalState("call to 'resume' before 'invoke' with coroutine")
                        return output
                    }
                    ResultChecks.throwOnFailure(result)
                } else {
                    ResultChecks.throwOnFailure(result)
                    // Runs a ScopedBlock built from the gesture source, the default dispatcher and
                    // a StateCallback over the text field state, and finishes with Unit once that
                    // scoped run completes.
                    val target = firstValue as GestureSource
                    val state = secondValue as TextFieldState
                    val callback = StateCallback(state, 1.toByte())
                    this.flag = true
                    val dispatcher = DispatcherPool.defaultDispatcher
                    val done = CoroutineHelpers.runScoped(ScopedBlock(target, dispatcher, callback, null, 11.toByte()), this)
                    if ((if (done !== suspended) unit else done) === suspended) {
                        return suspended
                    }
                }
                output = unit
                return output
            }
            14 -> {
                val suspended = COROUTINE_SUSPENDED
                val started = this.flag
                if (started) {
                    if (!started) {
                        Errors.throwIllegalState("call to 'resume' before 'invoke' with coroutine")
                        return output
                    }
                    ResultChecks.throwOnFailure(result)
                } else {
                    ResultChecks.throwOnFailure(result)
                    // Hands the list and the receiver scope to the shared batcher from Operations,
                    // and finishes with Unit.
                    val scope = firstValue as FlowCollector
                    val batcher = Operations.batcher
                    val items = secondValue as List<*>
                    this.flag = true
                    if (batcher.run(items, scope, this) === suspended) {
                        return suspended
                    }
                }
                output = Unit
                return output
            }
            15 -> {
                val suspended = COROUTINE_SUSPENDED
                val started = this.flag
                if (started) {
                    if (started) {
                        ResultChecks.throwOnFailure(result)
                    } else {
                        Errors.throwIllegalState("call to 'resume' before 'invoke' with coroutine")
                        outcome = null
                    }
                } else {
                    ResultChecks.throwOnFailure(result)
                    val function = firstValue as Function2<Any?, Any?, Any?>
                    // Same as opcode 10, but passes the PayloadBox payload to the function.
                    val payload = (secondValue as PayloadBox).payload
                    this.flag = true
                    outcome = function.invoke(payload, this)
                    if (outcome === suspended) {
                        outcome = suspended
                    }
                }
                return outcome
            }
            16 -> {
                val suspended = COROUTINE_SUSPENDED
                val started = this.flag
                if (started) {
                    if (!started) {
                        Errors.throwIllegalState("call to 'resume' before 'invoke' with coroutine")
                        return output
                    }
                    ResultChecks.throwOnFailure(result)
                } else {
                    ResultChecks.throwOnFailure(result)
                    // Runs the captured runner inside the receiver scope, and finishes with Unit.
                    val scope = firstValue as ActionScope
                    val runner = secondValue as ActionRunner
                    this.flag = true
                    if (runner.runIn(scope, this) === suspended) {
                        return suspended
                    }
                }
                output = Unit
                return output
            }
            17 -> {
                val suspended = COROUTINE_SUSPENDED
                val started = this.flag
                if (started) {
                    if (started) {
                        ResultChecks.throwOnFailure(result)
                        output = Unit
                    } else {
                        Errors.throwIllegalState("call to 'resume' before 'invoke' with coroutine")
                    }
                } else {
                    ResultChecks.throwOnFailure(result)
                    // Collects the source's interactions into a CollectorLambda that holds a fresh
                    // empty list and the sink. The first run always reports suspension, whatever
                    // collectInto returned. A resume ends with Unit.
                    val list = ArrayList<Any?>()
                    val flow = (firstValue as InteractionSourceRef).interactions
                    val collector = CollectorLambda(list, secondValue as MutableStateFlow<Boolean>, 3.toByte())
                    this.flag = true
                    SharedFlowRef.collectInto(flow, collector, this)
                    output = suspended
                }
                return output
            }
            18 -> {
                val unit: Any = Unit
                val suspended = COROUTINE_SUSPENDED
                val started = this.flag
                if (started) {
                    if (!started) {
                        Errors.throwIllegalState("call to 'resume' before 'invoke' with coroutine")
                        return output
                    }
                    ResultChecks.throwOnFailure(result)
                } else {
                    ResultChecks.throwOnFailure(result)
                    // Removes the session stored under this widget's key. If one was present, its
                    // worker is stopped, it is marked inactive and its event channel is closed. An
                    // absent key does nothing. Nothing here suspends, so the first run returns
                    // Unit.
                    val registry = firstValue as SessionRegistry
                    val key = CoroutineHelpers.sessionKey((secondValue as WidgetGlanceId).appWidgetId)
                    this.flag = true
                    val session = registry.sessions.remove(key) as WidgetSession?
                    if (session != null) {
                        session.worker.stop(null)
                        session.active.set(false)
                        session.events.close(null)
                    }
                    if (unit === suspended) {
                        return suspended
                    }
                }
                output = unit
                return output
            }
            19 -> {
                val suspended = COROUTINE_SUSPENDED
                val started = this.flag
                if (started) {
                    if (!started) {
                        Errors.throwIllegalState("call to 'resume' before 'invoke' with coroutine")
                        return output
                    }
                    // On resume, a failed refresh goes through the same rules as on the first run:
                    // cancellation is dropped silently and anything else is logged.
                    try {
                        ResultChecks.throwOnFailure(result)
                    } catch (e: CancellationException) {
                        // Cancellation is not reported.
                    } catch (e: Throwable) {
                        Log.e("GlanceAppWidget", "Error in Glance App Widget", e)
                    }
                } else {
                    ResultChecks.throwOnFailure(result)
                    // Records through a WidgetManager which widget class this receiver serves.
                    // Failures never leave this body: cancellation is swallowed and any other
                    // Throwable is logged under the Glance tag. The result is still Unit, so one
                    // failing widget does not fail the caller.
                    val context = firstValue as Context
                    val widget = secondValue as GlanceWidgetReceiver
                    try {
                        val manager = WidgetManager(context)
                        val glanceWidget = widget.glanceAppWidget
                        this.flag = true
                        if (manager.updateReceiver(widget, glanceWidget, this) === suspended) {
                            return suspended
                        }
                    } catch (e: CancellationException) {
                        // Cancellation is not reported.
                    } catch (e: Throwable) {
                        Log.e("GlanceAppWidget", "Error in Glance App Widget", e)
                    }
                }
                output = Unit
                return output
            }
            20 -> {
                val suspended = COROUTINE_SUSPENDED
                val started = this.flag
                if (started) {
                    if (!started) {
                        Errors.throwIllegalState("call to 'resume' before 'invoke' with coroutine")
                    } else {
                        ResultChecks.throwOnFailure(result)
                        Errors.throwNothing()
                    }
                } else {
                    ResultChecks.throwOnFailure(result)
                    // Starts observing the source with the block. The first run always reports
                    // suspension, and a resume has no ordinary value to return.
                    val source = firstValue as ObservedSource
                    val block = secondValue as ScopedBlock
                    this.flag = true
                    Observers.observe(source, block, this)
                    output = suspended
                }
                return output
            }
            21 -> {
                val suspended = COROUTINE_SUSPENDED
                val started = this.flag
                if (started) {
                    if (!started) {
                        Errors.throwIllegalState("call to 'resume' before 'invoke' with coroutine")
                        return output
                    }
                    ResultChecks.throwOnFailure(result)
                } else {
                    ResultChecks.throwOnFailure(result)
                    // Collects the state flow into a CollectorAdapter over the mutable target.
                    // There is no ordinary result after the collection returns, so both paths end
                    // at throwNothing.
                    val flow: Flow<Any?> = firstValue as StateFlow<Any?>
                    val collector = CollectorAdapter(secondValue as MutableStateFlow<Any?>, 3.toByte())
                    this.flag = true
                    if (flow.collect(collector, this) === suspended) {
                        return suspended
                    }
                }
                Errors.throwNothing()
                return output
            }
            22 -> {
                val suspended = COROUTINE_SUSPENDED
                val started = this.flag
                if (started) {
                    if (!started) {
                        Errors.throwIllegalState("call to 'resume' before 'invoke' with coroutine")
                        return output
                    }
                    ResultChecks.throwOnFailure(result)
                } else {
                    ResultChecks.throwOnFailure(result)
                    // Waits 1000 ms and then, on either the direct or the resumed path, logs and
                    // offers ConstraintsNotMet(7) to the channel. The offer happens only if the delay
                    // finishes without failing.
                    this.flag = true
                    if (Delays.delayMillis(1000L, this) === suspended) {
                        return suspended
                    }
                }
                Logger.get().debug(NetworkTags.TAG,
                        "NetworkRequestConstraintController didn't receive neither onCapabilitiesChanged/onLost callback, sending `ConstraintsNotMet` after 1000 ms")
                (secondValue as ProducerChannel).offer(ConstraintsNotMet(7))
                output = Unit
                return output
            }
            23 -> {
                val suspended = COROUTINE_SUSPENDED
                val started = this.flag
                if (started) {
                    if (!started) {
                        Errors.throwIllegalState("call to 'resume' before 'invoke' with coroutine")
                        return output
                    }
                    ResultChecks.throwOnFailure(result)
                } else {
                    ResultChecks.throwOnFailure(result)
                    // Scrolls the host's target at UserInput priority, running the captured block
                    // inside the scroll, and finishes with Unit.
                    val target = (firstValue as ScrollHost).target
                    val priority = MutationPriority.UserInput
                    val block = secondValue as Function2<Any?, Any?, Any?>
                    this.flag = true
                    if (target.scroll(priority, block, this) === suspended) {
                        return suspended
                    }
                }
                output = Unit
                return output
            }
            24 -> {
                val suspended = COROUTINE_SUSPENDED
                val started = this.flag
                val job: Job
                if (started) {
                    if (!started) {
                        Errors.throwIllegalState("call to 'resume' before 'invoke' with coroutine")
                        return output
                    }
                    // On resume the job comes back from firstValue, so it can be cancelled whether
                    // the awaited task failed or succeeded.
                    job = firstValue as Job
                    try {
                        ResultChecks.throwOnFailure(result)
                    } catch (e: Throwable) {
                        job.cancel(null)
                        throw e
                    }
                } else {
                    ResultChecks.throwOnFailure(result)
                    // Launches a helper job in the given scope before awaiting the task, and
                    // stores it in firstValue for a possible resume. A throw during the await
                    // cancels the job and rethrows the error. The body's result is the task's
                    // result, passed through unchanged.
                    job = Launchers.launchDefault(firstValue as CoroutineScope, null, null, IdleBlock(2, null), 3)
                    val awaited: Any?
                    try {
                        val task = secondValue as AwaitTask
                        this.firstValue = job
                        this.flag = true
                        awaited = task.await(this)
                    } catch (e: Throwable) {
                        job.cancel(null)
                        throw e
                    }
                    if (awaited === suspended) {
                        return suspended
                    }
                    outcome = awaited
                }
                // The helper job is cancelled once the task has finished.
                job.cancel(null)
                output = outcome
                return output
            }
            25 -> {
                val suspended = COROUTINE_SUSPENDED
                val started = this.flag
                if (started) {
                    if (started) {
                        ResultChecks.throwOnFailure(result)
                        return outcome
                    }
                    Errors.throwIllegalState("call to 'resume' before 'invoke' with coroutine")
                } else {
                    ResultChecks.throwOnFailure(result)
                    // Runs the block with the classifier only when one is present. A null
                    // classifier makes the body return null without suspending. On resume, the
                    // incoming result is returned as the block's result.
                    val classifier = firstValue as TextClassifier?
                    if (classifier != null) {
                        val block = secondValue as Function2<Any?, Any?, Any?>
                        this.flag = true
                        outcome = block.invoke(classifier, this)
                        if (outcome === suspended) {
                            outcome = suspended
                        }
                        return outcome
                    }
                }
                outcome = null
                return outcome
            }
            26 -> {
                val suspended = COROUTINE_SUSPENDED
                val started = this.flag
                if (started) {
                    if (started) {
                        // On resume, the mutable editor saved in firstValue becomes the result, so
                        // both paths return the same object.
                        output = firstValue as MutablePreferences
                        ResultChecks.throwOnFailure(result)
                    } else {
                        Errors.throwIllegalState("call to 'resume' before 'invoke' with coroutine")
                    }
                } else {
                    ResultChecks.throwOnFailure(result)
                    // Makes a mutable copy of the editor, saves it in firstValue for a resume, and
                    // lets the updater edit it. When the update suspends, so does the body;
                    // otherwise the body returns the mutable editor itself.
                    output = (firstValue as MutablePreferences).toMutable()
                    val updater = secondValue as PreferenceUpdater
                    this.firstValue = output
                    this.flag = true
                    val updateResult: Any? = updater.update(output, this)
                    if (updateResult === suspended) {
                        output = suspended
                    }
                }
                return output
            }
            27 -> {
                // Stores text under textKey, or removes that key when text is null. It then
                // removes heatmapJson if flag is true, otherwise commitsJson, and always removes
                // status. Example: null text with flag true removes textKey, heatmapJson and
                // status. This body never checks flag as a started marker and never suspends.
                val textKey = WidgetKeys.repo
                val editor = firstValue as MutablePreferences
                ResultChecks.throwOnFailure(result)
                val text = secondValue as String?
                if (text == null) {
                    editor.remove(textKey)
                } else {
                    editor.set(textKey, text)
                }
                editor.remove(if (this.flag) WidgetKeys.heatmapJson else WidgetKeys.commitsJson)
                editor.remove(WidgetKeys.status)
                return Unit
            }
            28 -> {
                val suspended = COROUTINE_SUSPENDED
                val started = this.flag
                if (started) {
                    if (started) {
                        ResultChecks.throwOnFailure(result)
                    } else {
                        Errors.throwIllegalState("call to 'resume' before 'invoke' with coroutine")
                        outcome = null
                    }
                } else {
                    ResultChecks.throwOnFailure(result)
                    // Hands the activity and the widget id holder to WidgetRefresher and returns
                    // its result, or the suspended marker, unchanged.
                    val refresher = WidgetRefresher
                    val activity = firstValue as RepoPickerActivity
                    val holder = secondValue as WidgetGlanceId
                    this.flag = true
                    outcome = suspend { refresher.refreshWidget(activity, holder) }.startCoroutineUninterceptedOrReturn(this)
                    if (outcome === suspended) {
                        outcome = suspended
                    }
                }
                return outcome
            }
            else -> {
                val suspended = COROUTINE_SUSPENDED
                val started = this.flag
                if (started) {
                    if (started) {
                        ResultChecks.throwOnFailure(result)
                        output = Unit
                    } else {
                        Errors.throwIllegalState("call to 'resume' before 'invoke' with coroutine")
                    }
                } else {
                    ResultChecks.throwOnFailure(result)
                    // Collects the host's interactions into a CollectorLambda holding the host and
                    // the receiver scope. As in opcode 17, the first run always reports suspension
                    // and a resume returns Unit.
                    val scope = firstValue as CoroutineScope
                    val host = secondValue as InteractionHost
                    val flow = host.interactionSource.interactions
                    val collector = CollectorLambda(host, scope, 4.toByte())
                    this.flag = true
                    SharedFlowRef.collectInto(flow, collector, this)
                    output = suspended
                }
                return output
            }
        }
    }
}
