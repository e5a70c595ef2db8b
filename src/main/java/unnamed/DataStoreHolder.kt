/*
 * Keeps store state in a MutableValueFlow that callers can collect, read or replace. setData
 * updates it with a compare-and-set loop. An error or uninitialized state is replaced by any new
 * state, a data state only by a strictly newer version, and a closed state stays as it is.
 */
package unnamed

class DataStoreHolder {
    @JvmField
    val state: MutableValueFlow<Any?>

    constructor() {
        this.state = ValueFlows.create(UninitializedState.INSTANCE)
    }

    constructor(size: Int) {
        this.state = ValueFlows.create(IntArray(size))
    }

    suspend fun editAsync(collector: FlowCollector) {
        this.state.collect(collector)
    }

    fun getData(): StoreState {
        return this.state.value as StoreState
    }

    fun setData(newState: StoreState) {
        var previous: Any?
        var next: Any?
        val state = this.state
        // Repeats if another writer changed state between the read and compareAndSet; nulls are
        // swapped for FlowSymbols.NULL before comparing.
        do {
            previous = state.value
            next = previous as StoreState?
            if (next is ErrorState || next == UninitializedState.INSTANCE) {
                next = newState
            } else if (next is DataState) {
                // With version 3 stored, a version 3 update leaves it and version 4 replaces it.
                if (newState.version > next.version) {
                    next = newState
                }
            } else if (next !is ClosedState) {
                if (next is InvalidState) {
                    Errors.throwIllegalState("This is a bug in DataStore. Please file a bug at: https://issuetracker.google.com/issues/new?component=907884&template=1466542")
                    return
                }
                Errors.noWhenBranch()
                return
            }

            val nullSymbol = FlowSymbols.NULL
            if (previous == null) {
                previous = nullSymbol
            }
            if (next == null) {
                next = nullSymbol
            }
        } while (!state.compareAndSet(previous, next))
    }
}
