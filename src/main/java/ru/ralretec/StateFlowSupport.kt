package ru.ralretec

import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.flow.Flow

/** Marks a null value in the state slot, so a stored null differs from "nothing delivered yet". */
@JvmField
val NULL: Any = Any()

/** A collector slot that is taken but not suspended yet. */
@JvmField
val PENDING: Any = Any()

/** A slot whose collector must look at the state again before it suspends. */
@JvmField
val RESUMED: Any = Any()

typealias CancellableContinuationImpl<T> = kotlinx.coroutines.CancellableContinuation<T>

interface MutableStateFlow<T> : Flow<T>

/** One collector's place: null when free, PENDING, RESUMED or the suspended continuation. */
class StateFlowSlot {
    val state = AtomicReference<Any?>(null)
}

/** The collector slots of a state flow, guarded by the flow's own lock. */
abstract class AbstractSharedFlow {
    var slots: Array<StateFlowSlot?>? = null
    var nCollectors: Int = 0
    var nextIndex: Int = 0

    protected fun freeSlot(slot: StateFlowSlot) {
        synchronized(this) {
            nCollectors--
            if (nCollectors == 0) nextIndex = 0
            slot.state.set(null)
        }
    }
}
