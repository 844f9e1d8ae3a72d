/*
 * Scroll listener for carousel lists that posts every event to the activity's UI thread: each
 * scroll delta queues a cursor save, and each state change queues the settle step, which acts only
 * on idle in snap mode.
 */
package app.pagelist;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

class CursorScrollListener extends RecyclerView.OnScrollListener {
    final LinearLayoutManager linearLayoutManager;
    final ListPageView page;

    CursorScrollListener(ListPageView listPageView, LinearLayoutManager linearLayoutManager) {
        this.page = listPageView;
        this.linearLayoutManager = linearLayoutManager;
    }

    @Override
    public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
        // getActivity() must be non-null whenever scroll events arrive.
        page.getActivity().runOnUiThread(new CursorSettleRunnable(this, newState));
    }

    @Override
    public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
        page.getActivity().runOnUiThread(new CursorSaveRunnable(this));
    }
}
