/*
 * Immutable value holding a finished continuation's result together with its cancel handler,
 * onCancellation callback, idempotent-resume token and cancellation cause. cancel runs whichever
 * handlers are present through the given CancellableContinuationImpl, and isCancelled is true once
 * a cause is stored. copy and copy$default build altered copies, while equals, hashCode and
 * toString cover all five fields.
 */
package app.state;

import kotlin.jvm.functions.Function3;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;
import kotlinx.coroutines.CancelHandler;
import kotlinx.coroutines.CancellableContinuationImpl;

final class CompletedState {
    public final Object result;
    public final CancelHandler cancelHandler;
    public final Function3 onCancellation;
    public final Object idempotentResume;
    public final Throwable cancelCause;

    public CompletedState(Object result, CancelHandler cancelHandler, Function3 onCancellation, Object idempotentResume, Throwable cancelCause) {
        this.result = result;
        this.cancelHandler = cancelHandler;
        this.onCancellation = onCancellation;
        this.idempotentResume = idempotentResume;
        this.cancelCause = cancelCause;
    }

    // Each bit set in mask takes the field's current value instead of the given argument.
    public static CompletedState copy$default(CompletedState completedState, Object result, CancelHandler cancelHandler, Function3 onCancellation, Object idempotentResume, Throwable cancelCause, int mask, Object marker) {
        // For example, mask 5 sets bits 1 and 4, so the copy keeps this object's result and
        // onCancellation and takes the other three fields from the arguments.
        if ((mask & 1) != 0) {
            result = completedState.result;
        }
        if ((mask & 2) != 0) {
            cancelHandler = completedState.cancelHandler;
        }
        if ((mask & 4) != 0) {
            onCancellation = completedState.onCancellation;
        }
        if ((mask & 8) != 0) {
            idempotentResume = completedState.idempotentResume;
        }
        if ((mask & 16) != 0) {
            cancelCause = completedState.cancelCause;
        }
        return completedState.copy(result, cancelHandler, onCancellation, idempotentResume, cancelCause);
    }

    /**
     * This always builds a new object; the field objects themselves are shared with the source,
     * not copied.
     */
    public final CompletedState copy(Object result, CancelHandler cancelHandler, Function3 onCancellation, Object idempotentResume, Throwable cancelCause) {
        return new CompletedState(result, cancelHandler, onCancellation, idempotentResume, cancelCause);
    }

    /**
     * Only the cause decides this; the handlers play no part.
     */
    public final boolean isCancelled() {
        return this.cancelCause != null;
    }

    public final void cancel(CancellableContinuationImpl<?> cont, Throwable cause) {
        // The cancel handler runs before onCancellation, and any handler that is null is skipped.
        CancelHandler cancelHandler = this.cancelHandler;
        if (cancelHandler != null) {
            cont.callCancelHandler(cancelHandler, cause);
        }
        Function3 onCancellation = this.onCancellation;
        if (onCancellation != null) {
            // onCancellation receives both the cancellation cause and the stored result.
            cont.callOnCancellation(onCancellation, cause, this.result);
        }
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof CompletedState)) {
            return false;
        }
        CompletedState completedState = (CompletedState) other;
        // Intrinsics.areEqual treats two nulls as equal and otherwise calls equals.
        if (!Intrinsics.areEqual(this.result, completedState.result) || !Intrinsics.areEqual(this.cancelHandler, completedState.cancelHandler) || !Intrinsics.areEqual(this.onCancellation, completedState.onCancellation) || !Intrinsics.areEqual(this.idempotentResume, completedState.idempotentResume) || !Intrinsics.areEqual(this.cancelCause, completedState.cancelCause)) {
            return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        Object result = this.result;
        // Null fields add 0 and each step multiplies by 31; with a result hash of 2 and the other
        // fields null the steps give 62, 1922, 59582, 1847042, and that last value is returned.
        int hash = (result == null ? 0 : result.hashCode()) * 31;
        CancelHandler cancelHandler = this.cancelHandler;
        int hash2 = (hash + (cancelHandler == null ? 0 : cancelHandler.hashCode())) * 31;
        Function3 onCancellation = this.onCancellation;
        int hash3 = (hash2 + (onCancellation == null ? 0 : onCancellation.hashCode())) * 31;
        Object idempotentResume = this.idempotentResume;
        int hash4 = (hash3 + (idempotentResume == null ? 0 : idempotentResume.hashCode())) * 31;
        Throwable cause = this.cancelCause;
        return hash4 + (cause != null ? cause.hashCode() : 0);
    }

    @Override
    public String toString() {
        return "CompletedContinuation(result=" + this.result + ", cancelHandler=" + this.cancelHandler + ", onCancellation=" + this.onCancellation + ", idempotentResume=" + this.idempotentResume + ", cancelCause=" + this.cancelCause + ')';
    }

    /**
     * Bits 2, 4, 8 and 16 replace cancelHandler, onCancellation, idempotentResume and cancelCause
     * with null; bit 1 is not checked, so result always comes from the argument. With mask 6, for
     * example, both handlers become null.
     */
    public CompletedState(Object result, CancelHandler cancelHandler, Function3 onCancellation, Object idempotentResume, Throwable cancelCause, int mask, DefaultConstructorMarker constructorMarker) {
        this(result, (mask & 2) != 0 ? null : cancelHandler, (mask & 4) != 0 ? null : onCancellation, (mask & 8) != 0 ? null : idempotentResume, (mask & 16) != 0 ? null : cancelCause);
    }
}
