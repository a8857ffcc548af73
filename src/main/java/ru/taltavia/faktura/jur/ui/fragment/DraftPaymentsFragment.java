/*
 * Shows the saved payment drafts as a list, or an empty-state view when there are none, and lets
 * the user open a draft, delete it with a swipe, or pull to reload. loadDrafts reads the list from
 * PaymentDraftStorage, and setData builds a fresh adapter over it. Pull-to-refresh and the
 * "update_drafts" local broadcast both reload through this same path. onSwipeAction deletes the
 * swiped position from storage, then checks the drafts field to decide between removing one row
 * and switching to the empty view.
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
import ru.taltavia.faktura.jur.datamanager.PaymentDraftStorage;
import ru.taltavia.faktura.jur.model.PaymentDraft;
import ru.taltavia.faktura.jur.ui.adapter.PaymentDraftsAdapter;
import ru.taltavia.faktura.jur.ui.adapter.SwipeTouchListener;
import ru.taltavia.faktura.jur.ui.animation.AnimUtils;
import ru.taltavia.faktura.jur.utils.FakturaApp;
import ru.taltavia.faktura.jur.utils.UiUtils;

public class DraftPaymentsFragment extends BaseFragment
        implements PaymentDraftsAdapter.Listener, SwipeRefreshLayout.OnRefreshListener {

    /**
     * Last list read from storage. It is handed to each new adapter and checked by onSwipeAction
     * to see whether any rows remain.
     */
    private ArrayList<PaymentDraft> drafts;
    private RecyclerView recyclerView;
    private View empty;
    private SwipeRefreshLayout swipeLayout;
    private UpdateReceiver receiver;

    @NonNull
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_drafts, container, false);
        recyclerView = (RecyclerView) root.findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        SwipeTouchListener listener = new SwipeTouchListener(recyclerView);
        recyclerView.addOnItemTouchListener(listener);
        empty = root.findViewById(R.id.empty);
        swipeLayout = (SwipeRefreshLayout) root.findViewById(R.id.swipe_refresh_layout);
        swipeLayout.setOnRefreshListener(this);
        swipeLayout.setOnChildScrollUpCallback(listener);
        UiUtils.setColorSchemeResources(swipeLayout);
        receiver = new UpdateReceiver();
        IntentFilter filter = new IntentFilter();
        // The filter matches only this action with the default category; onReceive checks the
        // action again before reloading.
        filter.addAction("update_drafts");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // The receiver is registered on the application-context broadcast manager and unregistered
        // in onDestroyView, so it lives as long as the view. The isAdded() check in onReceive keeps
        // late broadcasts from reloading into a detached fragment.
        LocalBroadcastManager.getInstance(FakturaApp.getAppContext()).registerReceiver(receiver, filter);
        loadDrafts();
        return root;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Pairs with the registration in onCreateView. Without it, the receiver would stay
        // registered after the view it reloads is gone.
        LocalBroadcastManager.getInstance(FakturaApp.getAppContext()).unregisterReceiver(receiver);
    }

    private void loadDrafts() {
        drafts = PaymentDraftStorage.getDrafts();
        setData();
    }

    /**
     * Each load replaces the adapter instead of updating the old one. Exactly one of the empty
     * view and the list is visible, chosen by the item count.
     */
    private void setData() {
        RecyclerView.Adapter adapter = getAdapter();

        recyclerView.setAdapter(adapter);
        if (adapter.getItemCount() == 0) {
            empty.setVisibility(View.VISIBLE);
            recyclerView.setVisibility(View.GONE);
        } else {
            empty.setVisibility(View.GONE);
            recyclerView.setVisibility(View.VISIBLE);
        }
        // Always stops the spinner, so a pull-to-refresh ends once the reload has been shown,
        // whether or not it found drafts.
        swipeLayout.setRefreshing(false);
    }

    @NonNull
    private PaymentDraftsAdapter getAdapter() {
        return new PaymentDraftsAdapter(this, drafts);
    }

    @Override
    public void onDraftClick(@NonNull PaymentDraft draft) {
        innerClick(TransferFragment.newInstance(draft));
    }

    @Override
    public void onSwipeAction(int pos) {
        // The adapter position is used directly as the storage index, so the list order and the
        // storage order must match.
        PaymentDraftStorage.delete(pos);
        if (drafts == null || drafts.isEmpty()) {
            // When nothing remains, the removal is animated first. The list is swapped for the
            // empty view only after AnimUtils.MEDIUM_DURATION, so the animation can play before
            // the list is hidden.
            recyclerView.getAdapter().notifyItemRangeRemoved(0, 2);
            recyclerView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    empty.setVisibility(View.VISIBLE);
                    recyclerView.setVisibility(View.GONE);
                }
            }, AnimUtils.MEDIUM_DURATION);
        } else {
            recyclerView.getAdapter().notifyItemRemoved(pos);
        }
    }

    @Override
    public void onRefresh() {
        loadDrafts();
    }

    /**
     * Reloads the drafts when another screen broadcasts "update_drafts".
     */
    private class UpdateReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (isAdded() && "update_drafts".equals(action)) {
                loadDrafts();
            }
        }
    }
}
