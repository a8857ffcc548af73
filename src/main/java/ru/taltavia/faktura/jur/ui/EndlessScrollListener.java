/*
 * Drives page-by-page loading for a RecyclerView laid out by a LinearLayoutManager. On each scroll
 * event it compares the item count with the last known count. When no load is running, more data
 * remains and the user is near the end, it asks the subclass for the next page. The page number,
 * last count and loading flag can be stored in a Bundle by saveState and restored through the
 * constructor.
 */
package ru.taltavia.faktura.jur.ui;

import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;

/************************************************************************************************
 * Скроллер списков RecyclerView с добавлением данных по мере прокрутки.
 ************************************************************************************************/

public abstract class EndlessScrollListener extends RecyclerView.OnScrollListener {

    private static final String CURRENT_PAGE = "current_page_key";
    private static final String PREVIOUS_COUNT = "previous_count_key";
    private static final String LOADING = "loading_key";
    private static final int VISIBLE_THRESHOLD = 10;

    public static final int COUNT_FOR_PAGE = 40;
    public static final int FIRST_PAGE = 1;

    /**
     * Item count seen at the last check; a drop below it is treated as a reload of the list.
     */
    public int previousTotalItemCount = 0;

    private boolean loading = true;
    private int currentPage = FIRST_PAGE;

    private LinearLayoutManager linearLayoutManager;

    protected EndlessScrollListener(LinearLayoutManager linearLayoutManager, Bundle savedState) {
        this.linearLayoutManager = linearLayoutManager;

        if (savedState != null) {
            currentPage = savedState.getInt(CURRENT_PAGE);
            previousTotalItemCount = savedState.getInt(PREVIOUS_COUNT);
            loading = savedState.getBoolean(LOADING);
        }
    }

    @Override
    public void onScrolled(RecyclerView view, int dx, int dy) {
        super.onScrolled(view, dx, dy);

        int visibleItemCount = view.getChildCount();
        int totalItemCount = linearLayoutManager.getItemCount();
        int firstVisibleItem = linearLayoutManager.findFirstVisibleItemPosition();

        //Если список стал короче (данные перезагружены), начинаем с первой страницы
        if (totalItemCount < previousTotalItemCount) {
            currentPage = FIRST_PAGE;
            previousTotalItemCount = totalItemCount;
        }

        // The flag is read from the subclass on every scroll, so a restored value only lasts until
        // the first event. isLoading must turn true once onLoadMore starts a request, or the next
        // scroll asks for yet another page.
        loading = isLoading();
        if (loading && totalItemCount > previousTotalItemCount) {
            previousTotalItemCount = totalItemCount;
        }

        if (!loading && !isDataEnd()) {
            // Loads when the items below the visible window are no more than VISIBLE_THRESHOLD
            // past the first visible position. With 40 items, 8 visible and the first visible at
            // 22, 40 - 8 = 32 <= 22 + 10, so page 2 is requested.
            if (totalItemCount - visibleItemCount <= firstVisibleItem + VISIBLE_THRESHOLD) {
                currentPage++;
                onLoadMore(currentPage);
            }
        }
    }

    public void saveState(Bundle savedState) {
        savedState.putInt(CURRENT_PAGE, currentPage);
        savedState.putInt(PREVIOUS_COUNT, previousTotalItemCount);
        savedState.putBoolean(LOADING, loading);
    }

    public abstract void onLoadMore(int page);

    public abstract boolean isLoading();

    public abstract boolean isDataEnd();
}
