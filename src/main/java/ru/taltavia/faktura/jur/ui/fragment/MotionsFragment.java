/*
 * Shows a paged list of motions for one account or for all accounts, built on
 * OperationEndlessFragment. Arguments give the motion type, an optional size limit and account id,
 * and a filter; a limit above zero makes it a short nested preview whose button opens the full
 * list. Each page request uses the last loaded motion's id and date as the position to continue
 * from. The listener drops responses for other accounts, clears the list when the response says
 * so, and then appends motions and turnover totals. Turnover totals add up across pages and are
 * kept in the saved state.
 */
package ru.taltavia.faktura.jur.ui.fragment;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;

import ru.taltavia.faktura.jur.api.network.listener.InsteadOfContentRequestListener;
import ru.taltavia.faktura.jur.api.network.request.GetMotionsRequest;
import ru.taltavia.faktura.jur.model.Filter;
import ru.taltavia.faktura.jur.model.Motion;
import ru.taltavia.faktura.jur.model.MotionsList;
import ru.taltavia.faktura.jur.model.TurnoverTotalsList;
import ru.taltavia.faktura.jur.ui.EndlessScrollListener;
import ru.taltavia.faktura.jur.ui.activity.BaseActivity;
import ru.taltavia.faktura.jur.ui.adapter.MotionsAdapter;
import ru.taltavia.faktura.network.request.Request;

/**
 * В зависимости от наличия TYPE_KEY в аргументах из него берется тип операций,
 * иначе его можно поменять на фрагменте фильтра.
 */

public class MotionsFragment extends OperationEndlessFragment<Motion> implements MotionsAdapter.ClickListener, SwipeRefreshLayout.OnChildScrollUpCallback {

    public static final String TYPE_KEY = "type_key";
    public static final String ACCOUNT_ID_KEY = "acc_id_key";
    public static final String MAX_SIZE = "max_size";

    private static final String TURNOVER_TOTALS_KEY = "turnover_totals_key";
    /**
     * 0 means no limit: the page size falls back to COUNT_FOR_PAGE and the list is not a nested
     * preview.
     */
    private int maxSize;
    private String type;
    /**
     * null means no single account; requests and the listener then cover all accounts.
     */
    private Long accountId;
    /**
     * Adds up across pages and is cleared together with the list when a response has has_op false.
     */
    private TurnoverTotalsList turnoverTotals;


    /**
     * The account id is written only when it is non-null, so getAccountId later gives null instead
     * of 0.
     */
    public static MotionsFragment newInstance(String type, int maxSize, Long accountId, Filter filter){
        MotionsFragment fragment = new MotionsFragment();
        Bundle bundle = new Bundle();
        // Здесь передается тип операций без учета значения в фильтре.
        bundle.putString(TYPE_KEY, type);
        bundle.putInt(MAX_SIZE, maxSize);
        if(accountId != null)
            bundle.putLong(ACCOUNT_ID_KEY, accountId);
        bundle.putParcelable("filter_key", filter);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    protected boolean alwaysEmpty() {
        // Without a type, the list is treated as always empty.
        return type == null;
    }

    @Override
    protected int getMaxSize() {
        // For example, maxSize 15 requests 15 items, while 0 falls back to COUNT_FOR_PAGE.
        return maxSize > 0 ? maxSize : EndlessScrollListener.COUNT_FOR_PAGE;
    }

    @Override
    protected RecyclerView.Adapter getAdapter() {
        return new MotionsAdapter(this, operations, getHeader(filter),
                false, maxSize > 0, turnoverTotals, type);
    }

    @Override
    protected boolean isNestedScrollView() {
        // Nested scrolling is used for a limited preview or for a single account's list.
        return maxSize > 0 || accountId != null;
    }

    public static Long getAccountId(Bundle args) {
        // containsKey is needed because getLong returns 0 for a missing key, which would look like
        // a real account id.
        return args != null && args.containsKey(ACCOUNT_ID_KEY) ? args.getLong(ACCOUNT_ID_KEY) : null;
    }

    @NonNull
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Bundle args = getArguments();
        // Read on every view creation; onFilter writes the chosen type back into the arguments, so
        // it survives recreation.
        type = args == null ? null : args.getString(TYPE_KEY);
        maxSize = args == null ? 0 : args.getInt(MAX_SIZE);
        accountId = getAccountId(args);
        if (savedInstanceState != null) {
            turnoverTotals = savedInstanceState.getParcelable(TURNOVER_TOTALS_KEY);
        }
        // Never left null, because setData and the adapter both use it.
        if (turnoverTotals == null) {
            turnoverTotals = new TurnoverTotalsList();
        }
        return super.onCreateView(inflater, container, savedInstanceState);
    }
    @Override
    protected Filter getFilter() {
        // A null filter is replaced by a new Filter(true); in both cases the single account id is
        // set, with -1 when there is no account.
        Filter filter = this.filter;
        if (filter == null) {
            filter = new Filter(true);
        }
        filter.setSingleAccountId(accountId == null ? -1L : accountId);
        return filter;
    }

