/*
 * Shows a filtered list of accounts in a RecyclerView, optionally below a header view supplied by
 * the caller. The constructor keeps only user-managed accounts, and drops closed ones unless the
 * filter dialog says all accounts are visible. It also records whether every kept account belongs
 * to one bank. getItemViewType maps each position to a header, empty-state or account row, and
 * getAccount shifts positions by one when a header is present. Binding looks at the previous
 * account to decide whether to put a bank title above a row, and clicks from every row come back
 * here to be forwarded with the row's account.
 */
package ru.taltavia.faktura.jur.ui.adapter;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import ru.taltavia.faktura.jur.R;
import ru.taltavia.faktura.jur.datamanager.BanksHelper;
import ru.taltavia.faktura.jur.model.Account;
import ru.taltavia.faktura.jur.model.AccountList;
import ru.taltavia.faktura.jur.model.Bank;
import ru.taltavia.faktura.jur.ui.dialog.ObjectsFilterDialog;
import ru.taltavia.faktura.jur.ui.view.RobotoTextView;
import ru.taltavia.faktura.jur.ui.view.SumTextView;
import ru.taltavia.faktura.jur.ui.view.ViewState;

public class AccountsAdapter extends RecyclerView.Adapter implements View.OnClickListener {
	/**
	 * The two negative types are rows backed by views supplied from outside; any other type
	 * inflates an account row.
	 */
	private static final int TYPE_VIEW_STATE = -1;
	private static final int TYPE_HEADER = -3;
	private static final int TYPE_SINGLE = 1;

	private List<Account> accounts;
	private ClickListener listener;

	private LayoutInflater inflater;
	/**
	 * True only when all kept accounts share the first kept account's bank id; no per-bank titles
	 * are shown then.
	 */
	private boolean isSingleBank;
	private View header;

	public AccountsAdapter(ClickListener listener, AccountList accounts, View header) {
		this.listener = listener;
		// Without a listener or its context the adapter keeps no inflater, header or list, so
		// getItemCount reports zero.
		if ( listener == null || listener.getContext() == null )
			return;
		inflater = LayoutInflater.from(listener.getContext());
		this.header = header;
		if ( accounts == null || accounts.getAccounts() == null )
			return;
		this.accounts = new ArrayList<>(accounts.getAccounts().size());
		boolean showAll = ObjectsFilterDialog.isAllAccountsVisible();
		for ( Account acc : accounts.getAccounts() ) {
			if ( ( showAll || !acc.isClose() ) && acc.isUserManagedAccount() ) {
				this.accounts.add(acc);
				// For the first kept account the size is 1, so the flag becomes true; each later
				// account keeps it true only if its bank id equals the first one's. Banks A, A, B
				// give true, true, false.
				isSingleBank = ( this.accounts.size() == 1 || isSingleBank ) && this.accounts.get(0).getBankId() == acc.getBankId();
			}
		}
	}

