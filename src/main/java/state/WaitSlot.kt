/*
 * Gives each ObservableState collector a slot whose _state field moves between null (unallocated),
 * FREE, TAKEN (a wake-up is pending) and a suspended continuation. A collector calls resetAndCheck
 * and then awaitSlot to suspend. Writers call wakeWaiter, which either resumes the collector or
 * leaves TAKEN behind so the next check sees the change.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package state

import java.util.concurrent.atomic.AtomicReferenceFieldUpdater
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume
import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.flow.internal.AbstractSharedFlowSlot
import kotlinx.coroutines.flow.internal.EMPTY_RESUMES
import kotlinx.coroutines.internal.Symbol

private val FREE = Symbol("FREE")
private val TAKEN = Symbol("TAKEN")

internal class WaitSlot : AbstractSharedFlowSlot<Any?>() {

    // null when unused, FREE or TAKEN as markers, otherwise the suspended continuation
    @Volatile
    private var _state: Any? = null


    fun allocateFor(owner: ObservableState): Boolean {
        val updater = slotUpdater
        if (updater.get(this) != null) return false
        updater.set(this, FREE)
        return true
    }

    // If the compare-and-set from FREE fails, a writer has already set TAKEN, so the coroutine
    // resumes at once and the collector re-reads the state.
    suspend fun awaitSlot() = suspendCancellableCoroutine<Unit> { cont ->
        val updater = getUpdater()
        if (!updater.compareAndSet(this, FREE, cont)) cont.resume(Unit)
    }

    override fun allocateLocked(owner: Any?): Boolean = allocateFor(owner as ObservableState)

    override fun freeLocked(owner: Any?): Array<Continuation<Unit>?> =
        releaseWaiters(owner as ObservableState)

    // Returns EMPTY_RESUMES because freeing leaves no continuation for the caller to resume.
    fun releaseWaiters(owner: ObservableState): Array<Continuation<Unit>?> {
        slotUpdater.set(this, null)
        return EMPTY_RESUMES
    }

    // Retries until a compare-and-set wins against racing callers. It does nothing for an
    // unallocated slot or one already TAKEN, turns FREE into TAKEN, and swaps a waiting
    // continuation for FREE before resuming it.
    fun wakeWaiter() {
        val updater = getUpdater()
        while (true) {
            val cur = updater.get(this) ?: return
            when {
                cur === TAKEN -> return
                cur === FREE -> if (updater.compareAndSet(this, cur, TAKEN)) return
                else -> if (updater.compareAndSet(this, cur, FREE)) {
                    (cur as CancellableContinuation<Unit>).resume(Unit)
                    return
                }
            }
        }
    }

    // The slot must be allocated, since the !! fails on null. Returns whether a wake-up arrived
    // since the last reset and leaves the slot FREE either way.
    fun resetAndCheck(): Boolean = slotUpdater.getAndSet(this, FREE)!! == TAKEN

    companion object {
        @Suppress("UNCHECKED_CAST")
        private val slotUpdater =
            AtomicReferenceFieldUpdater.newUpdater(
                WaitSlot::class.java,
                Any::class.java,
                "_state"
            ) as AtomicReferenceFieldUpdater<WaitSlot, Any?>

        fun getUpdater(): AtomicReferenceFieldUpdater<WaitSlot, Any?> = slotUpdater
    }
}
