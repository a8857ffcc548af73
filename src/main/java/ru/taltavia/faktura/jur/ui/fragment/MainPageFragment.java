/*
 * Builds the main page: a totals block above a child TabsOperationsFragment, inside a
 * swipe-to-refresh layout with a collapsing app bar. Totals come from the saved state or from a
 * GetTotalAmounts request, whose listener stores them, rebuilds the totals views and reveals the
 * content. Pull-to-refresh and organization changes clear the totals, request them again and tell
 * the child list to reload. App bar offset changes enable the swipe only when the bar is fully
 * expanded; that listener is added in onResume and removed in onPause.
 */
package ru.taltavia.faktura.jur.ui.fragment;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.CoordinatorLayout;
import android.support.v4.app.FragmentManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import ru.taltavia.faktura.jur.R;
import ru.taltavia.faktura.jur.api.network.listener.InsteadOfContentRequestListener;
import ru.taltavia.faktura.jur.api.network.request.GetTotalAmounts;
import ru.taltavia.faktura.jur.datamanager.BanksHelper;
import ru.taltavia.faktura.jur.model.TotalsInfo;
import ru.taltavia.faktura.jur.ui.inner.FadeScrollBehavior;
import ru.taltavia.faktura.jur.ui.view.ExpandableLayout;
import ru.taltavia.faktura.jur.ui.view.SwipeRefreshExtendLayout;
import ru.taltavia.faktura.jur.ui.view.TotalExpandableLayout;
import ru.taltavia.faktura.jur.ui.view.ViewState;
import ru.taltavia.faktura.jur.ui.view.ViewStateInterface;
import ru.taltavia.faktura.jur.utils.UiUtils;

