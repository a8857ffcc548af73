/*
 * Keeps the user's accounts in a list and derives two facts from it. checkParsing drops null
 * entries and sorts the list with this object's own comparator. It then records whether any closed
 * user-managed account exists and finds the one account usable for forwarding. It must run after
 * the list is filled, because add and update don't refresh closeProducts or forwardingPos. Lookup
 * methods search by id, pay id or a tagged id string, with fallbacks, and the list travels through
 * a Parcel together with both derived values.
 */
package ru.taltavia.faktura.jur.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;

import ru.taltavia.faktura.jur.utils.NumberUtils;

/**
 * Список счетов и карт
 */
public class AccountList implements Parcelable, Comparator<Account> {
	private ArrayList<Account> accounts;
	/**
	 * After checkParsing this holds one 0 when some closed user-managed account exists, and is
	 * empty otherwise. It stays null before checkParsing runs or when the list is empty.
	 */
	private int[] closeProducts;
	private int forwardingPos;//индекс счета, найденный только в том случае, если он один

	public AccountList(int size) {
		accounts = new ArrayList<>(size);
	}

	public void checkParsing() {
		if (accounts == null || accounts.isEmpty()) {
			return;
		}
		// remove(null) drops one null per call and returns false once none remain, so the loop
		// clears them all. Sorting would otherwise fail when compare calls getBankId on a null
		// Account.
		while (accounts.remove(null)) {}
		Collections.sort(accounts, this);

		// Scratch array: the loop stops at the first closed user-managed account and stores one 0.
		// So i ends as 0 or 1, and copyOf trims the array to that length.
		closeProducts = new int[4];
		int i = 0;
		for (Account account : accounts) {
			if (account.isClose() && account.isUserManagedAccount()) {
				closeProducts[i++] = 0;
				break;
			}
		}
		closeProducts = Arrays.copyOf(closeProducts, i);

		defineForwardingPos();
	}

	/**
	 * Сортировка счетов по идентификатору банка, закрытые счета в конце списка.
	 */
	@Override
	public int compare(Account lhs, Account rhs) {
		// Higher bank ids sort first: ids 5 and 3 give -1, putting bank 5 ahead. Within one bank,
		// open accounts come before closed ones, and equal pairs keep their order because
		// Collections.sort is stable.
		long l = lhs.getBankId();
		long r = rhs.getBankId();
		if (l > r) {
			return -1;
		} else if (r > l) {
			return 1;
		} else {
			boolean lc = lhs.isClose(), rc = rhs.isClose();
			if (lc && !rc) {
				return 1;
			} else if (!lc && rc) {
				return -1;
			}
			return 0;
		}
	}

	/**
	 * Определяет индекс счета, найденный только в том случае, если он единственный
	 */
	private void defineForwardingPos() {
		// The result stays -1 unless exactly one candidate is found.
		forwardingPos = -1;
		int size = accounts == null ? 0 : accounts.size();
		if (size == 0) {
			return;
		} else if (size == 1) {
			forwardingPos = 0;
			return;
		}

		for (int i = 0; i < size; i++) {
			Account account = accounts.get(i);
			if (!account.isClose() && account.isUserManagedAccount()) {
				// A second open user-managed account means there is no unique choice. For [closed,
				// open, open], all user-managed, the scan sets 1 and then resets to -1 at index 2.
				if (forwardingPos != -1) {
					forwardingPos = -1;
					return;
				} else {
					forwardingPos = i;
				}
			}
		}
	}

	@Nullable
	public ArrayList<Account> getAccounts() {
		return accounts;
	}

	public int getAccountsSize() {
		return accounts != null ? accounts.size() : 0;
	}

	@Nullable
	public Account getAccountByPos(int index) {
		return (this.accounts != null && !this.accounts.isEmpty() && index >= 0 && index < this.accounts.size()) ?
				this.accounts.get(index) : null;
	}

