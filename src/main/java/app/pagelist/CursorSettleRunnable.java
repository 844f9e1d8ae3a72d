package app.pagelist;

import androidx.recyclerview.widget.RecyclerView;

/**
 * On an idle newState in snap mode, this records the position and fires the last visible child's
 * view event, even when the position is unchanged.
 */
class CursorSettleRunnable implements Runnable {
    final CursorScrollListener listener;
    final int newState;

    CursorSettleRunnable(CursorScrollListener listener, int newState) {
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
        if (ListPageView.getLastCursorPosition(listener.page) != firstVisibleItem) {
            ListPageView.setLastCursorPosition(listener.page, firstVisibleItem);
        }
        ListPageView.selectLastVisibleFrom(listener.page, listener.linearLayoutManager);
    }
}
