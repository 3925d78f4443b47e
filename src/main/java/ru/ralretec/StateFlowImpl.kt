package ru.ralretec

import java.util.concurrent.atomic.AtomicReferenceFieldUpdater
import kotlinx.coroutines.Job
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlin.coroutines.resume

class StateFlowImpl<T>(
    initialState: Any?
) : AbstractSharedFlow(), MutableStateFlow<T>, FlowCollector<T> {
    // Read and written only through stateUpdater, which looks this field up by name
    @Volatile
    private var `_state$volatile`: Any? = initialState
    /**
     * Even means no update is in progress; odd means a setter is waking collectors. Another setter
     * adds 2 (5 -> 7), keeping it odd and making the waking setter scan again.
     */
    var sequence: Int = 0

    @Suppress("UNCHECKED_CAST")
    var value: T
        get() {
            val state = stateUpdater.get(this)
            // NULL stands in for a null T, so a stored null value reads back as null.
            return (if (state === NULL) null else state) as T
        }
        set(value) {
            // A null value is stored as NULL, so an emitted null is distinct from "nothing
            // delivered yet" in collect.
            val newState = value ?: NULL
            var curSequence: Int
            var curSlots: Array<StateFlowSlot?>?
            synchronized(this) {
                // An equal value changes nothing and wakes no collector.
                if (stateUpdater.get(this) == newState) return
                stateUpdater.set(this, newState)
                curSequence = sequence
                // Another setter is already waking collectors; it will see the changed sequence
                // and rescan with this value.
                if (curSequence and 1 != 0) {
                    sequence = curSequence + 2 // change sequence
                    return // someone else did update
                }
                curSequence++ // make odd sequence
                sequence = curSequence
                curSlots = slots
            }
            // Collectors are woken outside the lock.
            while (true) {
                curSlots?.forEach { slot ->
                    if (slot == null) return@forEach
                    while (true) {
                        val s = slot.state.get()
                        if (s == null || s === RESUMED) break // slot is free or already marked
                        // PENDING means the collector has not suspended yet; RESUMED lets it skip
                        // suspending on its next pass.
                        if (s === PENDING) {
                            if (slot.state.compareAndSet(s, RESUMED)) break
                        } else if (slot.state.compareAndSet(s, PENDING)) {
                            // a suspended collector waits here: wake it up
                            (s as CancellableContinuationImpl<Unit>).resume(Unit)
                            break
                        }
                    }
                }
                synchronized(this) {
                    val seq = sequence
                    // An unchanged sequence means no setter ran during the scan.
                    if (seq == curSequence) { // nothing changed, we are done
                        sequence = curSequence + 1 // make even sequence
                        return
                    }
                    // reread everything for the next loop
                    curSlots = slots
                    curSequence = seq
                }
            }
        }

    override suspend fun emit(value: T) {
        this.value = value
    }

    @Suppress("UNCHECKED_CAST")
    override suspend fun collect(collector: FlowCollector<T>): Nothing {
        val slot = synchronized(this) {
            var curSlots = slots
            if (curSlots == null) {
                // The first collector gets 2 slots; a full array doubles, so at least one slot is
                // free.
                curSlots = arrayOfNulls<StateFlowSlot>(2)
                slots = curSlots
            } else if (nCollectors >= curSlots.size) {
                curSlots = curSlots.copyOf(curSlots.size * 2)
                slots = curSlots
            }
            var index = nextIndex
            var allocated: StateFlowSlot
            // find a free slot, starting at nextIndex
            do {
                var candidate = curSlots[index]
                if (candidate == null) {
                    candidate = StateFlowSlot()
                    curSlots[index] = candidate
                }
                allocated = candidate
                index++
                if (index >= curSlots.size) index = 0
            } while (allocated.state.get() != null)
            // Claims the slot before the lock is released, so no other collector takes it.
            allocated.state.set(PENDING)
            nextIndex = index
            nCollectors++
            allocated
        }
        try {
            val collectorJob = currentCoroutineContext()[Job]
            // Null means nothing delivered yet, so the first pass always emits.
            var oldState: Any? = null // previously emitted T!! | NULL
            // The loop is arranged so that it starts delivering current value without waiting first
            while (true) {
                // Use the most recent state here to ensure the best possible conflation of stale values
                val newState = stateUpdater.get(this)
                // Checked on each pass because emit may return without suspending.
                if (collectorJob != null && !collectorJob.isActive) {
                    throw collectorJob.getCancellationException()
                }
                // Conflate value emissions using equality
                if (oldState == null || oldState != newState) {
                    collector.emit((if (newState === NULL) null else newState) as T)
                    oldState = newState
                }
                // try fast-path without suspending first, only suspend for new values when needed
                if (slot.state.getAndSet(PENDING)!! !== RESUMED) {
                    suspendCancellableCoroutine<Unit> { cont ->
                        if (!slot.state.compareAndSet(PENDING, cont)) cont.resume(Unit)
                    }
                }
            }
        } finally {
            // Runs on every exit, including the cancellation thrown above.
            freeSlot(slot)
        }
    }

    companion object {
        @JvmField
        val stateUpdater = AtomicReferenceFieldUpdater.newUpdater(
            StateFlowImpl::class.java, Any::class.java, "_state\$volatile")
    }
}
