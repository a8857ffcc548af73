/*
 * Shows one account's balances above its statement, which is hosted as a child MotionsFragment.
 * onCreateView takes the account from the inherited product and adds the statement child unless it
 * was restored. On a fresh start it also requests the account from the network.
 * AccountRequestListener stores the loaded Account in the arguments and the field, redraws the sum
 * rows and broadcasts "update_account". Pull-to-refresh reloads both the account and the
 * statement. The filter menu item and onFilter are passed through to the child.
 */
package ru.taltavia.faktura.jur.ui.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.StringRes;
import android.support.design.widget.AppBarLayout;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.math.BigDecimal;

import ru.taltavia.faktura.jur.R;
import ru.taltavia.faktura.jur.api.network.listener.InsteadOfContentRequestListener;
import ru.taltavia.faktura.jur.api.network.request.GetAccountRequest;
import ru.taltavia.faktura.jur.model.Account;
import ru.taltavia.faktura.jur.model.Filter;
import ru.taltavia.faktura.jur.ui.view.ExpandableLayout;
import ru.taltavia.faktura.jur.ui.view.SumTextView;
import ru.taltavia.faktura.jur.ui.view.SwipeRefreshExtendLayout;
import ru.taltavia.faktura.jur.ui.view.ViewState;
import ru.taltavia.faktura.jur.ui.view.ViewStateInterface;
import ru.taltavia.faktura.jur.utils.FakturaApp;
import ru.taltavia.faktura.jur.utils.UiUtils;

