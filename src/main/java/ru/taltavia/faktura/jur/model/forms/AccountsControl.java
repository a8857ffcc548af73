/*
 * Form field widget that shows the chosen account and opens a dialog listing accounts when tapped.
 * All selection state lives in its AccountsAndCardsChooser, and every selection change comes back
 * through updateData, which updates the views, revalidates and raises change events. Two controls
 * can be linked with setRelatedControl, after which each chooser checks the other's selection so
 * both never hold the same account. A selection that a tap makes on a linked control is applied
 * after a slide animation in setSelectedWithAnimation.
 */
package ru.taltavia.faktura.jur.model.forms;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import java.util.List;

import ru.taltavia.faktura.jur.R;
import ru.taltavia.faktura.jur.datamanager.NoPayAccountsException;
import ru.taltavia.faktura.jur.model.Account;
import ru.taltavia.faktura.jur.model.AccountList;
import ru.taltavia.faktura.jur.model.Currency;
import ru.taltavia.faktura.jur.model.Product;
import ru.taltavia.faktura.jur.ui.adapter.AccountsSpinnerAdapter;

public class AccountsControl extends ValidateControl implements View.OnClickListener {
    private TextView additionalField;
    protected AccountsControl relatedControl;
    protected AccountsAndCardsChooser chooser;
    private AccountsSpinnerAdapter.ViewHolder viewHolder;
    private View container;
    private View decorativeSpinner;
    private View selectAnAccount;
    private View account;
    private boolean isWriteOff;
    private boolean allowEmptyValue;

    public AccountsControl(Context context) {
        super(context);
    }

    public AccountsControl(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AccountsControl(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected int getLayout() {
        return R.layout.form_account;
    }

    @Override
    protected void findViews() {
        // Created here, before any setter that uses the chooser can run.
        chooser = new AccountsAndCardsChooser(this);
        container = findViewById(R.id.container);
        container.setOnClickListener(this);
        decorativeSpinner = container.findViewById(R.id.decorative_spinner);
        selectAnAccount = container.findViewById(R.id.select_an_account);
        additionalField = (TextView) container.findViewById(R.id.additional_field);
        account = container.findViewById(R.id.account);
        viewHolder = new AccountsSpinnerAdapter.ViewHolder(account);
    }

    @Override
    public void setField(Field field) {
        // The ids reach the chooser before the base setField runs.
        chooser.setIds(field.getValues());
        super.setField(field);
    }

    @Override
    public String getValue() {
        return chooser.getValue();
    }

    @Override
    public void setDefValue(@Nullable String defValue) {
        this.defValue = defValue;
        // May trigger account selection, since the chooser selects once both the list and the
        // default have arrived.
        chooser.setDefaultValue(defValue);
    }

    @Override
    protected void setReadOnly(boolean readOnly) {
        // Read-only state is kept only as the presence of the click listener; isReadOnly reads it
        // back, so the two must change together.
        container.setOnClickListener(readOnly ? null : this);
        container.setClickable(!readOnly);
        decorativeSpinner.setVisibility(readOnly ? GONE : VISIBLE);
    }

    @Override
    protected boolean isReadOnly() {
        return !container.hasOnClickListeners();
    }

    public void addToAccountsRequestHelper(Fragment fragment) throws NoPayAccountsException {
        // Registers only when the fragment hosts an AccountsRequestHelper; otherwise the call does
        // nothing.
        if (fragment instanceof AccountsRequestHelper.Host) {
            ((AccountsRequestHelper.Host) fragment).getAccountsRequestHelper().addView(this);
        }
    }

    @Override
    public boolean validate() {
        return validateOnlyAccount();
    }

    private boolean validateOnlyAccount() {
        if (checkValidators()) {
            // Only REQUIRED validators are checked here; the first one that fails shows its
            // message and stops.
            for (Validator v : validators) {
                switch (v.getType()) {
                    case REQUIRED:
                        if (isNotFilled()) {
                            showError(Validator.getRequiredMessage(v.getMessage(), getContext()));
                            return false;
                        }
                        break;
                }
            }
        }
        // Reached when every check passes, so any earlier error is cleared.
        hideError();
        return true;
    }

    public void setAccountsInfo(AccountList accountList) {
        chooser.setAccountsInfo(accountList);
    }

    public Product getPayProduct() {
        return chooser.selectedProduct;
    }

    public AccountComboboxType getType() {
        return chooser.type;
    }

    public List<SelectItem> getIds() {
        return chooser.ids;
    }

    public boolean isNotFilled() {
        return chooser.selectedProduct == null;
    }

    public boolean hasAtLeastTwoDifferentProducts() {
        return chooser.hasAtLeastTwoDifferentProducts();
    }

    public int getProductsCount() {
        return chooser.productsList != null ? chooser.productsList.getAccountsSize() : 0;
    }

    @Nullable
    public Account getAccount() {
        return chooser.getAccount();
    }

    public Product getSelectedProduct() {
        return chooser.selectedProduct;
    }

    public long getAccountId() {
        return chooser.getAccountId();
    }

    public Currency getCurrency() {
        return chooser.getCurrency();
    }

    public String getCurrencyCode() {
        Currency currency = getCurrency();
        return currency == null ? null : currency.getCode();
    }

    protected void setRelatedControl(@NonNull AccountsControl related) {
        relatedControl = related;
        // The link is set in both directions.
        related.relatedControl = this;
        Product payProduct = getPayProduct();
        // If both controls hold the same product object, the other control's default is cleared,
        // which can make it choose again.
        if (payProduct != null && payProduct == related.getPayProduct()) related.setDefValue(null);
    }

    public void setWriteOff(boolean writeOff) {
        isWriteOff = writeOff;
    }

    public void setChooserType(AccountComboboxType accountsType) {
        chooser.setType(accountsType);
    }

    public void setAllowEmptyValue(boolean allowEmptyValue) {
        this.allowEmptyValue = allowEmptyValue;
    }

    public boolean isAllowEmptyValue() {
        return allowEmptyValue;
    }

    /**
     * Starts at 1, so the first selection change (normally the initial load) does not raise
     * onChangeEvent; the value is 0 after it and then goes negative, and every later change raises
     * the event.
     */
    private int updating = 1;

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.container) {
            FragmentManager manager = fragment.getFragmentManager();
            // The "up" tag keeps a second dialog from opening while one is showing.
            if (manager == null || manager.findFragmentByTag("up") != null) return;
            // The view id is the request code, so the result can be matched to this control.
            Fragment listDialog = chooser.getAccountChooserUi(getId(), isRequired());
            if (listDialog != null && listDialog instanceof DialogFragment) {
                DialogFragment dialog = (DialogFragment) listDialog;
                dialog.show(manager, "up");
            }
        }
    }

