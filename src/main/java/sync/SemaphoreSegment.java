package sync;

import java.util.concurrent.atomic.AtomicReferenceArray;

import kotlin.coroutines.CoroutineContext;

import kotlinx.coroutines.internal.Segment;
import kotlinx.coroutines.internal.Symbol;

final class SemaphoreSegment extends Segment<SemaphoreSegment> {
private final AtomicReferenceArray slots;

 public SemaphoreSegment(long id, SemaphoreSegment prev, int pointers) {
		super(id, prev, pointers);
		// Cell count must equal getNumberOfSlots, which reads the same size.
		this.slots = new AtomicReferenceArray<Object>(SemaphoreKt.segmentSize());
	}

	@Override
	public int getNumberOfSlots() {
		return SemaphoreKt.segmentSize();
	}

	@Override
	public void onCancellation(int index, Throwable cause, CoroutineContext context) {
		AtomicReferenceArray<Object> cells = this.getSlots();
		Symbol cancelled = SemaphoreKt.getCancelled();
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
