/*
 * Passes each status string that a handler reports during an API action on to the dispatcher's
 * reportStatus. dispatchApiAction creates one of these for every handler call, tied to its
 * dispatcher.
 */
package com.quaridor.ccmd.ui;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

final class ExecuteApiActionCallback extends Lambda implements Function1 {
    final ActionDispatcher action;

    ExecuteApiActionCallback(ActionDispatcher actionDispatcher) {
        super(1);
        this.action = actionDispatcher;
    }

    /**
     * Generic Kotlin entry point; the argument must be a String or the cast throws
     * ClassCastException.
     */
    public /* bridge */ /* synthetic */ Object invoke(Object obj) {
        forwardResult((String) obj);
        return Unit.INSTANCE;
    }

    public final void forwardResult(String status) {
        // A null status throws here and never reaches the dispatcher.
        Intrinsics.checkNotNullParameter(status, "it");
        this.action.reportStatus(status);
    }
}
