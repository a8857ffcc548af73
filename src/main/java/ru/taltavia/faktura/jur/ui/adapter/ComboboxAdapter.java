/*
 * Spinner adapter over items that expose a name and an id, drawing both the closed view and the
 * drop-down through one text row. An item whose id is empty is treated as special, and its text is
 * drawn in the secondary color. When such an item is first in the drop-down, it gets a header
 * background and the drop-down's top padding is removed.
 */
package ru.taltavia.faktura.jur.ui.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.List;

import ru.taltavia.faktura.jur.R;
import ru.taltavia.faktura.jur.utils.UiUtils;

public class ComboboxAdapter<T extends ComboboxAdapter.IItem> extends BaseAdapter {
	private List<T> valueRows;
	private LayoutInflater inflater;

	public ComboboxAdapter(Context context, List<T> list) {
		inflater = LayoutInflater.from(context);
		valueRows = list;
	}

	@Override
	public View getDropDownView(int position, View convertView, ViewGroup parent) {
		if ( position == 0 && valueRows != null && !valueRows.isEmpty()
				&& TextUtils.isEmpty(valueRows.get(0).getId()) ) {
			// Only the top padding is cleared, so the header row sits flush with the top of the
			// drop-down.
			parent.setPadding(parent.getPaddingLeft(), 0, parent.getPaddingRight(), parent.getPaddingBottom());
		}
		return getCustomView(position, convertView, parent, false);
	}

	@Override
	public int getCount() {
		return valueRows != null ? valueRows.size() : 0;
	}

	@Override
	public Object getItem(int i) {
		return valueRows.get(i);
	}

	@Override
	public long getItemId(int i) {
		// Ids are simply positions.
		return i;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		@SuppressWarnings( "ConstantConditions" ) View v = getCustomView(position, convertView, parent, true);
		// The closed view drops all padding, whatever the layout's own padding is.
		v.setPadding(0, 0, 0, 0);
		return v;
	}

	private View getCustomView(int position, View convertView, ViewGroup parent, boolean fromOwnView) {
		T item = valueRows.get(position);
		ViewHolder vh;
		if ( convertView == null ) {
			convertView = inflater.inflate(R.layout.simple_list_item, parent, false);
			vh = new ViewHolder();
			vh.name = (TextView) convertView.findViewById(R.id.text1);
			convertView.setTag(vh);
		} else {
			vh = (ViewHolder) convertView.getTag();
		}

		vh.name.setText(item.getName());
		boolean special = TextUtils.isEmpty(item.getId());
		vh.name.setTextColor(special ? UiUtils.SECONDARY_TEXT : UiUtils.PRIMARY_TEXT);

		// The closed view stays on one ellipsized line, while drop-down rows may wrap.
		if ( fromOwnView ) {
			vh.name.setSingleLine(true);
			vh.name.setEllipsize(TextUtils.TruncateAt.END);
		} else {
			vh.name.setSingleLine(false);
		}

		// The other branch resets the background because rows are recycled between positions.
		if ( special && !fromOwnView && position == 0 ) {
			UiUtils.setBackgroundResource(convertView, R.drawable.header_bg);
		} else {
			UiUtils.setBackgroundCompat(convertView, null);
		}

		return convertView;
	}

	public interface IItem {

		String getName();

		String getId();
	}

	protected static class ViewHolder {
		TextView name;
	}
}