	@NonNull
	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
		switch ( viewType ) {
			case TYPE_VIEW_STATE:
				// The empty-state container comes from the listener's ViewState rather than being
				// inflated.
				return new FakeHolder(listener.getViewState().getContainer());
			case TYPE_HEADER:
				return new FakeHolder(header);
			default:
				View v = inflater.inflate(R.layout.item_single, parent, false);
				return new SingleHolder(v, this);
		}
	}

	@Override
	public int getItemCount() {
		int count = accounts == null ? 0 : accounts.size();
		if ( header != null ) {
			// With a header and no accounts two rows remain: the header and the empty-state view.
			if ( count == 0 )
				return 2;
			else
				count++;
		}
		return count;
	}

	@Override
	public int getItemViewType(int position) {
		if ( header != null ) {
			if ( position == 0 )
				return TYPE_HEADER;
			else if ( position == 1 && emptyList() ) {
				return TYPE_VIEW_STATE;
			}
		}
		return TYPE_SINGLE;
	}

	private boolean emptyList() {
		return accounts == null || accounts.isEmpty();
	}

	@Nullable
	private Account getAccount(int position) {
		if ( header != null ) {
			// Position 0 is the header, so adapter position n maps to account n-1.
			position--;
		}
		if ( accounts == null || accounts.isEmpty() || position < 0 || position >= accounts.size() )
			return null;
		return accounts.get(position);
	}

	@Override
	public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
		if ( getItemViewType(position) == TYPE_SINGLE ) {
			SingleHolder sh = (SingleHolder) holder;
			Account account = getAccount(position);
			sh.setProduct(account);
			// For the first account row the previous lookup falls outside the list and yields
			// null, so that row gets a bank title unless all accounts share one bank.
			sh.compareWithPrevious(getAccount(position - 1), account, isSingleBank);
		}
	}

	@Override
	public void onClick(View view) {
		// Read before the loop below, because the loop replaces view with one of its ancestors.
		boolean isInfoClick = view.getId() == R.id.info;
		// Walks up from the clicked child until it reaches a view with the tag_account id or the
		// root of the hierarchy. It then reads the account that setProduct stored there.
		while ( view.getId() != R.id.tag_account && view.getParent() instanceof View ) {
			view = ( (View) view.getParent() );
		}
		Account acc = (Account) view.getTag(R.id.tag_req_key);
		if ( isInfoClick ) {
			listener.onInfoClick(acc);
		} else {
			listener.onAccountClick(acc);
		}
	}

	private static class SingleHolder extends RecyclerView.ViewHolder {
		View logo;
		View topDivider;
		RobotoTextView name;
		TextView title;
		TextView number;
		SumTextView sum;

		SingleHolder(View itemView, View.OnClickListener listener) {
			super(itemView);

			View v = itemView.findViewById(R.id.container);
			v.setOnClickListener(listener);
			itemView.findViewById(R.id.info).setOnClickListener(listener);

			logo = itemView.findViewById(R.id.logo);
			topDivider = itemView.findViewById(R.id.top_divider);
			name = (RobotoTextView) itemView.findViewById(R.id.name);
			title = (TextView) itemView.findViewById(R.id.title);
			number = (TextView) itemView.findViewById(R.id.number);
			sum = (SumTextView) itemView.findViewById(R.id.sum);
		}

		void setProduct(@NonNull Account account) {
			itemView.setTag(R.id.tag_req_key, account);
			// The logo view is shown only for closed accounts.
			logo.setVisibility(account.isClose() ? View.VISIBLE : View.GONE);

			name.setText(account.getName());

			number.setText(account.getNumber());

			BigDecimal bankSum = account.getSaldo();
			if ( bankSum == null ) {
				sum.setVisibility(View.GONE);
			} else {
				sum.setVisibility(View.VISIBLE);
				sum.setSum(bankSum, account.getCurrencyCode());
			}
		}

		void compareWithPrevious(@Nullable Account previous, @NonNull Account current, boolean isSingleBank) {
			// A title and divider appear above a row when the accounts span several banks and this
			// row starts a run of a new bank. Rows with banks A, A, B get titles on the first and
			// third rows.
			boolean visible = isSingleBank || ( previous != null && previous.getBankId() == current.getBankId() );
			visible = !visible;
			title.setVisibility(visible ? View.VISIBLE : View.GONE);
			topDivider.setVisibility(visible ? View.VISIBLE : View.GONE);
			if ( visible ) {
				Bank b = BanksHelper.getBank(current.getBankId());
				title.setText(b == null ? null : b.getName());
			}
		}
	}

	/**
	 * Implemented by the host screen, which supplies the context and the empty-state view and
	 * receives account and info clicks.
	 */
	public interface ClickListener {
		ViewState getViewState();

		Context getContext();

		void onAccountClick(Account account);

		void onInfoClick(Account account);
	}
}
