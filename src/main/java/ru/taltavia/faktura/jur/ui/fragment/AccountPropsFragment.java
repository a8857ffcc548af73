/*
 * Shows an account's requisites and shares them as text. onCreateView reads the Account from the
 * arguments through AccountDetailFragment.getAccount. It fills rows through PropsHelper: owner
 * details of the current organization, then account number, name and currency, then bank details
 * found by the account's bank id. The share menu item builds a single text with
 * PropsHelper.getAccountProps and hands it to ActionUtils.sendText.
 */
package ru.taltavia.faktura.jur.ui.fragment;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import ru.taltavia.faktura.jur.R;
import ru.taltavia.faktura.jur.datamanager.BanksHelper;
import ru.taltavia.faktura.jur.model.Account;
import ru.taltavia.faktura.jur.model.Bank;
import ru.taltavia.faktura.jur.model.Currency;
import ru.taltavia.faktura.jur.model.Organization;
import ru.taltavia.faktura.jur.ui.PropsHelper;
import ru.taltavia.faktura.jur.utils.ActionUtils;

public class AccountPropsFragment extends BaseFragment {
	private Account product;

	public AccountPropsFragment() {
	}

	public static AccountPropsFragment newInstance(@NonNull Account account) {
		AccountPropsFragment fragment = new AccountPropsFragment();
		fragment.setArguments(AccountDetailFragment.getProductArguments(account));
		return fragment;
	}

	@Override
	public View onCreateView(@NonNull final LayoutInflater inflater,
			final ViewGroup container, final Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_product_props, container, false);
		product = AccountDetailFragment.getAccount(getArguments());
		// Without an account in the arguments the empty layout is returned and product stays null.
		if (product == null) {
			return view;
		}
		LinearLayout propsContainer = (LinearLayout) view.findViewById(R.id.account_props);
		PropsHelper helper = new PropsHelper(propsContainer);

		// The organization section is added only when a current organization exists; the bank
		// section likewise only when getBank finds the account's bank.
		Organization org = BanksHelper.getCurrentOrganization();
		if (org != null) {
			helper.addTitle(R.string.account_props_org_title);
			helper.addPropsView(R.string.account_props_owner, org.getName());
			helper.addPropsView(R.string.account_props_inn, org.getInn());
			helper.addPropsView(R.string.account_props_kpp, org.getKpp());
		}

		helper.addPropsView(R.string.account_props_number, product.getNumber());
		helper.addPropsView(R.string.account_props_name, product.getName());
		Currency currency = product.getCurrency();
		// A missing currency is passed on as a null value rather than skipping the row.
		helper.addPropsView(R.string.account_props_currency,
				currency == null ? null : currency.toString());

		Bank bank = BanksHelper.getBank(product.getBankId());
		if (bank != null) {
			helper.addTitle(R.string.account_props_bank_title);
			helper.addPropsView(R.string.account_props_bank, bank.getName());
			helper.addPropsView(R.string.account_props_bic, bank.getBic());
			helper.addPropsView(R.string.account_props_ks, bank.getCorrespondentAccount());
		}
		return view;
	}

	@Override
	public void onCreateOptionsMenu(final Menu menu, final MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		inflater.inflate(R.menu.menu_fragment_share, menu);
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		// Sharing uses the product loaded in onCreateView. It looks up the organization and bank
		// again at that moment, and either may be null when passed to getAccountProps.
		if (item.getItemId() == R.id.share_button) {
			Organization org = BanksHelper.getCurrentOrganization();
			Bank bank = BanksHelper.getBank(product.getBankId());
			String sharedProps = PropsHelper.getAccountProps(getContext(), org, product, bank);
			// The share title is formatted with the current organization's name.
			String shareTitle = getString(R.string.account_details_title, BanksHelper.getCurrentOrgName());
			ActionUtils.sendText(getActivity(), sharedProps, shareTitle);
			return true;
		} else {
			return super.onOptionsItemSelected(item);
		}
	}

	@Override
	public void setTitle() {
		setTitle(R.string.account_details);
	}
}
