package sync;

import java.util.concurrent.atomic.AtomicReferenceArray;

import kotlin.coroutines.CoroutineContext;

import kotlinx.coroutines.internal.Segment;
import kotlinx.coroutines.internal.Symbol;
import kotlinx.coroutines.sync.SemaphoreKt;

final class SemaphoreSegment extends Segment<SemaphoreSegment> {
private final AtomicReferenceArray slots;

 public SemaphoreSegment(long id, SemaphoreSegment prev, int pointers) {
		super(id, prev, pointers);
		// Cell count must equal getMaxSlots, which reads the same size.
		this.slots = new AtomicReferenceArray<Object>(SemaphoreKt.access$getSEGMENT_SIZE$p());
	}

	@Override
	public int getNumberOfSlots() {
		return SemaphoreKt.access$getSEGMENT_SIZE$p();
	}

	@Override
	public void onCancellation(int index, Throwable cause, CoroutineContext context) {
		AtomicReferenceArray<Object> cells = this.getSlots();
		Symbol cancelled = SemaphoreKt.access$getCANCELLED$p();
		// The cell holds the cancelled marker before cleanup runs; keep this order.
		cells.set(index, cancelled);
		this.onSlotCleaned();
	}

	public final AtomicReferenceArray getSlots() {
		return this.slots;
	}

	@Override
	public String toString() {
		return "SemaphoreSegment[id=" + this.id + ", hashCode=" + this.hashCode() + ']';
	}
}
