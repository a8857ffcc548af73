/*
 * Expandable list of bank contacts grouped by bank, with one extra group without a bank after the
 * last one. Type-1 groups, banks with a branch id that are not the main branch, show the bank name
 * as a header. All other groups, the extra one included, render as a bare divider. Child rows show
 * a phone number with its note, or a fixed write-to-the-bank label for other contacts. Each row
 * carries its contact as a tag so that onClick can hand it to the ClickListener.
 */
package ru.taltavia.faktura.jur.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

import ru.taltavia.faktura.jur.R;
import ru.taltavia.faktura.jur.model.Bank;
import ru.taltavia.faktura.jur.model.BankContact;
import ru.taltavia.faktura.jur.ui.view.RobotoTextView;
import ru.taltavia.faktura.jur.utils.FakturaApp;
import ru.taltavia.faktura.jur.utils.UiUtils;

public class ContactsAdapter extends BaseExpandableListAdapter implements View.OnClickListener {
	private List<Bank> banks;
	private ClickListener listener;
	private LayoutInflater inflater;

	public ContactsAdapter(ClickListener listener, List<Bank> banks) {
		// Without a listener or context, banks stays null and getGroupCount reports no groups.
		if ( listener == null || listener.getContext() == null )
			return;
		inflater = LayoutInflater.from(listener.getContext());
		this.listener = listener;
		this.banks = banks;
	}

	@Override
	public int getGroupCount() {
		// The extra group sits at index banks.size(): three banks give four groups, and
		// getGroup(3) returns null.
		return banks == null || banks.isEmpty() ? 0 : banks.size() + 1;
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		// The extra trailing group never has children.
		return groupPosition == banks.size() ? 0 : banks.get(groupPosition).getContacts().size();
	}

	@Override
	public Bank getGroup(int groupPosition) {
		return groupPosition == banks.size() ? null : banks.get(groupPosition);
	}

	@Override
	public BankContact getChild(int groupPosition, int childPosition) {
		return banks.get(groupPosition).getContacts().get(childPosition);
	}

	@Override
	public long getGroupId(int groupPosition) {
		return groupPosition;
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		return childPosition;
	}

	@Override
	public boolean hasStableIds() {
		return false;
	}

	@Override
	public int getGroupType(int groupPosition) {
		Bank group = getGroup(groupPosition);
		// Type 0 covers the extra group, a main branch and a bank without a branch id. A bank with
		// a branch id that is not the main branch is type 1.
		boolean isBranch = group == null || group.isMainBranch() || group.getBranchId() == null;
		return isBranch ? 0 : 1;
	}

	@Override
	public int getGroupTypeCount() {
		// Two types, so the list only hands back a recycled view built for the same kind of group,
		// a header row or a bare divider.
		return 2;
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
		HeaderListItem item;
		int type = getGroupType(groupPosition);
		if ( type != 0 ) {
			if ( convertView == null ) {
				View v = inflater.inflate(R.layout.item_spinner, parent, false);
				item = new HeaderListItem(v);
				UiUtils.setBackgroundResource(v, R.drawable.header_border_bg);
				v.setTag(item);
				convertView = v;
			} else {
				item = (HeaderListItem) convertView.getTag();
			}
			item.name.setText(getGroup(groupPosition).getName());
		} else if ( convertView == null ) {
			// Type-0 groups are a plain View with the divider drawable as background; a recycled
			// one is returned as it is.
			convertView = new View(parent.getContext());
			convertView.setBackgroundResource(R.drawable.divider);
		}
		return convertView;
	}

	@Override
	public View getChildView(int groupPosition, int childPosition, boolean isLastChild,
							 View convertView, ViewGroup parent) {
		ChildListItem item;
		if ( convertView == null ) {
			convertView = inflater.inflate(R.layout.item_contact, parent, false);
			item = new ChildListItem(convertView);
			convertView.setTag(item);
		} else {
			item = (ChildListItem) convertView.getTag();
		}
		BankContact contact = getChild(groupPosition, childPosition);
		boolean isPhone = contact.isPhone();
		item.note.setText(isPhone ? contact.getNotes() : "");
		// The note is hidden whenever it ends up empty, which is always the case for contacts that
		// are not phones.
		item.note.setVisibility(item.note.getText().length() == 0 ? View.GONE : View.VISIBLE);
		item.text.setText(isPhone ? contact.getPhone() :
				FakturaApp.getContext().getString(R.string.write_to_the_bank));
		UiUtils.setVectorDrawable(item.icon, isPhone ? R.drawable.ic_menu_contacts
				: R.drawable.ic_contacts_email);
		item.divider.setVisibility(isLastChild ? View.GONE : View.VISIBLE);
		// The tag is what tells onClick which contact was tapped; the listener is set again on
		// each bind.
		convertView.setTag(R.id.tag_position, contact);
		convertView.setOnClickListener(this);
		return convertView;
	}

	@Override
	public void onClick(View v) {
		listener.onContactClick((BankContact) v.getTag(R.id.tag_position));
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		// Children are not selectable through the list; taps reach onClick through the row's own
		// listener.
		return false;
	}

	public interface ClickListener {
		Context getContext();

		void onContactClick(BankContact contact);
	}

	protected static class HeaderListItem {
		TextView name;

		HeaderListItem(View view) {
			name = (TextView) view.findViewById(android.R.id.text1);
		}
	}

	protected static class ChildListItem {
		TextView note;
		RobotoTextView text;
		ImageView icon;
		View divider;

		ChildListItem(View view) {
			note = (TextView) view.findViewById(R.id.left_top);
			text = (RobotoTextView) view.findViewById(R.id.left_bottom);
			icon = (ImageView) view.findViewById(R.id.logo);
			divider = view.findViewById(R.id.divider);
		}
	}
}
