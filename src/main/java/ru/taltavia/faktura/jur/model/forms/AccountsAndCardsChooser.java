/*
 * Keeps the selection state for one AccountsControl and keeps it consistent with the control it is
 * paired with. The host supplies the account list and default value; once both have arrived,
 * chooseCurrentSelected picks a product through AccountList.getDefault. Every selection goes
 * through setCurrentSelectedEnforce, which sets read-only mode and calls back host.updateData.
 * When a user picks the account the paired control already holds, setChosenProduct moves the
 * paired control to another account with an animation instead of letting both hold the same one.
 */
package ru.taltavia.faktura.jur.model.forms;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.text.TextUtils;

import java.util.List;

import ru.taltavia.faktura.jur.model.Account;
import ru.taltavia.faktura.jur.model.AccountList;
import ru.taltavia.faktura.jur.model.Currency;
import ru.taltavia.faktura.jur.ui.dialog.AccountsDialog;
import ru.taltavia.faktura.jur.utils.NumberUtils;

class AccountsAndCardsChooser {
    private AccountsControl host;
    protected Account selectedProduct;
    protected AccountList productsList;
    @Nullable
    protected String defaultValue;
    @Nullable
    protected AccountComboboxType type;
    @Nullable
    protected List<SelectItem> ids;
    /**
     * Shared by setAccountsInfo and setDefaultValue. The first of those calls only sets this flag,
     * and every later call to either one reruns the selection.
     */
    private boolean oneHalfLoaded;

    AccountsAndCardsChooser(AccountsControl accountsControl) {
        host = accountsControl;
    }

    protected void setChosenProduct(Account product) {
        // The conflict branch runs only when the product has the same id as the paired control's
        // current account.
        if (isCanSelect(product)) {
            setCurrentSelected(product);
        } else {
            AccountsControl relatedControl = host.relatedControl;
            AccountsAndCardsChooser relatedChooser = relatedControl.chooser;
            // Nothing is selected here to give back, so the paired control is cleared and this one
            // takes the product.
            if (selectedProduct == null) {
                relatedChooser.setCurrentSelected(null);
                setCurrentSelected(product);
            } else {
                // Called on the paired chooser, so its getAccountId is its own current account and
                // toId is this side's previous account; both controls then animate to their new
                // choices.
                relatedControl.setSelectedWithAnimation(relatedChooser.getSelectForInnerTransfer(selectedProduct));
                host.setSelectedWithAnimation(product);
            }
        }
    }

    private boolean isCanSelect(Account product) {
        AccountsControl relatedControl = host.relatedControl;
        // With no paired control, or when clearing, any choice is allowed.
        if (relatedControl == null) return true;
        if (product == null) return true;
        if (product.getId() == relatedControl.getAccountId()) return false;
        return true;
    }

    private Account getSelectForInnerTransfer(@NonNull Account product) {
        long fromId = getAccountId();
        long toId = product.getId();
        return productsList.getDefault(defaultValue, toId, fromId);
    }

    private void chooseCurrentSelected() {
        // Once a type is set and there is no default, an existing selection is kept and not chosen
        // again.
        if (defaultValue == null && type != null && selectedProduct != null) return;

        if (productsList.isEmpty()) {
            setCurrentSelectedEnforce(null);
            return;
        }

        AccountsControl relatedControl = host.relatedControl;
        // 0 stands for "no account on the paired side".
        long fromId = relatedControl == null ? 0 : host.relatedControl.getAccountId();
        long toId;
        if (!TextUtils.isEmpty(defaultValue)) {
            // Only the part before the first '#' is used, without any "AC_" prefix; for example
            // "AC_123#x" gives toId 123, and text that does not parse gives 0.
            String[] def = defaultValue.split("#");
            if (def[0].startsWith("AC_")) {
                def[0] = def[0].substring(3);
            }
            toId = NumberUtils.parseLong(def[0], 0);
        } else {
            // With no default and empty values allowed, the control is left blank instead of
            // taking a default account.
            if (host.isAllowEmptyValue()) {
                setCurrentSelectedEnforce(null);
                return;
            }
            toId = 0;
        }

        setCurrentSelectedEnforce(productsList.getDefault(defaultValue, toId, fromId));
    }

    protected void setCurrentSelected(Account product) {
        // Compares references, so an equal but different Account object still counts as a new
        // selection.
        if (product == selectedProduct) return;
        setCurrentSelectedEnforce(product);
    }

    private void setCurrentSelectedEnforce(Account product) {
        boolean changed = selectedProduct != product;
        selectedProduct = product;
        // A selected product with only one account to choose from locks the control.
        host.setReadOnly(selectedProduct != null && productsList.getAccountsSize() == 1);
        host.updateData(selectedProduct, productsList.isEmpty(), changed);
    }

    protected void setAccountsInfo(AccountList accountList) {
        productsList = accountList;
        if (oneHalfLoaded) {
            chooseCurrentSelected();
        } else {
            oneHalfLoaded = true;
        }
    }

    protected void setDefaultValue(@Nullable String defValue) {
        defaultValue = defValue;
        if (oneHalfLoaded) {
            chooseCurrentSelected();
        } else {
            oneHalfLoaded = true;
        }
    }

    protected Fragment getAccountChooserUi(int requestCode, boolean isRequired) {
        // Returns null when there is nothing to choose, and onClick then shows nothing.
        if (productsList == null || productsList.isEmpty()) return null;
        DialogFragment accountsDialog = AccountsDialog.newInstance(productsList, isRequired);
        // The request code sends the dialog result back to the host's fragment.
        accountsDialog.setTargetFragment(host.fragment, requestCode);
        return accountsDialog;
    }

    protected boolean hasAtLeastTwoDifferentProducts() {
        AccountsAndCardsChooser relatedChooser = host.relatedControl == null ? null : host.relatedControl.chooser;
        if (relatedChooser == null || relatedChooser.productsList == null) return false;
        int products = productsList.getAccountsSize();
        int relateProducts = relatedChooser.productsList.getAccountsSize();
        if (products == 0 || relateProducts == 0) return false;
        // With at most one account on each side, the two differ only if their first accounts have
        // different ids; for example one account with id 5 on both sides gives false. A side with
        // more than one account always gives true.
        if (products <= 1 && relateProducts <= 1) {
            Account product = productsList.getFirst();
            Account relateProduct = relatedChooser.productsList.getFirst();
            if (product == null || relateProduct == null) return false;
            //noinspection RedundantIfStatement
            if (product.getId() == relateProduct.getId()) return false;
            return true;
        }
        return true;
    }

    public long getAccountId() {
        Account selected = getAccount();
        // 0 means nothing is selected.
        return selected == null ? 0 : selected.getId();
    }

    @Nullable
    public Account getAccount() {
        return selectedProduct;
    }

    public String getValue() {
        return selectedProduct == null ? null : String.valueOf(selectedProduct.getId());
    }

    public Currency getCurrency() {
        return selectedProduct == null ? null : selectedProduct.getCurrency();
    }

    protected void setType(@Nullable AccountComboboxType accountsType) {
        type = accountsType;
    }

    protected void setIds(@Nullable List<SelectItem> values) {
        ids = values;
    }
}
