/*
 * Singleton one-argument function that, given an ActionDispatcher, asks the shared DataLoader2 to
 * load under the key "DELETEACCOUNT" with that dispatcher's activity and result data, and then
 * returns Unit.
 */
package app.account;

import app.action2.DataLoader2;
import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

import com.quaridor.ccmd.ui.ActionDispatcher;

final class DeleteAccountAction extends Lambda implements Function1 {
    public static final DeleteAccountAction INSTANCE = new DeleteAccountAction();

    DeleteAccountAction() {
        super(1);
    }

    @Override
    public Object invoke(Object actionHandler) {
        // An argument that is not an ActionDispatcher fails here with a ClassCastException before
        // any load starts.
        deleteAccount((ActionDispatcher) actionHandler);
        return Unit.INSTANCE;
    }

    public final void deleteAccount(ActionDispatcher actionHandler) {
        Intrinsics.checkNotNullParameter(actionHandler, "it");
        DataLoader2.Companion.getInstance().load(actionHandler.getActivity(), "DELETEACCOUNT", actionHandler.getResultData());
    }
}
