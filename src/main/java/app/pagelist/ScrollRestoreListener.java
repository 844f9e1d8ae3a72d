/*
 * Restores the default view's saved scroll offsets after layout: it reads the cached scrollX and
 * scrollY for the page's root and instance, and scrolls only when both are cached and at least one
 * is positive.
 */
package app.pagelist;

import android.view.ViewTreeObserver;

import com.quaridor.ccmd.ui.PageComponent;

class ScrollRestoreListener implements ViewTreeObserver.OnGlobalLayoutListener {
    final ListPageView page;

    ScrollRestoreListener(ListPageView listPageView) {
        this.page = listPageView;
    }

    @Override
    public void onGlobalLayout() {
        Integer storedScrollX = PageComponent.getCachedInteger(page.getRoot().getName(), page.instanceId, "scrollX");
        Integer storedScrollY = PageComponent.getCachedInteger(page.getRoot().getName(), page.instanceId, "scrollY");
        if (storedScrollX == null || storedScrollY == null) {
            return;
        }
        if (storedScrollX <= 0 && storedScrollY <= 0) {
            return;
        }
        // The listener is not removed after use, so this runs on every layout pass of the view.
        ListPageView.getScrollView(page).scrollTo(storedScrollX, storedScrollY);
    }
}
