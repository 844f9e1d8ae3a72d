/*
 * Answers the selected-index query by returning the counter value VariableStore holds for the
 * given array item name, throwing NullPointerException on a null argument or a null stored value.
 */
package app.bridge;

import kotlin.jvm.internal.Intrinsics;

import app.action2.VariableStore;

import com.melvero.common.data.IBindingManager;

public final class BindingManagerImpl implements IBindingManager {
    @Override // com.melvero.common.data.IBindingManager
    public String getSelectedIndexFoArrayItem(String arrayItem) {
        Intrinsics.checkNotNullParameter(arrayItem, "arrayItem");
        String counterValue = VariableStore.getInstance().getCounterValue(arrayItem);
        Intrinsics.checkNotNullExpressionValue(counterValue, "getSelectedIndexFoArrayItem(...)");
        return counterValue;
    }
}
