/*
 * Saves the carousel cursor after each scroll. It reads the first completely visible position,
 * falls back to the stored position when no item is fully visible, and writes only a changed
 * position to the scroll target, the page's last cursor and the cached "cursor" string.
 */
package app.pagelist;

import com.quaridor.ccmd.ui.PageComponent;

class CursorSaveRunnable implements Runnable {
    final CursorScrollListener listener;

    CursorSaveRunnable(CursorScrollListener listener) {
        this.listener = listener;
    }

    @Override
    public void run() {
        int firstVisibleItem = listener.linearLayoutManager.findFirstCompletelyVisibleItemPosition();
        // -1 means no item is fully visible; using the stored position makes the next check return
        // with nothing written.
        if (firstVisibleItem == -1) {
            firstVisibleItem = ListPageView.getLastCursorPosition(listener.page);
        }
        if (ListPageView.getLastCursorPosition(listener.page) == firstVisibleItem) {
            return;
        }
        if (listener.page.scrollTarget != null) {
            listener.page.scrollTarget.setTargetIndex(firstVisibleItem);
        }
        ListPageView.setLastCursorPosition(listener.page, firstVisibleItem);
        PageComponent.putCachedValue(listener.page.getRoot().getName(), listener.page.instanceId, "cursor", "" + ListPageView.getLastCursorPosition(listener.page));
    }
}
