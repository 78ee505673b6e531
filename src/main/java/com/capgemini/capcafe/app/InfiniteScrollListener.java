package com.capgemini.capcafe.app;

import android.widget.AbsListView;
import android.widget.ListView;

/**
 * Calls loadNextItems with page 1, 2, 3... when the list's end is visible and the previous load
 * has grown the item count.
 */
public abstract class InfiniteScrollListener implements AbsListView.OnScrollListener {

    //It holds the current page number we are on
    private int currentPage = 1;
    //It holds the total item count after last load
    private int previousTotalItemCount = 0;
    //True if we are still waiting for the last set of data to load.
    private boolean loading = true;

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem,
                         int visibleItemCount, int totalItemCount) {

        // sanity check
        if (view instanceof ListView
                && ((ListView) view).getFooterViewsCount() == totalItemCount // no need
                ) {
            return;
        }

        // Loading ends only when the total count grows; if a load adds nothing, no further page is
        // requested until reset.
        if (totalItemCount > previousTotalItemCount) {
            if (loading) {
                loading = false;
                this.previousTotalItemCount = totalItemCount;
            }
        }
        // True when the last item is visible, e.g. total 20, visible 5, first visible 15.
        if ((totalItemCount - visibleItemCount) <= firstVisibleItem
                && !loading) {
            loading = true;
            loadNextItems(currentPage++);
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {

        // not used in this case.
    }

    // call this method once new page is availble.
    public void reset() {
        this.loading = true;
        this.currentPage = 1;
        this.previousTotalItemCount = 0;
    }


    // Loads more items.
    public abstract void loadNextItems(int currentpage);

}
