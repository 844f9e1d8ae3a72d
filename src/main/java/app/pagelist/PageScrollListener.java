/*
 * Scroll listener for snap-mode group lists: each scroll delta goes straight to the page's
 * load-more check, and each state change is posted to the UI thread as a ScrollIdleRunnable that
 * publishes the selected position once the list is idle.
 */
package app.pagelist;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

class PageScrollListener extends RecyclerView.OnScrollListener {
    final LinearLayoutManager linearLayoutManager;
    final ListPageView page;

    PageScrollListener(ListPageView listPageView, LinearLayoutManager linearLayoutManager) {
        this.page = listPageView;
        this.linearLayoutManager = linearLayoutManager;
    }

    @Override
    public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
        page.getActivity().runOnUiThread(new ScrollIdleRunnable(this, newState));
    }

    @Override
    public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
        ListPageView.loadMoreFrom(page, this.linearLayoutManager, dy);
    }
}
