/*
 * An amount field for a transfer between two currencies. Its spinner offers the "from" code at
 * position 0 and the "to" code at position 1, and the selected currency sets the decimal
 * precision. setCurrencyFrom fills position 0 and the postfix, and setCurrencyTo fills position 1
 * and then resolveElements decides between a spinner and a fixed postfix. The currencyCodes array
 * backs the spinner adapter, so it is edited in place and the adapter is told to refresh. The
 * inherited callable runs after every text change, and spinnerCallable runs after each selection
 * once both currencies are set.
 */
package ru.taltavia.faktura.jur.model.forms;

import android.content.Context;
import android.support.annotation.Nullable;
import android.text.Editable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Spinner;

import ru.taltavia.faktura.jur.R;
import ru.taltavia.faktura.jur.model.Currency;

public class TransferTextboxControl extends TextboxControl implements Currency.Host {
    private Spinner spinner;
    /**
     * The adapter's backing array. Position 0 holds the "from" code and position 1 the "to" code.
     */
    private String[] currencyCodes;

    private Currency from;
    private Currency to;

    private Callable spinnerCallable;

    public TransferTextboxControl(Context context) {
        super(context);
    }

    public TransferTextboxControl(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected int getLayout() {
        return R.layout.form_transfer_control;
    }

    @Override
    protected void findViews() {
        super.findViews();

        // Starts with two empty codes so that both spinner positions exist before any currency is
        // set.
        currencyCodes = new String[]{"", ""};
        spinner = (Spinner) findViewById(R.id.transfer_spinner);
        spinner.setAdapter(new ArrayAdapter<>(getContext(), android.R.layout.simple_list_item_1, currencyCodes));
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Selections made before both currencies are known are ignored.
                if (from == null || to == null) {
                    return;
                }
                // Position 0 takes the "from" precision; any other position takes the "to"
                // precision.
                Currency c = position == 0 ? from : to;
                int roundDecimals = c.getRoundDecimals();
                setRoundDecimals(roundDecimals);

                if (spinnerCallable != null) {
                    spinnerCallable.methodToPass();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
    }

    @Override
    public void afterTextChanged(Editable s) {
        // Runs after the base sum formatting has updated the text.
        super.afterTextChanged(s);
        if (callable != null) {
            callable.methodToPass();
        }
    }

    @Override
    public void setCurrency(@Nullable Currency c) {
        int roundDecimals;
        // Without a currency, the postfix is hidden and cleared, and precision falls back to 2
        // decimals.
        if (c == null) {
            postfix.setVisibility(GONE);
            postfix.setText(null);
            roundDecimals = 2;
        } else {
            postfix.setVisibility(VISIBLE);
            postfix.setCode(c.getCode());
            roundDecimals = c.getRoundDecimals();
        }

        setRoundDecimals(roundDecimals);
    }

    public String getSelectedCurrencyCode() {
        // Returns an empty string while the code at the selected position has not been set.
        return currencyCodes[spinner.getSelectedItemPosition()];
    }

    /**
     * Это списание средств со счета
     */
    @SuppressWarnings("BooleanMethodIsAlwaysInverted")
    public boolean isThisWriteOff() {
        // True for position 0 ("from"), and also for -1 when nothing is selected.
        return spinner.getSelectedItemPosition() < 1;
    }

    public int getCalculatedRoundDecimals() {
        // Returns the precision of the currency that is not selected, for the counterpart amount.
        return (spinner.getSelectedItemPosition() == 0 ? to : from).getRoundDecimals();
    }

    public int getChosenRoundDecimals() {
        // Returns the precision of the currency the amount is entered in.
        return (spinner.getSelectedItemPosition() == 0 ? from : to).getRoundDecimals();
    }

    public String getPostfixFrom() {
        return from.getCode();
    }

    public String getPostfixTo() {
        return to.getCode();
    }

    public void selectCurrencyTo() {
        spinner.setSelection(1);
    }

    public void setCurrencyFrom(Currency currency) {
        // Only the backing array changes here. The spinner is refreshed later by resolveElements.
        currencyCodes[0] = currency.getCode();
        from = currency;
        postfix.setCode(currency.getCode());
    }

    public void setCurrencyTo(Currency currency) {
        currencyCodes[1] = currency.getCode();
        to = currency;

        // The layout is resolved only here, so setCurrencyFrom must come first for both codes, and
        // from, to be present.
        resolveElements();
    }

    public boolean isShowSingleCurrency() {
        // The spinner is hidden by resolveElements when a code is missing or both codes are
        // treated as one currency.
        return spinner.getVisibility() == GONE;
    }

    private void resolveElements() {
        // If either code is missing, both the spinner and the postfix are hidden and precision is
        // left unchanged.
        if (TextUtils.isEmpty(currencyCodes[0]) || TextUtils.isEmpty(currencyCodes[1])) {
            spinner.setVisibility(GONE);
            postfix.setVisibility(GONE);
            return;
        }
        int roundDecimals;
        // The same code twice, such as "USD" and "USD", or two codes both accepted by isRu, counts
        // as a single currency. The postfix keeps the "from" code and precision follows "from".
        if (currencyCodes[0].equals(currencyCodes[1]) || (Currency.isRu(currencyCodes[0]) && Currency.isRu(currencyCodes[1]))) {
            spinner.setVisibility(GONE);
            postfix.setVisibility(VISIBLE);
            roundDecimals = from.getRoundDecimals();
        } else {
            spinner.setVisibility(VISIBLE);
            postfix.setVisibility(GONE);
            // refresh currency codes shown in the spinner
            ((BaseAdapter) spinner.getAdapter()).notifyDataSetChanged();
            // With two different currencies, precision follows the current spinner selection.
            Currency c = spinner.getSelectedItemPosition() == 0 ? from : to;
            roundDecimals = c.getRoundDecimals();
        }

        setRoundDecimals(roundDecimals);
    }

    public void setSpinnerCallable(Callable callable) {
        this.spinnerCallable = callable;
    }
}
