/*
 * Shows the contract terms of a deposit as label-value rows, reading the deposit from this
 * fragment's own arguments through DepositDetailFragment.getProduct. Without a deposit, it returns
 * the empty props layout. PropsHelper adds rows in a fixed order: the currency row joins all
 * account currencies, and the credit-period row is added only when an end date is present.
 */
package ru.taltavia.faktura.jur.ui.fragment;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import java.util.List;

import ru.taltavia.faktura.jur.R;
import ru.taltavia.faktura.jur.model.Currency;
import ru.taltavia.faktura.jur.model.Deposit;
import ru.taltavia.faktura.jur.model.DepositAccount;
import ru.taltavia.faktura.jur.ui.PropsHelper;
import ru.taltavia.faktura.jur.utils.StringUtils;

public class DepositPropsFragment extends BaseFragment {
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_product_props, container, false);

        Deposit deposit = (Deposit) DepositDetailFragment.getProduct(getArguments());
        // No deposit in the arguments means no rows are added.
        if (deposit == null) {
            return rootView;
        }

        PropsHelper propsHelper = new PropsHelper((LinearLayout) rootView.findViewById(R.id.account_props));

        propsHelper.addInfoView(R.string.deposit, deposit.getProductName());
        propsHelper.addInfoView(R.string.deposit_contract,
                getString(R.string.deposit_contract_number,
                        deposit.getNumber(), deposit.getOpenDate()));
        propsHelper.addInfoView(R.string.deposit_currency, getCurrencies(deposit));
        propsHelper.addInfoView(R.string.deposit_interest_period, deposit.getCapitalizationPeriod());
        propsHelper.addInfoView(R.string.deposit_expiration_time,
                String.valueOf(deposit.getContractPeriod()));

        // Built like the credit range on the detail screen: "from S " with a trailing space, then
        // "to E". The row is added only when the end is non-empty, so a start date with no end is
        // not shown.
        String payments = "";
        if (deposit.getCreditEnabledPeriodStart() != null) {
            payments += getString(R.string.deposit_credit_from,
                    deposit.getCreditEnabledPeriodStart()) + " ";
        }
        if (deposit.getCreditEnabledPeriodEnd() != null) {
            payments += getString(R.string.deposit_credit_to,
                    deposit.getCreditEnabledPeriodEnd());
        }
        if (!TextUtils.isEmpty(deposit.getCreditEnabledPeriodEnd())) {
            propsHelper.addInfoView(R.string.deposit_interest_payment_period, payments);
        }
        propsHelper.addInfoView(R.string.deposit_prolongations_number,
                String.valueOf(deposit.getProlongations()));
        propsHelper.addInfoView(R.string.deposit_last_prolongation_date, deposit.getLastProlongationDate());
        propsHelper.addInfoView(R.string.deposit_conversion_mode, deposit.getConversionMode());
        propsHelper.addInfoView(R.string.deposit_last_payout_date, deposit.getLastInterestPayDate());
        propsHelper.addInfoView(R.string.deposit_expiration_date, deposit.getExpiryDate());

        return rootView;
    }

    /**
     * For each account, codes for which Currency.isRu holds use the Currency's toString form, and
     * all others use the raw code; the results are joined with ", ". A null account list returns
     * null, which is passed straight to addInfoView.
     */
    private String getCurrencies(Deposit deposit) {

        List<DepositAccount> list = deposit.getDepositAccountsList();
        if (list == null) {
            return null;
        }
        String[] currencies = new String[list.size()];
        for (int i = 0; i < list.size(); i++) {
            Currency currency = list.get(i).getCurrency();
            currencies[i] = Currency.isRu(currency.getCode()) ? currency.toString() : currency.getCode();
        }
        return StringUtils.joinWith(", ", currencies);
    }

    @Override
    public void setTitle() {
        setTitle(R.string.deposit_terms);
    }
}
