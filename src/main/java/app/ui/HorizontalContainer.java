/*
 * Horizontal container element: the shared list view, built with horizontal orientation for its
 * children.
 */
package app.ui;

import android.widget.LinearLayout;

import com.quaridor.ccmd.ui.PageComponent;

import app.action2.JsonData;
import app.pagelist.ListPageView;

/**
 * CONTAINERHORIZONTAL: the list view with its children laid out horizontally.
 */
public class HorizontalContainer extends ListPageView {

    public HorizontalContainer(JsonData data, PageComponent parent) {
        super(data, parent, LinearLayout.HORIZONTAL);
    }
}
