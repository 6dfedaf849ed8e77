/*
 * Starts paging for a RecyclerView with a linear layout: after each scroll it checks whether the
 * last item is in view and calls loadMore unless the subclass reports that it is loading or on the
 * last page. Subclasses hold all the paging state.
 */
package com.net.stats;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

public abstract class EndlessScrollListener extends RecyclerView.OnScrollListener {

    private LinearLayoutManager layoutManager;

    protected EndlessScrollListener(LinearLayoutManager layoutManager) {
        this.layoutManager = layoutManager;
    }

    @Override
    public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
        super.onScrolled(recyclerView, dx, dy);

        int visibleItemCount = layoutManager.getChildCount();
        int firstVisibleItem = layoutManager.findFirstVisibleItemPosition();
        int totalItemCount = layoutManager.getItemCount();

        // With the first visible item at 15, 5 items visible and 20 in all, 15 + 5 >= 20, so
        // loading starts; a negative first position means nothing is laid out yet.
        if (!isLastPage() && !isLoading()
                && (firstVisibleItem + visibleItemCount >= totalItemCount)
                && firstVisibleItem >= 0) {
            loadMore();
        }
    }

    /**
     * Must become true before loadMore returns, or every later scroll event with the last item
     * visible calls loadMore again.
     */
    public abstract boolean isLoading();

    public abstract boolean isLastPage();

    protected abstract void loadMore();
}
