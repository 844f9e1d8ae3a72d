/*
 * Holds one value as a MutableStateFlow. Writers replace the value under a lock and wake every
 * collector's WaitSlot, and collectors loop, re-reading the value and emitting it when it differs.
 * Null is stored as the NULL marker, which keeps a stored null apart from the null "no
 * expectation" argument of updateState. A generation counter is odd while a writer is waking
 * slots, which lets other writers hand the wake-up work to the writer already in that loop.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package state

import java.util.concurrent.atomic.AtomicReferenceFieldUpdater
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.Job
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.CancellableFlow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.internal.AbstractSharedFlow
import kotlinx.coroutines.flow.internal.NULL

internal class ObservableState(
    initialState: Any?
) : AbstractSharedFlow<WaitSlot>(),
    MutableStateFlow<Any?>,
    CancellableFlow<Any?> {


    /**
     * Read and written only through stateUpdater, which needs this field to be volatile and named
     * _state.
     */
    @Volatile
    private var _state: Any? = initialState

    /**
     * Even when no wake pass is running and odd while one writer loops over the slots. A writer
     * that arrives during that pass adds 2, which keeps the count odd but changes it, and this
     * tells the looping writer to wake the slots again.
     */
    private var generation = 0

    /**
     * Returns false only when expectedState is non-null and differs from the stored value; an
     * equal new value returns true without waking anyone. Example: generation 4 becomes 5 as
     * writer A wakes slots. Writer B then sets a value, sees 5 and makes it 7. A finds 7, not 5,
     * wakes the current slots again, finds 7 unchanged and stores 8.
     */
    private fun updateState(
        expectedState: Any?,
        newState: Any?
    ): Boolean {
        var toModify: Array<WaitSlot?>? = null
        var nextGeneration: Int
        synchronized(this) {
            val oldState = stateUpdater.get(this)
            if (expectedState != null && oldState != expectedState) return false
            if (oldState == newState) return true

            stateUpdater.set(this, newState)
            val curGeneration = generation
            if (curGeneration and 1 != 0) {
                // Modify is in progress, state change is enough, we don't need to initiate introspection.
                generation = curGeneration + 2
                return true
            }
            nextGeneration = curGeneration + 1
            generation = nextGeneration
            toModify = slots
        }
        while (true) {
            toModify?.forEach { it?.wakeWaiter() }
            synchronized(this) {
                val curGeneration = generation
                if (curGeneration == nextGeneration) {
                    generation = curGeneration + 1
                    return true
                }
                nextGeneration = curGeneration
                toModify = slots
            }
        }
    }

    /**
     * Emitting only replaces the value and never suspends, so a slow collector may see only the
     * latest of several writes.
     */
    override suspend fun emit(value: Any?) {
        this.value = value
    }

    /**
     * Never returns normally. previousState starts null, so the first read is always emitted, and
     * later reads are emitted only when not equal to the last one. ensureActive makes cancellation
     * stop the loop even when the loop would not suspend. When resetAndCheck returns true, a
     * writer woke the slot since the last reset, so the loop re-reads instead of suspending. The
     * slot is freed however the loop ends.
     */
    override suspend fun collect(collector: FlowCollector<Any?>): Nothing {
        val slot = allocateSlot()
        var previousState: Any? = null
        try {
            val job = coroutineContext[Job]
            while (true) {
                val newState = stateUpdater.get(this)
                job?.ensureActive()
                if (previousState == null || previousState != newState) {
                    collector.emit(if (newState === NULL) null else newState)
                    previousState = newState
                }
                if (!slot.resetAndCheck()) slot.awaitSlot()
            }
        } finally {
            freeSlot(slot)
        }
    }

    override val replayCache: List<Any?>
        get() = listOf(value)

    /**
     * Setting the value cannot fail, so this always reports success.
     */
    override fun tryEmit(value: Any?): Boolean {
        this.value = value
        return true
    }

    override fun resetReplayCache() {
        throw UnsupportedOperationException("MutableStateFlow.resetReplayCache is not supported")
    }

    /**
     * A null expect or update is mapped to NULL, so compareAndSet(null, x) succeeds only while the
     * stored value is NULL.
     */
    override fun compareAndSet(expect: Any?, update: Any?): Boolean =
        updateState(expect ?: NULL, update ?: NULL)

    override fun createSlot(): WaitSlot = WaitSlot()
    override fun createSlotArray(size: Int): Array<WaitSlot?> = arrayOfNulls(size)
    override var value: Any?
        get() = stateUpdater.get(this).let { if (it === NULL) null else it }
        set(value) {
            updateState(null, value ?: NULL)
        }

    companion object {
        @Suppress("UNCHECKED_CAST")
        private val stateUpdater =
            AtomicReferenceFieldUpdater.newUpdater(
                ObservableState::class.java,
                Any::class.java,
                "_state"
            ) as AtomicReferenceFieldUpdater<ObservableState, Any?>
    }

}
