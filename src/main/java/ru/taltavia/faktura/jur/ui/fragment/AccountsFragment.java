/*
 * Shows the account list in a pull-to-refresh RecyclerView, loaded by a GetAccountsRequest. Its
 * listener stores the returned AccountList on the fragment. It then rebuilds the list or, when
 * forwarding is on and the list gives a forwarding position, opens that account's detail in place
 * of this screen. The AccountList is shared state: it is restored from saved state, reloaded on
 * refresh and patched by the local "update_account" broadcast. The adapter, the options menu and
 * the filter dialog all read it. Row and info clicks build detail or properties fragments and pass
 * them up through innerClick.
 */
package ru.taltavia.faktura.jur.ui.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import ru.taltavia.faktura.jur.R;
import ru.taltavia.faktura.jur.api.network.listener.InsteadOfContentRequestListener;
import ru.taltavia.faktura.jur.api.network.request.GetAccountsRequest;
import ru.taltavia.faktura.jur.model.Account;
import ru.taltavia.faktura.jur.model.AccountList;
import ru.taltavia.faktura.jur.ui.adapter.AccountsAdapter;
import ru.taltavia.faktura.jur.ui.dialog.ObjectsFilterDialog;
import ru.taltavia.faktura.jur.ui.view.ViewState;
import ru.taltavia.faktura.jur.utils.FakturaApp;
import ru.taltavia.faktura.jur.utils.UiUtils;
import ru.taltavia.faktura.network.request.Request;

