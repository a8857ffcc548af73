/*
 * Lists every account of an AccountList as a row with name, number, current balance and planned
 * balance, and reports a tapped account to the ClickListener. The row count is read once in the
 * constructor. Each bound row stores its account as a view tag, and onClick reads it back from
 * there.
 */
package ru.taltavia.faktura.jur.ui.adapter;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import ru.taltavia.faktura.jur.R;
import ru.taltavia.faktura.jur.model.Account;
import ru.taltavia.faktura.jur.model.AccountList;
import ru.taltavia.faktura.jur.ui.view.SumTextView;

public class AccountsSpinnerAdapter extends RecyclerView.Adapter implements View.OnClickListener {

	/**
	 * Size of the list read at construction; getItemCount returns this value, not the list's
	 * current size.
	 */
	private int totalCount;
	private AccountList productsList;

	private ClickListener listener;
	private LayoutInflater inflater;

	public AccountsSpinnerAdapter(ClickListener listener, AccountList products) {
		this.listener = listener;
		inflater = LayoutInflater.from(listener.getContext());
		productsList = products;
		totalCount = products == null ? 0 : products.getAccountsSize();
	}

	@Override
	public int getItemCount() {
		return totalCount;
	}

	private Account getProduct(int position) {
		return productsList.getAccountByPos(position);
	}

	@NonNull
	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
		View v = inflater.inflate(R.layout.item_account, parent, false);
		// The adapter handles clicks on the whole row; the row's account is attached later in
		// setData.
		v.setOnClickListener(this);
		return new ViewHolder(v);
	}

	@Override
	public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
		ViewHolder vh = (ViewHolder) holder;
		// The last row is flagged so that its divider is hidden.
		vh.setData(getProduct(position), position == totalCount - 1);
	}

	public static class ViewHolder extends RecyclerView.ViewHolder {
		TextView name;
		TextView number;
		TextView currentPrefix;
		TextView plannedPrefix;
		SumTextView currentSum;
		SumTextView plannedSum;
		ImageView logo;
		View divider;

		public ViewHolder(View itemView) {
			super(itemView);
			logo = (ImageView) itemView.findViewById(R.id.logo);
			name = (TextView) itemView.findViewById(R.id.name);
			number = (TextView) itemView.findViewById(R.id.number);
			currentPrefix = (TextView) itemView.findViewById(R.id.current_prefix);
			plannedPrefix = (TextView) itemView.findViewById(R.id.planned_prefix);
			currentSum = (SumTextView) itemView.findViewById(R.id.current_sum);
			plannedSum = (SumTextView) itemView.findViewById(R.id.planned_sum);
			divider = itemView.findViewById(R.id.acc_divider);
		}

		public void setData(Account d, boolean last) {
			itemView.setTag(R.id.tag_req_key, d);
			name.setText(d.getName());
			number.setText(d.getNumber());
			// A missing currency becomes an empty code rather than null.
			String currency = d.getCurrency() == null ? "" : d.getCurrency().getCode();
			// Balances are passed as Double so that a missing saldo stays null, and the matching
			// prefix label is then hidden.
			Double balance = d.getSaldo() != null ? d.getSaldo().doubleValue() : null;
			currentSum.setSum("", balance, currency);
			currentPrefix.setVisibility(balance == null ? View.GONE : View.VISIBLE);

			Double plan = d.getPlannedBalance() != null ? d.getPlannedBalance().doubleValue() : null;
			plannedSum.setSum("", plan, currency);
			plannedPrefix.setVisibility(plan == null ? View.GONE : View.VISIBLE);

			divider.setVisibility(last ? View.GONE : View.VISIBLE);
		}
	}

	@Override
	public void onClick(View v) {
		// A row with no account tag yields null and the click is ignored.
		Account product = (Account) ( v.getTag(R.id.tag_req_key) );
		if ( product != null )
			listener.onProductClick(product);
	}

	public interface ClickListener {
		Context getContext();

		void onProductClick(@NonNull Account product);
	}
}