public class AccountDetailFragment extends ProductDetailFragment implements SwipeRefreshLayout.OnRefreshListener, AppBarLayout.OnOffsetChangedListener,
		FilterFragment.OnFilterListener {

	private ExpandableLayout sumContainer;
	private MotionsFragment statement;
	private SwipeRefreshExtendLayout swipeLayout;
	private ViewState viewState;
	private Account account;

	public AccountDetailFragment() {
	}

	/**
	 * Uses the inherited getProductArguments; getAccount reads the same "product_info_key" entry,
	 * which AccountRequestListener overwrites with fresh data.
	 */
	public static AccountDetailFragment newInstance(@NonNull Account account) {
		AccountDetailFragment fragment = new AccountDetailFragment();
		fragment.setArguments(getProductArguments(account));
		return fragment;
	}

	public static Account getAccount(@NonNull final Bundle args) {
		return (Account) args.get("product_info_key");
	}

	@NonNull
	@Override
	public View onCreateView(@NonNull final LayoutInflater inflater, final ViewGroup container,
			final Bundle savedInstanceState) {
		// The inherited product is cast without a check, so it must be an Account.
		account = (Account) product;
		View view = inflater.inflate(R.layout.fragment_account_detail, container, false);
		viewState = new ViewState(view, savedInstanceState, false);
		((AppBarLayout) view.findViewById(R.id.appbar)).addOnOffsetChangedListener(this);
		sumContainer = (ExpandableLayout) view.findViewById(R.id.sum_container);
		swipeLayout = (SwipeRefreshExtendLayout) view.findViewById(R.id.content);
		swipeLayout.setOnRefreshListener(this);
		UiUtils.setColorSchemeResources(swipeLayout);
		checkCloseView(view);

		final FragmentManager fm = getChildFragmentManager();
		// After recreation the child manager restores the statement fragment, so looking it up
		// first avoids adding a second one.
		statement = (MotionsFragment) fm.findFragmentById(R.id.container);
		if (statement == null) {
			// Accounts whose settings allow statement requests get "ALL" as the first argument;
			// accounts without settings, or with them disallowed, get null.
			if (account.getSettings() != null && account.getSettings().isStatementRequestAllow()) {
				statement = MotionsFragment.newInstance("ALL", 0, account.getId(), null);
			} else {
				statement = MotionsFragment.newInstance(null, 0, account.getId(), null);
			}
			fm.beginTransaction().replace(R.id.container, statement, null).commit();
		}
		// The swipe layout asks the statement fragment whether its list can still scroll up, so
		// pull-to-refresh triggers only at the top of the list.
		swipeLayout.setOnChildScrollUpCallback(statement);
		// No request is sent on restore, so the sums shown come from the current product until a
		// refresh.
		if (savedInstanceState == null) {
			sendRequest(new GetAccountRequest(account.getId())
					.addListener(new AccountRequestListener(this)));
		}
		setData();
		return view;
	}

	@Override
	protected void addProgress() {
		//empty
	}

	@Override
	public ViewStateInterface getViewState() {
		return viewState;
	}

	private void setData() {
		viewState.setContentShow();
		LayoutInflater inflater = LayoutInflater.from(getContext());
		// setData runs again after each load, so old blocks are cleared first and rows are not
		// duplicated.
		sumContainer.clearBlocks();
		// The non-short-circuit |= runs every addSum, so each non-null sum gets a row. hasSum ends
		// true if at least one row was added.
		boolean hasSum = addSum(inflater, sumContainer, account.getSaldo(),
				account.getCurrencyCode(), R.string.current_balance);
		hasSum |= addSum(inflater, sumContainer, account.getPlannedBalance(),
				account.getCurrencyCode(), R.string.planned_balance);
		hasSum |= addSum(inflater, sumContainer, account.getPreparedSum(),
				account.getCurrencyCode(), R.string.prepared_balance);
		hasSum |= addSum(inflater, sumContainer, account.getSentSum(),
				account.getCurrencyCode(), R.string.sent_balance);
		hasSum |= addSum(inflater, sumContainer, account.getReceivedSum(),
				account.getCurrencyCode(), R.string.received_balance);

		// getCardSum must be non-null here. compareTo ignores scale, so a card sum of 0.00 counts
		// as zero and adds no row, while 0.01 adds one.
		if (account.getCardSum().compareTo(BigDecimal.ZERO) != 0) {
			hasSum |= addSum(inflater, sumContainer, account.getCardSum(),
					account.getCurrencyCode(), R.string.in_card_register_balance);
		}
		// During the first onCreateView, getView() is still null, so the placeholder is applied
		// only on later calls, and hidden again once sums come.
		if (getView() != null) {
			getView().findViewById(R.id.no_sum).setVisibility(hasSum ? View.GONE : View.VISIBLE);
		}
	}

	/**
	 * The row is inflated with attachToRoot false and then added explicitly, so it gets the
	 * parent's layout params but is attached only once.
	 */
	private boolean addSum(LayoutInflater inflater, ViewGroup parent, BigDecimal sum,
			String code, @StringRes int hintId) {
		// A null sum adds no row and does not count toward hasSum.
		if (sum == null) {
			return false;
		}
		View view = inflater.inflate(R.layout.block_sum_and_hint, parent, false);
		((TextView) view.findViewById(R.id.hint)).setText(hintId);
		((SumTextView) view.findViewById(R.id.sum)).setSum(sum, code);
		parent.addView(view);
		return true;
	}

	@Override
	public void setTitle() {
		setTitles(account.getName(), account.getNumber());
	}

	@Override
	public void onCreateOptionsMenu(final Menu menu, final MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		inflater.inflate(R.menu.menu_fragment_filter_account, menu);
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		switch (item.getItemId()) {
			case R.id.props_item:
				goToFragment(new AccountPropsFragment());
				return true;
			case R.id.filter_btn:
				// The filter button is handled by the statement fragment; it reports not handled
				// when there is no statement.
				return statement != null && statement.onOptionsItemSelected(item);
			default:
				return super.onOptionsItemSelected(item);
		}
	}

	@Override
	public void onFilter(Filter filter) {
		if (statement != null) {
			statement.onFilter(filter);
		}
	}

	@Override
	public void onOffsetChanged(AppBarLayout appBarLayout, int verticalOffset) {
		// Pull-to-refresh is enabled only when the app bar is fully expanded (offset 0). Any
		// collapse, e.g. an offset of -40, disables it, so dragging the app bar does not start a
		// refresh.
		swipeLayout.setEnabled(verticalOffset == 0);
	}

	@Override
	public void onRefresh() {
		// Each refresh sends a new account request with its own listener and also refreshes the
		// statement.
		sendRequest(new GetAccountRequest(account.getId())
				.addListener(new AccountRequestListener(this)));
		if (statement != null) {
			statement.onRefresh();
		}
	}

	/**
	 * Static nested class that reaches the fragment through the inherited fragment field; it also
	 * passes swipeLayout to the superclass.
	 */
	private static class AccountRequestListener extends InsteadOfContentRequestListener<AccountDetailFragment> {

		AccountRequestListener(@NonNull AccountDetailFragment fragment) {
			super(fragment, fragment.swipeLayout);
		}

		@Override
		public void setBundle(Bundle args) {
			// The response Account is written back under "product_info_key" so getAccount and
			// later argument reads see the fresh data. Then the field is replaced and the sum rows
			// are rebuilt.
			Account account = args.getParcelable("json/getAccount");
			fragment.getArguments().putParcelable("product_info_key", account);
			fragment.account = account;
			fragment.setData();
			// послать интент на обновление счёта
			LocalBroadcastManager.getInstance(FakturaApp.getAppContext())
					.sendBroadcast(new Intent("update_account").putExtras(args));
		}
	}
}