public class AccountsFragment extends DataDroidFragment implements SwipeRefreshLayout.OnRefreshListener
		, ObjectsFilterDialog.FilteredData, AccountsAdapter.ClickListener {

	protected RecyclerView recyclerView;
	protected View header;
	protected SwipeRefreshLayout swipeLayout;
	private AccountsReceiver receiver;
	/**
	 * Read from the arguments in onCreateView. When true, the first loaded list may hand over
	 * straight to a detail screen, and the title is not set when the view is created.
	 */
	protected boolean forwardingEnabled;
	protected ViewState viewState;
	private LinearLayoutManager layoutManager;
	/**
	 * Stays null until a response arrives or saved state is restored; onViewCreated sends a
	 * request only while it is null.
	 */
	protected AccountList accountList;

	/**
	 * Static, so it reaches the fragment only through the inherited fragment field rather than
	 * through an outer-class reference.
	 */
	private static class FinancesRequestListener extends InsteadOfContentRequestListener<AccountsFragment> {

		/**
		 * True only for the first load from onViewCreated; pull-to-refresh passes false, so a
		 * refresh leaves the title alone.
		 */
		private boolean updateTitle;

		private FinancesRequestListener(AccountsFragment fragment, SwipeRefreshLayout swipeLayout, boolean updateTitle) {
			super(fragment, swipeLayout);
			this.updateTitle = updateTitle;
		}

		@Override
		public void setBundle(Bundle data) {
			// A response can arrive after the fragment has left its activity; in that case nothing
			// is touched.
			if(fragment.getActivity() == null)
				return;
			fragment.accountList = data.getParcelable("json/getAccounts");
			// -1 means "do not forward" and also covers a missing list, so the check below needs
			// only one comparison.
			int pos = fragment.accountList == null ? -1 : fragment.accountList.getForwardingPos();
			if(fragment.forwardingEnabled && pos != -1) {
				Account account = fragment.accountList.getAccountByPos(pos);
				Fragment f = null;
				if (account != null)
					f = AccountDetailFragment.newInstance(account);
				// If no account exists at that position, this falls through to showing the full
				// list instead of forwarding.
				if (f != null) {
					fragment.replaceThisFragmentByDetail(f);
					return;
				}
			}
			fragment.setData();
			if(updateTitle && !fragment.isHidden())
				fragment.setTitle();
		}
	}

	/**
	 * The flag stored under "saved_bundle_data" is read back in onCreateView to turn on
	 * forwarding.
	 */
	public static AccountsFragment withForwarding() {
		AccountsFragment fragment = new AccountsFragment();
		Bundle args = new Bundle();
		args.putBoolean("saved_bundle_data", true);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	@NonNull
	public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		forwardingEnabled = getArguments() != null && getArguments().getBoolean("saved_bundle_data");
		View v = inflater.inflate(R.layout.fragment_finances, container, false);
		this.viewState = new ViewState(v, savedInstanceState, true, R.drawable.empty_finance);
		recyclerView = (RecyclerView) v.findViewById(R.id.content);
		layoutManager = new LinearLayoutManager(inflater.getContext());
		recyclerView.setLayoutManager(layoutManager);
		swipeLayout = (SwipeRefreshLayout) v.findViewById(R.id.swipe_refresh_layout);
		swipeLayout.setOnRefreshListener(this);
		UiUtils.setColorSchemeResources(swipeLayout);
		receiver = new AccountsReceiver();
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("update_account");
		intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
		// Registered on each view creation and unregistered in onDestroyView.
		LocalBroadcastManager.getInstance(FakturaApp.getAppContext()).registerReceiver(receiver, intentFilter);
		return v;
	}

	@Override
	public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		if(savedInstanceState != null)
			accountList = savedInstanceState.getParcelable("json/getAccounts");
		if(accountList == null)
			setRequest(true, false);
		else
			setData();
	}

	@Override
	protected boolean showTitleOnViewCreated() {
		return !forwardingEnabled;
	}

	@Override
	public void setTitle() {
		setTitle(R.string.accounts_and_statements);
	}

	protected RecyclerView.Adapter getAdapter() {
		return new AccountsAdapter(this, accountList, header);
	}

	@Override
	public void onAccountClick(Account account) {
		Fragment f = AccountDetailFragment.newInstance(account);
		innerClick(f);
	}

	@Override
	public void onInfoClick(Account account) {
		Fragment f = AccountPropsFragment.newInstance(account);
		innerClick(f);
	}

	protected void setData() {
		updateByFilter();
		setTitle();
		invalidateOptionsMenu();
	}

	@Override
	public void updateByFilter() {
		// The first visible row is saved before the adapter is replaced, so re-filtering keeps the
		// scroll place. The position is clamped to the new last item: first visible 7 with 5 items
		// scrolls to 4. A value of 0 or -1 skips scrolling.
		int firstVisible = layoutManager.findFirstVisibleItemPosition();
		RecyclerView.Adapter adapter = getAdapter();
		recyclerView.setAdapter(adapter);
		// An empty result after filtering shows the no-accounts message instead of the list.
		if(adapter.getItemCount() == 0)
			viewState.setEmptyShow(R.string.no_accounts);
		else
			viewState.setContentShow();
		if(firstVisible > 0)
			layoutManager.scrollToPosition(Math.min(layoutManager.getItemCount() - 1, firstVisible));
	}

	/**
	 * Each request is also added to requestList. Both callers pass force false.
	 */
	private void setRequest(boolean updateTitle, boolean force) {
		Request request = new GetAccountsRequest(force);
		request.addListener(new FinancesRequestListener(this, swipeLayout, updateTitle));
		mRequestManager.execute(request);
		requestList.add(request);
	}

	@Override
	public ViewState getViewState() {
		return viewState;
	}

	@Override
	public void onSaveInstanceState(@NonNull Bundle state) {
		super.onSaveInstanceState(state);
		// Saved only once loaded. A restore without it leaves accountList null, which triggers a
		// fresh request.
		if(accountList != null)
			state.putParcelable("json/getAccounts", accountList);
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Balances the registration made in onCreateView, so each created view has exactly one
		// registered receiver.
		LocalBroadcastManager.getInstance(FakturaApp.getAppContext()).unregisterReceiver(receiver);
	}

	@Override
	public void onRefresh() {
		setRequest(false, false);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		// The filter of closed accounts is offered only when the list has closed accounts.
		if (accountList != null && accountList.hasCloseProducts())
			inflater.inflate(R.menu.menu_fragment_operations, menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if(item.getItemId() != R.id.filter_btn)
			return super.onOptionsItemSelected(item);
		// The dialog targets this fragment, which implements ObjectsFilterDialog.FilteredData, so
		// the chosen filter comes back here.
		if(accountList.getFilterTypes() != null) {
			DialogFragment dialog = ObjectsFilterDialog.newInstance(accountList.getFilterTypes());
			dialog.setTargetFragment(this, 42);
			dialog.show(getFragmentManager(), "up");
		}
		// The filter item counts as handled even when there are no filter types and no dialog is
		// shown.
		return true;
	}

	/**
	 * Used when forwarding. It creates an argument bundle if the detail fragment has none, so the
	 * "one_prod_key" flag can always be set before the fragment opens.
	 */
	protected void replaceThisFragmentByDetail(Fragment f) {
		if(getActivity() == null)
			return;
		Bundle args = f.getArguments();
		if(args == null) {
			args = new Bundle();
			f.setArguments(args);
		}
		args.putBoolean("one_prod_key", true);
		innerClick(f);
	}

	protected class AccountsReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Replaces the one changed account inside the loaded list, then rebuilds the adapter
			// through updateByFilter, keeping the filter and scroll position.
			if ("update_account".equals(intent.getAction())) {
				Bundle extras = intent.getExtras();
				Account account = extras.getParcelable("json/getAccount");
				accountList.update(account);
				updateByFilter();
			}
		}
	}
}
