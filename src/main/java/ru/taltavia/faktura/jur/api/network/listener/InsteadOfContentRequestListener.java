/*
 * Type-2 fragment listener. A connection error can be shown in the view state's error layout in
 * place of content, and finished, failed and custom-error requests all stop the pull-to-refresh
 * spinner.
 */
package ru.taltavia.faktura.jur.api.network.listener;

import android.support.annotation.NonNull;
import android.support.v4.widget.SwipeRefreshLayout;

import ru.taltavia.faktura.jur.ui.fragment.DataDroidFragment;

public abstract class InsteadOfContentRequestListener<Fragment extends DataDroidFragment>  extends FragmentListener<Fragment> {

    /**
     * May be null, in which case removeSwipeRefreshing does nothing.
     */
    private SwipeRefreshLayout swipeRefreshLayout;

    public InsteadOfContentRequestListener(@NonNull Fragment fragment, SwipeRefreshLayout swipeRefreshLayout) {
        super(fragment);
        this.swipeRefreshLayout = swipeRefreshLayout;
    }

    @Override
    protected void removeSwipeRefreshing() {
        if (swipeRefreshLayout != null) {
            swipeRefreshLayout.setRefreshing(false);
        }
    }

    @Override
    public int getType() {
        return 2;
    }
}