    public void updateData(Account product, boolean productsEmpty, boolean changed) {
        boolean readOnly = isReadOnly();
        if (product == null) {
            // An empty list on a required field tells the host fragment through accountsLoaded
            // with the no-payment-accounts message.
            if (productsEmpty && isRequired())
                ((AccountsRequestHelper.Host) fragment).accountsLoaded(R.string.no_payment_accounts);
            selectAnAccount.setVisibility(VISIBLE);
            account.setVisibility(GONE);
            decorativeSpinner.setVisibility(VISIBLE);
        } else {
            selectAnAccount.setVisibility(GONE);
            account.setVisibility(VISIBLE);
            decorativeSpinner.setVisibility(readOnly ? GONE : VISIBLE);
            viewHolder.setData(product, true);
        }

        if (divider != null) divider.setVisibility(readOnly ? GONE : VISIBLE);
        additionalField.setVisibility(GONE);

        if (changed) {
            // Only write-off controls notify the fragment of the new account.
            if (isWriteOff && fragment instanceof OnAccountChangedListener)
                ((OnAccountChangedListener) fragment).onAccountChanged(product);
            validateOnlyAccount();

            if (updating-- < 1) onChangeEvent();
        }

        // Runs on every update, whether or not the selection changed.
        if (callable != null) callable.methodToPass();
    }

    //здесь выбор только идет после нажатия на счёт на который надо перевести
    //само событие анимации вызывает метод setSelectedWithAnimation
    public void setChosenProduct(Account product) {
        chooser.setChosenProduct(product);
    }

    protected void setSelectedWithAnimation(final Account payProduct) {
        // Slides this control by the gap between its bottom and the paired control's bottom, over
        // the system long animation time.
        ObjectAnimator animator = ObjectAnimator.ofFloat(this, "translationY", 0, relatedControl.getBottom() - getBottom());
        animator.setDuration(getResources().getInteger(android.R.integer.config_longAnimTime));
        animator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // The selection is applied only when the animation ends, and the offset is then
                // reset so the layout position is unchanged.
                chooser.setCurrentSelected(payProduct);
                setTranslationY(0);
            }

            @Override
            public void onAnimationCancel(Animator animation) {
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
            }
        });
        animator.start();
    }

    public interface OnAccountChangedListener {
        void onAccountChanged(@Nullable Account account);
    }
}
