package app.ui;

import com.quaridor.ccmd.ui.PageComponent;

import app.action2.JsonData;
import app.pagelist.ListPageView;

/**
 * CONTAINERHORIZONTAL: the list view with index 0, so its children are laid out horizontally.
 */
public class ElementView extends ListPageView {

    public ElementView(JsonData data, PageComponent parent) {
        super(data, parent, 0);
    }
}
