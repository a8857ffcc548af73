/*
 * Loads the account list once through a network request, keeps it and a result code across saved
 * instance state, and gives filtered lists to the registered account controls. The fragment passed
 * in must implement Host. checkAccounts starts a request only while no list or no result is held.
 * When the response arrives, the listener stores the list, fills every registered control (or,
 * with none, checks the host's default type), records 0 or an error string resource, and reports
 * it through Host.accountsLoaded. Controls added after a successful load are filled at once by
 * addView.
 */
package ru.taltavia.faktura.jur.model.forms;

import android.os.Bundle;
import android.support.annotation.NonNull;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import ru.taltavia.faktura.jur.R;
import ru.taltavia.faktura.jur.api.network.RequestManager;
import ru.taltavia.faktura.jur.api.network.listener.InsteadOfContentRequestListener;
import ru.taltavia.faktura.jur.api.network.request.GetAccountsRequest;
import ru.taltavia.faktura.jur.datamanager.AccountsListsHelper;
import ru.taltavia.faktura.jur.datamanager.NoPayAccountsException;
import ru.taltavia.faktura.jur.model.Account;
import ru.taltavia.faktura.jur.model.AccountList;
import ru.taltavia.faktura.jur.ui.fragment.DataDroidFragment;
import ru.taltavia.faktura.jur.utils.FakturaApp;
import ru.taltavia.faktura.network.request.Request;

public class AccountsRequestHelper {
	private static final String ACCOUNTS_LOADED_RESULT = "accounts_loaded_result_helper";
	private static final String ACCOUNTS_INFO = "accounts_info_helper";
	private List<AccountsControl> views;
	protected Host host;
	protected DataDroidFragment fragment;
	protected AccountList info;
	
	/**
	 * -1 means not loaded or still loading, 0 means success, and any other value is the string
	 * resource of the error message.
	 */
	private int accountsLoadedResult = -1;
	
	public interface Host {
		@NonNull
		AccountsRequestHelper getAccountsRequestHelper();
		
		AccountComboboxType getDefaultType();
		
		void accountsLoaded(int accountsLoadedResult);
	}
	
	public AccountsRequestHelper(DataDroidFragment fragment, Bundle savedInstanceState) {
		this.fragment = fragment;
		// The cast throws ClassCastException if the fragment does not implement Host.
		this.host = (Host) fragment;
		if (savedInstanceState != null) {
			accountsLoadedResult = savedInstanceState.getInt(ACCOUNTS_LOADED_RESULT);
			info = savedInstanceState.getParcelable(ACCOUNTS_INFO);
		}
	}
	
	public void checkAccounts() {
		// Should create request only once.
		if (info == null || accountsLoadedResult < 0) {
			// Reset so that isAccountLoadedSuccessfully stays false and addView does not fill
			// controls while the request is pending.
			accountsLoadedResult = -1;
			createRequest();
		}
	}
	
	private void createRequest() {
		RequestManager manager = RequestManager.getInstance();
		Request request = new GetAccountsRequest(true);
		request.addListener(new AccountsVisibleListener(fragment));
		fragment.getRequestList().add(request);
		manager.execute(request);
	}
	
	private class AccountsVisibleListener extends InsteadOfContentRequestListener<DataDroidFragment> {
		AccountsVisibleListener(DataDroidFragment fragment) {
			super(fragment, null);
		}
		
		@Override
		public void setBundle(Bundle bundle) {
			info = bundle.getParcelable("json/getAccounts");
			try {
				setAccountsToSpinners();
				// Set to 0 only when every control was filled without an exception; if one throws
				// part way, the earlier controls keep their lists.
				accountsLoadedResult = 0;
			} catch (NoPayAccountsException e) {
				accountsLoadedResult = R.string.no_payment_accounts;
			}
			// The host is notified on both success and failure.
			host.accountsLoaded(accountsLoadedResult);
		}
	}
	
	public boolean isAccountLoadedSuccessfully() {
		return accountsLoadedResult == 0;
	}
	
	public Set<Long> getBankIds() {
		// Needs info to be loaded; the set keeps each bank id once.
		Set<Long> ids = new HashSet<>();
		for (Account account : info.getAccounts()) {
			ids.add(account.getBankId());
		}
		return ids;
	}
	
	public void addView(AccountsControl accountsControl) throws NoPayAccountsException {
		if (views == null) {
			views = new ArrayList<>(2);
		}
		views.add(accountsControl);
		if (accountsLoadedResult == 0) {
			// The index is the control's position in views, so the second control added gets 1 for
			// getAccountsInfo and getExcludeId.
			setAccountsToSpinner(accountsControl, views.size() - 1);
		}
	}
	
	private void setAccountsToSpinners() throws NoPayAccountsException {
		if (views == null || views.isEmpty()) {
			// With no controls, the list is only checked against the host's default type to find
			// out whether payment is possible; a null default type skips the check and the load
			// counts as successful.
			AccountComboboxType defaultType = host.getDefaultType();
			if (defaultType != null) {
				AccountList accountsList = AccountsListsHelper.validateAccounts(info, defaultType, 0L);
				checkAbilityToPay(accountsList);
			}
		} else {
			for (int i = 0; i < views.size(); i++) {
				AccountsControl view = views.get(i);
				setAccountsToSpinner(view, i);
			}
		}
		
	}
	
	private void setAccountsToSpinner(AccountsControl accountsControl, int index) throws NoPayAccountsException {
		AccountList accountsList;
		AccountComboboxType type = accountsControl.getType();
		if (type != null) {
			// The index goes to overridable methods so that subclasses can give each control its
			// own source list and excluded account.
			AccountList infoTemp = getAccountsInfo(index);
			long excludeId = getExcludeId(index);
			accountsList = AccountsListsHelper.validateAccounts(infoTemp, type, excludeId);
			checkAbilityToPay(accountsList);
		} else {
			// Controls without a type get products picked by their ids, with no payment check.
			accountsList = AccountsListsHelper.getProductsByIds(getAccountsInfo(index), accountsControl.getIds());
		}
		accountsControl.setAccountsInfo(accountsList);
	}
	
	protected long getExcludeId(int i) {
		// Default exclude id for typed controls; subclasses may override it per index.
		return -1;
	}
	
	private void checkAbilityToPay(AccountList accounts) throws NoPayAccountsException {
		// A null or empty list throws; setBundle turns this into the no_payment_accounts result.
		if (accounts == null || accounts.isEmpty()) {
			throw new NoPayAccountsException(FakturaApp.getContext().
					getString(R.string.no_payment_accounts));
		}
	}
	
	/**
	 * @param index position of the control; not used here.
	 */
	public AccountList getAccountsInfo(int index) {
		return info;
	}
	
	public void saveState(Bundle outState) {
		// Uses the same keys that the constructor reads back.
		outState.putInt(ACCOUNTS_LOADED_RESULT, accountsLoadedResult);
		outState.putParcelable(ACCOUNTS_INFO, info);
	}
	
	public ArrayList<Account> getAccounts() {
		// Null until a list has been loaded or restored.
		return info == null ? null : info.getAccounts();
	}
}
