/*
 * Runs after a scroll state change of a snap-mode group list and turns the first completely
 * visible position into the page's selection: it writes it to the VariableStore counter named by
 * the binding plus "[selected]", sets the page's target index, then stores it as the last cursor
 * position.
 */
package app.pagelist;

import androidx.recyclerview.widget.RecyclerView;

import app.action2.VariableStore;

/**
 * Only an idle newState in snap mode publishes a position. The same position is never published
 * twice in a row.
 */
class ScrollIdleRunnable implements Runnable {
    final PageScrollListener listener;
    final int newState;

    ScrollIdleRunnable(PageScrollListener listener, int newState) {
        this.listener = listener;
        this.newState = newState;
    }

    @Override
    public void run() {
        if (newState != RecyclerView.SCROLL_STATE_IDLE) {
            return;
        }
        if (!listener.page.isSnapMode()) {
            return;
        }
        int firstVisibleItem = Integer.parseInt("0") != 0 ? 1 : listener.linearLayoutManager.findFirstCompletelyVisibleItemPosition();
        if (ListPageView.getLastCursorPosition(listener.page) == firstVisibleItem) {
            return;
        }
        // Example: binding "items" and position 3 give the string "items[selected]:3".
        VariableStore.getInstance().parseCounter(listener.page.getBinding() + "[selected]:" + firstVisibleItem);
        listener.page.setTargetIndex(firstVisibleItem);
        ListPageView.setLastCursorPosition(listener.page, firstVisibleItem);
    }
}
