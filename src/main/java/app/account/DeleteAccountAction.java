package app.account;

import app.action2.DataLoader2;
import app.core.UnitResult;
import app.function.OnCancellation;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

import com.quaridor.ccmd.ui.ActionHandler;

final class DeleteAccountAction extends Lambda implements OnCancellation {
    /**
     * Shared stateless instance; it holds no fields.
     */
    public static final DeleteAccountAction INSTANCE = new DeleteAccountAction();

    DeleteAccountAction() {
        super(1);
    }

    @Override
    public Object invoke(Object actionHandler) {
        // Any argument that is not an ActionHandler throws ClassCastException.
        deleteAccount((ActionHandler) actionHandler);
        return UnitResult.INSTANCE;
    }

    public final void deleteAccount(ActionHandler actionHandler) {
        Intrinsics.checkNotNullParameter(actionHandler, "it");
        // Uses the same "DELETEACCOUNT" name as the helper and writes into the handler's own
        // result data.
        DataLoader2.INSTANCE.getAppContext().loadData(actionHandler.getActivity(), "DELETEACCOUNT", actionHandler.getResultData());
    }
}
