package app.ui;

import com.quaridor.ccmd.ui.PageComponent;

import app.action2.JsonData;
import app.pagelist.ListPageView;

public class ActionInitializer extends ListPageView {

    /**
     * Always passes 1 as the list view's third constructor argument.
     */
    public ActionInitializer(JsonData data, PageComponent parent){
        super(data, parent, 1);
    }
}
