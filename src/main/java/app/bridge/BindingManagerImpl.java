package app.bridge;

import app.util.t_2;

import app.action2.VariableStore;

import com.melvero.common.data.IBindingManager;

/**
 * Forwards selected-index lookups for array items to the shared VariableStore instance.
 */
public final class BindingManagerImpl implements IBindingManager {
    @Override // com.melvero.common.data.IBindingManager
    public String getSelectedIndexFoArrayItem(String arrayItem) {
        t_2.f(arrayItem, "arrayItem");
        String counterValue = VariableStore.getInstance().getSelectedIndexFoArrayItem(arrayItem);
        t_2.e(counterValue, "getSelectedIndexFoArrayItem(...)");
        return counterValue;
    }
}