public class MainPageFragment extends DataDroidFragment
        implements View.OnClickListener,
        BanksHelper.Changed, SwipeRefreshLayout.OnRefreshListener, ExpandableLayout.OnStateChangedListener,
        AppBarLayout.OnOffsetChangedListener {

    private static final String TOTALS_INFO_KEY = "totals_key";
    /**
     * null means the totals are not loaded; this decides full-screen progress versus added
     * progress, whether content is shown, and whether the swipe indicator stops.
     */
    private TotalsInfo totalsInfo;
    private TotalExpandableLayout totalsBlocks;
    private SwipeRefreshExtendLayout swipeLayout;
    private ViewState viewState;
    private TabsOperationsFragment operationsFragment;
    /**
     * Created with the fragment, so a new view reuses the same behavior and re-points it at the
     * new views.
     */
    private FadeScrollBehavior scrollBehavior = new FadeScrollBehavior();
    private CoordinatorLayout coordinatorLayout;
    private AppBarLayout appBarLayout;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View view = inflater.inflate(R.layout.fragment_main_page, container, false);
        viewState = new ViewState(view, savedInstanceState, true);
        totalsBlocks = view.findViewById(R.id.totals_view);
        totalsBlocks.setOnStateChangedListener(this);
        swipeLayout = view.findViewById(R.id.content);
        swipeLayout.setOnRefreshListener(this);
        UiUtils.setColorSchemeResources(swipeLayout);

        coordinatorLayout = swipeLayout.findViewById(R.id.coordinator_layout);
        appBarLayout = coordinatorLayout.findViewById(R.id.appbar);

        scrollBehavior.setThresholdView(getAppToolBar());

        FragmentManager fm = getChildFragmentManager();
        // Looks up an existing child first, so after recreation the restored list is reused
        // instead of a second one being added.
        operationsFragment = (TabsOperationsFragment) fm.findFragmentById(R.id.container);
        if (operationsFragment == null) {
            operationsFragment = TabsOperationsFragment.withMaxSize(15);
            // Add the fragment
            fm.beginTransaction().replace(R.id.container, operationsFragment, null)
                    .commit();
        }
        // The swipe layout asks the child list whether it can scroll up, so pulling only refreshes
        // once the list is at its top.
        swipeLayout.setOnChildScrollUpCallback(operationsFragment);

        if (savedInstanceState != null) {
            totalsInfo = savedInstanceState.getParcelable(TOTALS_INFO_KEY);
        }
        // Restored totals are redrawn without a network call; otherwise they are requested and the
        // progress state stays until they arrive.
        if (totalsInfo == null) {
            requestTotals();
        } else {
            updateTotals();
        }
        tryShowContent();
        return view;
    }

    @Override
    public void setTitle() {
        setTitles(BanksHelper.getCurrentOrgName(), BanksHelper.getCurrentBankName());
    }

    //Обновление положения заголовка при скроле контента
    @Override
    public void onOffsetChanged(AppBarLayout appBarLayout, int verticalOffset) {
        // Refresh is allowed only at offset 0, meaning the app bar is fully expanded; an offset of
        // -40 disables it so collapsing the bar cannot start a refresh.
        swipeLayout.setEnabled(verticalOffset == 0);
        scrollBehavior.onScrollChanged();
    }

    @Override
    public void onStateChanged() {
        scrollBehavior.onScrollChanged();
    }

    @Override
    public void onResume() {
        super.onResume();
        appBarLayout.addOnOffsetChangedListener(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        appBarLayout.removeOnOffsetChangedListener(this);
    }


    /**
     * Set only on the totals view in updateTotals, so any click here opens the accounts screen
     * without checking the view id.
     */
    @Override
    public void onClick(View v) {
        //Переходим на все счета
        innerClick(AccountsFragment.withForwarding());
    }

    @Override
    public ViewStateInterface getViewState() {
        return viewState;
    }

    @Override
    public void onOrganizationChanged() {
        // Drops pending requests and stops the indicator before the reset.
        requestList.clear();
        swipeLayout.setRefreshing(false);
        CoordinatorLayout.LayoutParams layoutParams = (CoordinatorLayout.LayoutParams) appBarLayout.getLayoutParams();

        // When the app bar has a behavior, it is moved back to offset 0 and then fed a one-pixel
        // pre-scroll; without a behavior this step is skipped.
        AppBarLayout.Behavior behavior = (AppBarLayout.Behavior) layoutParams.getBehavior();
        if (behavior != null) {
            behavior.setTopAndBottomOffset(0);
            behavior.onNestedPreScroll(coordinatorLayout, appBarLayout, null, 0, 1, new int[2], 0);
        }
        // Reuses onRefresh to clear and reload both the totals and the child list.
        onRefresh();
    }

    private void requestTotals() {
        sendRequest(new GetTotalAmounts()
                .addListener(new MainPageRequestListener(MainPageFragment.this)));

    }

    private void updateTotals() {
        // Clears old blocks first so repeated calls don't stack totals views; when addTotalsView
        // returns null, no tag or click handler is set.
        totalsBlocks.clearBlocks();
        View total = totalsBlocks.addTotalsView(totalsInfo);
        if (total != null) {
            total.setTag(R.id.tag_position, totalsInfo);
            total.setOnClickListener(this);
        }

        scrollBehavior.selectDependentViews(totalsBlocks);
        // The progress view scale depends on the totals being present and non-empty.
        swipeLayout.setProgressViewScale(totalsInfo != null && !totalsInfo.isEmpty());
    }


    private void tryShowContent() {
        // Content is revealed only once totals exist; until then the progress state from
        // addProgress remains.
        if (totalsInfo != null)
            viewState.setContentShow();
    }

    private void removeSwipeRefreshing() {
        // While totals are still null the indicator keeps spinning; it stops only after totals are
        // set.
        if (totalsInfo != null) {
            swipeLayout.setRefreshing(false);
        }
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        // May store null; the next onCreateView then requests totals again.
        outState.putParcelable(TOTALS_INFO_KEY, totalsInfo);
    }

    @Override
    public void onRefresh() {
        // Clearing first makes addProgress choose the full progress view and keeps tryShowContent
        // from showing stale content.
        totalsInfo = null;
        requestTotals();
        operationsFragment.onOrganizationChanged();
    }

    @Override
    protected void addProgress() {
        // Skips when the swipe indicator or a progress view is already showing; otherwise null
        // totals give full progress and loaded totals give progress added over the content.
        if (swipeLayout.isRefreshing() || viewState.isProgressViewVisible()) return;
        if (totalsInfo == null) {
            viewState.setProgressShow();
        } else {
            viewState.setProgressAdd();
        }
    }

    private static class MainPageRequestListener extends InsteadOfContentRequestListener<MainPageFragment> {

        MainPageRequestListener(MainPageFragment fragment) {
            // Gives the base listener the swipe layout, so the fragment's instance passes its own
            // view.
            super(fragment, fragment.swipeLayout);
        }

        @Override
        public void setBundle(Bundle bundle) {
            // Stores the totals, rebuilds the block and reveals the content, in that order, so the
            // views exist before they are shown.
            fragment.totalsInfo = bundle.getParcelable("json/getTotalAmount");
            fragment.updateTotals();
            fragment.tryShowContent();
        }

        @Override
        protected void removeSwipeRefreshing() {
            // Delegates so the indicator stops only once totals are set.
            fragment.removeSwipeRefreshing();
        }
    }

}
