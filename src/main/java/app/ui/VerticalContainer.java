/*
 * Vertical container element: the shared list view, built with vertical orientation for its
 * children.
 */
package app.ui;

import android.widget.LinearLayout;

import com.quaridor.ccmd.ui.PageComponent;

import app.action2.JsonData;
import app.pagelist.ListPageView;

public class VerticalContainer extends ListPageView {

    /**
     * CONTAINERVERTICAL: the list view with its children laid out vertically.
     */
    public VerticalContainer(JsonData data, PageComponent parent){
        super(data, parent, LinearLayout.VERTICAL);
    }
}
