/*
 * Spinner adapter over a list of banks that shows each bank's name, using one row layout for both
 * the closed spinner and its drop-down. In the drop-down, the row at the host's selected position
 * gets accent text and an active background. The closed view has its background cleared.
 */
package ru.taltavia.faktura.jur.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.List;

import ru.taltavia.faktura.jur.R;
import ru.taltavia.faktura.jur.model.Bank;
import ru.taltavia.faktura.jur.utils.UiUtils;

public class BanksSpinnerAdapter extends BaseAdapter {
	private List<Bank> banks;
	private LayoutInflater inflater;
	private SpinnerHost host;

	public BanksSpinnerAdapter(SpinnerHost host, List<Bank> banks) {
		inflater = LayoutInflater.from(host.getContext());
		this.host = host;
		this.banks = banks;
	}

	@Override
	public int getCount() {
		return banks == null ? 0 : banks.size();
	}

	@Override
	public Bank getItem(int position) {
		return banks == null ? null : banks.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Item ids are the banks' own ids, not positions.
		return banks == null ? 0 : banks.get(position).getId();
	}

	@Override
	public View getDropDownView(int position, View convertView, ViewGroup parent) {
		return getCommonView(position, convertView, parent, true);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		return getCommonView(position, convertView, parent, false);
	}

	private View getCommonView(int position, View convertView, ViewGroup parent, boolean dropDown) {
		ListItem item;
		// Each inflated row keeps its ListItem in the view tag, so recycled rows skip
		// findViewById.
		if ( convertView == null ) {
			convertView = inflater.inflate(R.layout.item_spinner, parent, false);
			item = new ListItem(convertView);
			convertView.setTag(item);
		} else {
			item = (ListItem) convertView.getTag();
		}
		Bank bank = getItem(position);
		item.bankName.setText(bank.getName());
		if ( dropDown ) {
			// Color and background are set on every call, since a recycled row may still carry the
			// highlight of another bank.
			boolean active = host.getSelectedItemPosition() == position;
			item.bankName.setTextColor(active ? UiUtils.LIGHT_ACCENT_TEXT : UiUtils.PRIMARY_TEXT);
			UiUtils.setBackgroundResource(convertView, active ? R.drawable.selectable_active_bank_bg :
					R.drawable.selectable_item_bg);
		} else {
			UiUtils.setBackgroundCompat(convertView, null);
		}
		return convertView;
	}

	/**
	 * Supplies the inflater's context and the selected position used for drop-down highlighting.
	 */
	public interface SpinnerHost {
		Context getContext();

		int getSelectedItemPosition();
	}

	private static class ListItem {
		TextView bankName;

		ListItem(View parent) {
			bankName = (TextView) parent.findViewById(android.R.id.text1);
		}
	}
}