	public void add(@Nullable Account account) {
		if (account == null) {
			return;
		}
		if (accounts == null) {
			accounts = new ArrayList<>();
		}
		this.accounts.add(account);
	}

	public void update(@Nullable Account account) {
		if (account == null || accounts == null) {
			return;
		}
		// The loop doesn't stop at the first match, so every entry with the same id is replaced.
		// The sort order and derived values are left as they were.
		for (int i = 0; i < accounts.size(); i++) {
			if (accounts.get(i).getId() == account.getId()) {
				accounts.set(i, account);
			}
		}
	}

	public boolean isEmpty() {
		return accounts == null || accounts.size() == 0;
	}

	@Nullable
	public Account getFirst() {
		return accounts != null && !accounts.isEmpty() ? accounts.get(0) : null;
	}

	//поиск по id счета либо по значению, иначе первый счет, не совпадающий с excludeId
	@Nullable
	public Account getDefault(@Nullable String filterValue, long filterId, long excludeId) {
		// A positive filterId takes priority and filterValue is then ignored. Whichever search
		// fails, the result falls back to the first account whose id differs from excludeId, or
		// null if none does.
		Account account = null;
		if (filterId > 0) {
			account = getDefault(filterId, excludeId);
		} else if (!TextUtils.isEmpty(filterValue)) {
			account = getDefaultByValue(filterValue);
		}
		if (account == null) {
			account = getDefault(0, excludeId);
		}
		return account;
	}

	@Nullable
	private Account getDefault(long filterId, long excludeId) {
		if (accounts == null || accounts.isEmpty()) {
			return null;
		}
		for (Account account : accounts) {
			if (account == null) {
				continue;
			}
			long id = account.getId();
			// A filterId of 0 acts as no filter and matches any account that isn't excluded.
			if (id != excludeId && (filterId == 0 || id == filterId)) {
				return account;
			}
		}
		return null;
	}

	@Nullable
	public Account getById(String filterValue) {
		if (TextUtils.isEmpty(filterValue) || accounts == null || accounts.isEmpty()) {
			return null;
		}
		// Accepts "AC_42" or "42" as id 42. A part after "#" is taken as a store id, and when one
		// is present no account is returned, so "42#7" gives null.
		String[] values = filterValue.split("#");
		if (values[0].startsWith("AC_")) {
			values[0] = values[0].substring("AC_".length());
		}
		long id = NumberUtils.parseLong(values[0], 0);
		String storeId = null;
		if (values.length > 1) {
			storeId = values[1];
		}
		// An id of 0 gives null without searching.
		if (id == 0) {
			return null;
		}
		if (TextUtils.isEmpty(storeId)) {
			for (Account account : accounts) {
				if (id == account.getId()) {
					return account;
				}
			}
		}
		return null;
	}

	@Nullable
	private Account getDefaultByValue(@NonNull String filterValue) {
		if (accounts == null || accounts.isEmpty()) {
			return null;
		}
		for (Account account : accounts) {
			if (filterValue.equals(account.getPayId())) {
				return account;
			}
		}
		return null;
	}

	public boolean hasCloseProducts() {
		return closeProducts != null && closeProducts.length > 0;
	}

	@Nullable
	public int[] getFilterTypes() {
		return closeProducts;
	}

	public int getForwardingPos() {
		return forwardingPos;
	}

	/**
	 * The derived values are restored from the Parcel as written, so no new checkParsing call is
	 * needed.
	 */
	protected AccountList(Parcel in) {
		this.accounts = in.createTypedArrayList(Account.CREATOR);
		this.closeProducts = in.createIntArray();
		this.forwardingPos = in.readInt();
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeTypedList(accounts);
		dest.writeIntArray(this.closeProducts);
		dest.writeInt(this.forwardingPos);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	public static final Creator<AccountList> CREATOR = new Creator<AccountList>() {
		@Override
		public AccountList createFromParcel(Parcel source) {
			return new AccountList(source);
		}

		@Override
		public AccountList[] newArray(int size) {
			return new AccountList[size];
		}
	};
}
