/*
 * Lists the user's deposits in a RecyclerView and opens DepositDetailFragment on a tap. The list
 * comes from saved state, from a GetDepositsRequest on first load or pull-to-refresh, or is
 * patched by the "update_deposit" local broadcast that the detail screen sends after reloading one
 * deposit. Each path updates depositsList and then calls setData, which builds a new adapter and
 * restores the scroll position. The broadcast receiver is registered in onCreateView and
 * unregistered in onDestroyView.
 */
package ru.taltavia.faktura.jur.ui.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;

import ru.taltavia.faktura.jur.R;
import ru.taltavia.faktura.jur.api.network.listener.InsteadOfContentRequestListener;
import ru.taltavia.faktura.jur.api.network.request.GetDepositsRequest;
import ru.taltavia.faktura.jur.model.Deposit;
import ru.taltavia.faktura.jur.ui.adapter.DepositsAdapter;
import ru.taltavia.faktura.jur.ui.view.ViewState;
import ru.taltavia.faktura.jur.utils.FakturaApp;
import ru.taltavia.faktura.jur.utils.Metrics;
import ru.taltavia.faktura.jur.utils.UiUtils;
import ru.taltavia.faktura.network.request.Request;

public class DepositsFragment extends DataDroidFragment
        implements SwipeRefreshLayout.OnRefreshListener, DepositsAdapter.ClickListener {

    /**
     * Null means not yet loaded; it is saved in onSaveInstanceState under "json/getDepositsList".
     */
    private ArrayList<Deposit> depositsList;
    private ViewState viewState;
    private RecyclerView recyclerView;
    private LinearLayoutManager layoutManager;
    private SwipeRefreshLayout swipeLayout;
    private DepositsReceiver receiver;


    @NonNull
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        View rootView = inflater.inflate(R.layout.fragment_finances, container, false);

        viewState = new ViewState(rootView, savedInstanceState, true, R.drawable.empty_finance);

        recyclerView = (RecyclerView) rootView.findViewById(R.id.content);
        layoutManager = new LinearLayoutManager(inflater.getContext());
        recyclerView.setLayoutManager(layoutManager);
        // With clipToPadding off, the top and bottom padding add space at the list ends, yet items
        // still scroll through the padded area.
        recyclerView.setPadding(0, Metrics.dpToPx(8), 0, Metrics.dpToPx(16));
        recyclerView.setClipToPadding(false);

        swipeLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.swipe_refresh_layout);
        swipeLayout.setOnRefreshListener(this);
        UiUtils.setColorSchemeResources(swipeLayout);

        // Listens for refreshed deposits from DepositDetailFragment. It is unregistered in
        // onDestroyView.
        receiver = new DepositsReceiver();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("update_deposit");
        intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(FakturaApp.getAppContext()).registerReceiver(receiver, intentFilter);

        return rootView;
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // A saved list wins; otherwise the field may still hold the list from before the view was
        // destroyed, since the fragment instance outlives its view.
        if (savedInstanceState != null) {
            depositsList = savedInstanceState.getParcelableArrayList("json/getDepositsList");
        }

        // Only a missing list triggers a request, and the first load asks the listener to set the
        // title.
        if (depositsList == null) {
            setRequest(true);
        } else {
            setData();
        }
    }

    protected RecyclerView.Adapter getAdapter() {

        // A new adapter is built on every setData call and is passed depositsList even while it is
        // null.
        return new DepositsAdapter(this, depositsList, null);
    }

    @Override
    public void setTitle() {
        setTitle(R.string.deposits);
    }

    @Override
    public void onDepositClick(Deposit deposit) {

        innerClick(DepositDetailFragment.newInstance(deposit));
    }

    protected void setData() {

        // setAdapter resets scrolling, so the first visible position is read before the adapter is
        // replaced and restored afterwards.
        int scrollPosition = layoutManager.findFirstVisibleItemPosition();
        RecyclerView.Adapter adapter = getAdapter();
        recyclerView.setAdapter(adapter);

        if (adapter.getItemCount() == 0) {

            viewState.setEmptyShow(R.string.no_deposits);
        } else {

            viewState.setContentShow();
        }

        // Positions 0 and -1 (no visible item) need no restore. Otherwise the target is clamped to
        // the new last item: first visible 12 with a new list of 5 scrolls to 4.
        if (scrollPosition > 0) {

            int lastPosition = layoutManager.getItemCount() - 1;
            layoutManager.scrollToPosition(Math.min(lastPosition, scrollPosition));
        }

        setTitle();
    }

    private void setRequest(boolean setTitle) {

        // The listener takes swipeLayout, so both callers run only after onCreateView has assigned
        // it; the request is also recorded in the inherited requestList.
        Request request = new GetDepositsRequest(null);
        request.addListener(new DepositsRequestListener(this, swipeLayout, setTitle));
        mRequestManager.execute(request);
        requestList.add(request);
    }

    @Override
    public ViewState getViewState() {
        return viewState;
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);

        // Nothing is saved before the first load, so a restored fragment sends a request again.
        if (depositsList != null) {
            outState.putParcelableArrayList("json/getDepositsList", depositsList);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        LocalBroadcastManager.getInstance(FakturaApp.getAppContext()).unregisterReceiver(receiver);
    }

    @Override
    public void onRefresh() {

        // A refresh does not ask the listener to set the title.
        setRequest(false);
    }

    private static class DepositsRequestListener extends InsteadOfContentRequestListener<DepositsFragment> {

        private boolean setTitle;

        private DepositsRequestListener(DepositsFragment fragment, SwipeRefreshLayout swipeRefreshLayout, boolean setTitle) {

            super(fragment, swipeRefreshLayout);
            this.setTitle = setTitle;
        }

        @Override
        public void setBundle(Bundle bundle) {
            // A response arriving after the fragment has left its activity is ignored, and the
            // list is left unchanged.
            if (fragment.getActivity() == null) {
                return;
            }

            fragment.depositsList = bundle.getParcelableArrayList("json/getDepositsList");

            fragment.setData();
            if (setTitle && !fragment.isHidden()) {
                fragment.setTitle();
            }
        }
    }

    /**
     * A non-static inner class, so it can replace entries in depositsList and call setData
     * directly.
     */
    protected class DepositsReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if ("update_deposit".equals(intent.getAction())) {
                Bundle bundle = intent.getExtras();
                Deposit newDeposit = bundle.getParcelable("json/getDeposit");
                // Updates are dropped until the list has loaded or when the broadcast carries no
                // deposit.
                if ((depositsList == null) || (newDeposit == null)) {
                    return;
                }
                // The loop does not stop at the first match, so every entry with the same id is
                // replaced before the list is rebuilt.
                for (int i = 0; i < depositsList.size(); i++) {
                    Deposit deposit = depositsList.get(i);
                    if (deposit.getId() == newDeposit.getId()) {
                        depositsList.set(i, newDeposit);
                    }
                }

                setData();
            }
        }
    }
}
