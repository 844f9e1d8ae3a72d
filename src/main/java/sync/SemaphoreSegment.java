package sync;

import java.util.concurrent.atomic.AtomicReferenceArray;

import coroutines.CoroutineContext;

import internal.Segment;
import internal.Symbol;

final class SemaphoreSegment extends Segment {
private final AtomicReferenceArray slots;

 public SemaphoreSegment(long id, SemaphoreSegment prev, int pointers) {
		super(id, prev, pointers);
		// Cell count must equal getMaxSlots, which reads the same size.
		this.slots = new AtomicReferenceArray<Object>(SemaphoreKt.segmentSize());
	}

	@Override
	public int getMaxSlots() {
		return SemaphoreKt.segmentSize();
	}

	@Override
	public void onCancellation(int index, Throwable cause, CoroutineContext context) {
		AtomicReferenceArray<Object> cells = this.getSlots();
		Symbol taken = SemaphoreKt.getTaken();
		// The cell holds the taken marker before cleanup runs; keep this order.
		cells.set(index, taken);
		this.cleanup();
	}

	public final AtomicReferenceArray getSlots() {
		return this.slots;
	}

	@Override
	public String toString() {
		return "SemaphoreSegment[id=" + this.id + ", hashCode=" + this.hashCode() + ']';
	}
}
