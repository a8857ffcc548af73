/*
 * Type-1 fragment listener. Its removeSwipeRefreshing clears progress on the fragment's view
 * state, so progress is removed after every outcome and no swipe layout is involved.
 */
package ru.taltavia.faktura.jur.api.network.listener;

import android.support.annotation.NonNull;

import ru.taltavia.faktura.jur.ui.fragment.DataDroidFragment;

public abstract class OverContentRequestListener<Fragment extends DataDroidFragment> extends FragmentListener<Fragment> {
    public OverContentRequestListener(@NonNull Fragment fragment) {
        super(fragment);
    }

    @Override
    protected void removeSwipeRefreshing() {
        if (null != getViewState()) getViewState().setProgressRemove();
    }

    @Override
    public int getType() {
        return 1;
    }

}
