/*
 * Shows bank contacts as a spinner of head banks and an expandable list of the chosen bank's
 * contacts with phones. The list is rebuilt with every group expanded on each selection. Tapping a
 * phone contact starts a dial. Other contacts open an email addressed to their addresses, titled
 * with the drawer user name and the current organization's name and INN when both are known. The
 * screen is available without an active session.
 */
package ru.taltavia.faktura.jur.ui.fragment;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.List;

import ru.taltavia.faktura.jur.R;
import ru.taltavia.faktura.jur.datamanager.BanksHelper;
import ru.taltavia.faktura.jur.model.Bank;
import ru.taltavia.faktura.jur.model.BankContact;
import ru.taltavia.faktura.jur.model.Organization;
import ru.taltavia.faktura.jur.ui.adapter.BanksSpinnerAdapter;
import ru.taltavia.faktura.jur.ui.adapter.ContactsAdapter;
import ru.taltavia.faktura.jur.utils.ActionUtils;
import ru.taltavia.faktura.jur.utils.UiUtils;
import ru.taltavia.faktura.network.AbstractSession;

public class ContactsFragment extends BaseFragment implements BanksSpinnerAdapter.SpinnerHost,
		ContactsAdapter.ClickListener, AbstractSession.AvailableHost {

	private Spinner chooseBank;

	@Override
	public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// May be null or empty; then only the empty view is shown and the selection listener is
		// never set.
		final List<Bank> banks = BanksHelper.getHeadBankInfos();
		ViewGroup v = (ViewGroup) inflater.inflate(R.layout.fragment_contacts, container, false);
		final ExpandableListView list = (ExpandableListView) v.findViewById(R.id.list);
		chooseBank = (Spinner) v.findViewById(R.id.choose_bank_spinner);
		BanksSpinnerAdapter adapter = new BanksSpinnerAdapter(this, banks);
		chooseBank.setAdapter(adapter);
		final View empty = v.findViewById(R.id.empty);
		UiUtils.setVectorDrawable((ImageView) empty.findViewById(R.id.empty_img), R.drawable.empty_contacts);
		TextView emptyText = (TextView) empty.findViewById(R.id.empty_text);
		emptyText.setText(R.string.no_info_from_bank);
		if(banks != null && !banks.isEmpty()) {
			list.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
				@Override
				public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
					// Consuming every group click keeps the groups expanded, since they cannot be
					// collapsed by tapping.
					return true;
				}
			});

			chooseBank.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
				@Override
				public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
					// The spinner position indexes the same banks list given to the spinner
					// adapter, so the selected bank is banks.get(position).
					ContactsAdapter adapter = new ContactsAdapter(ContactsFragment.this,
							BanksHelper.getBankInfosWithPhones(banks.get(position)));
					list.setAdapter(adapter);
					int count = adapter.getGroupCount();
					for(int i = 0; i < count; ++i)
						list.expandGroup(i);
					// A bank with no contact groups shows the no-information message instead.
					empty.setVisibility(count == 0 ? View.VISIBLE : View.GONE);
				}

				@Override
				public void onNothingSelected(AdapterView<?> parent) {
				}
			});
			// With one bank there is nothing to choose. The spinner is disabled and its background
			// dropped, so it reads as a plain label.
			if (banks.size() == 1) {
				chooseBank.setEnabled(false);
				chooseBank.setBackgroundResource(0);
			}
		} else {
			empty.setVisibility(View.VISIBLE);
			chooseBank.setVisibility(View.GONE);
			list.setVisibility(View.GONE);
		}
		return v;
	}

	@Override
	public void setTitle() {
		setTitle(R.string.contacts);
	}

	@Override
	public void onContactClick(BankContact contact) {
		if(contact.isPhone()) {
			ActionUtils.actionDial(getContext(), contact.getPhone());
		} else {
			// Stays empty unless both the user name and the organization are known.
			String title = "";
			Organization organization = BanksHelper.getCurrentOrganization();
			// getDrawerMenu is null when the host is not MainActivity; the user name is then null
			// and the title stays empty.
			String userName = getDrawerMenu() == null ? null : getDrawerMenu().getUserName();
			if(!TextUtils.isEmpty(userName) && organization != null) {
				title = getString(R.string.contact_bank_title, userName, organization.getName(),
						organization.getInn());
			}
			ActionUtils.actionSendTo(getContext(), title, contact.getEmails());
		}
	}

	@Override
	public int getSelectedItemPosition() {
		// Reported to BanksSpinnerAdapter through the SpinnerHost interface.
		return chooseBank.getSelectedItemPosition();
	}

	@Override
	public boolean availableWithoutSession() {
		return true;
	}
}