    @Override
    public void onFilterCancel() {
        // When the parent listens for filters, the cancel goes through the parent; otherwise it is
        // handled here as onFilter(null).
        if (getParentFragment() instanceof FilterFragment.OnFilterListener) {
            ((FilterFragment.OnFilterListener)getParentFragment()).onFilter(null);
        } else {
            onFilter(null);
        }
    }

    @Override
    public void onFilter(Filter fil) {
        // A cleared filter falls back to "ALL"; the type is updated in the arguments and in the
        // adapter before the base class handles the filter.
        type = fil != null ? fil.getMotionsType() : "ALL";
        if (getArguments() != null) {
            getArguments().putString(TYPE_KEY, type);
        }
        ((MotionsAdapter) recyclerView.getAdapter()).setType(type);
        super.onFilter(fil);
    }

    @Override
    public boolean canChildScrollUp(@NonNull SwipeRefreshLayout parent, @Nullable View child) {
        // -1 asks about scrolling toward the top; with no list yet this returns false, so the
        // swipe may start.
        return recyclerView != null && recyclerView.canScrollVertically(-1);
    }

    @Override
    protected Request createOperationsRequest(int index) {
        // The first page or an empty list gives no position; a later page after 20 items uses the
        // 20th item's id and operation date.
        Motion lastOp = operations != null && !operations.isEmpty()
                && index != EndlessScrollListener.FIRST_PAGE ?
                operations.get(operations.size() - 1) : null;
        Long lastIncomingId = lastOp == null ? null : lastOp.getId();
        String lastOperDate =  lastOp == null ? null : lastOp.getOperDate();
        if (filter != null && accountId != null) {
            filter.setSingleAccountId(accountId);
        }
        return new GetMotionsRequest(accountId, type, filter, getMaxSize(), lastIncomingId,
                lastOperDate)
                .addListener(new OperationsRequestListener(MotionsFragment.this, swipeLayout));
    }

    @Override
    protected boolean hasOperationsRequestWithoutError() {
        // True when any motions request in the list has not returned with an error.
        for (Request r : requestList){
            if(r instanceof GetMotionsRequest && !r.isReturnWithError()){
                return true;
            }
        }
        return false;
    }

    @Override
    public void onMotionClick(@NonNull Motion motion) {
        innerClick(OperationDetailFragment.newInstance(motion));
    }

    @Override
    public void onAllOperationBtnClick() {
        //По кнопке переходим на полный список операций по тому же счету
        BaseActivity activity = (BaseActivity) getActivity();
        if (activity != null) {
            // The full list uses type ALL, maxSize 0 for unlimited paging, the same account and no
            // filter.
            Fragment fragment = MotionsFragment.newInstance("ALL", 0, accountId, null);
            activity.innerClick(fragment, null);
        }
    }

    private static class OperationsRequestListener extends InsteadOfContentRequestListener<MotionsFragment> {

        private OperationsRequestListener(MotionsFragment fragment, SwipeRefreshLayout swipeLayout) {
            super(fragment, swipeLayout);
        }

        @Override
        public void setBundle(Bundle bundle) {
            // A missing account id in the response becomes -1; a fragment with no account accepts
            // any response, otherwise the ids must match, so a fragment for account 7 ignores a
            // response for 9.
            long accountId = bundle.containsKey("motion_acc_ID")
                    ? bundle.getLong("motion_acc_ID") : -1L;
            long fragmentAccountId = fragment.accountId == null
                    ? -1L : fragment.accountId;
            if (fragmentAccountId == -1L || accountId == fragmentAccountId) {
                // When has_op is false, the motions and totals are cleared first, so this page
                // replaces the list instead of being appended.
                if(!bundle.getBoolean("has_op")){
                    fragment.operations.clear();
                    fragment.turnoverTotals.clear();
                }
                MotionsList op = bundle.getParcelable("json/getMotions");
                fragment.setData(op);
            }
        }
    }
    private void setData(MotionsList operations) {
        // A null response passes null both to addTotals and to the base setData.
        ArrayList totals = operations != null ? operations.getTurnoverTotals() : null;
        turnoverTotals.addTotals(totals);
        super.setData(operations != null ? operations.getMotions() : null);
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelable(TURNOVER_TOTALS_KEY, turnoverTotals);
    }
}
