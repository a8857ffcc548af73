package ru.taltavia.faktura.jur.datamanager;

import android.support.annotation.NonNull;

import java.util.List;

import ru.taltavia.faktura.jur.model.Account;
import ru.taltavia.faktura.jur.model.AccountList;
import ru.taltavia.faktura.jur.model.Currency;
import ru.taltavia.faktura.jur.model.forms.AccountComboboxType;
import ru.taltavia.faktura.jur.model.forms.SelectItem;

/**
 * Helper class for AccountList
 *
 */
public class AccountsListsHelper {

    /**
     * Validation of List
     *
     * @param accountList              - input list
     * @param accountComboboxType      - filter: "r" keeps only rouble accounts, "o" only user managed ones
     * @param excludeCurrentAccountId - account with this id will be excluded from list
     * @return - if no account is available in a list - returns new AccountList(5)
     */
    @NonNull
    public static AccountList validateAccounts(AccountList accountList, AccountComboboxType accountComboboxType,
        long excludeCurrentAccountId) {
        // Never returns null. The AccountList(5) fallback applies only when validate rejects its
        // inputs. A list whose accounts were all filtered out comes back as it is, empty.
        AccountList validatedList = validate(accountList, accountComboboxType, excludeCurrentAccountId);
        if (validatedList == null) {
            validatedList = new AccountList(5);
        }
        return validatedList;
    }

    /**
     * Validation of List
     *
     * @param accountList              - input list
     * @param accountComboboxType      - filter: "r" keeps only rouble accounts, "o" only user managed ones
     * @param excludeCurrentAccountId - account with this id will be excluded from list
     * @return - account List or null
     */
    private static AccountList validate(AccountList accountList, AccountComboboxType accountComboboxType,
        long excludeCurrentAccountId) {

        // Null is returned only for missing or empty input. Filtering that removes every account
        // yields an empty list instead.
        if (accountComboboxType == null || accountComboboxType.getFilter() == null ||
            accountList == null || accountList.isEmpty()) {
            return null;
        }

        // Both flags are substring checks, so a filter of "ro" applies the rouble and the
        // user-managed rule together.
        boolean onlyRubCurrency = accountComboboxType.getFilter().contains("r");
        boolean useOnlyUserAccounts = accountComboboxType.getFilter().contains("o");

        List<Account> source = accountList.getAccounts();
        AccountList validatedList = new AccountList(source.size() * 2);

        for (Account account : source) {
            // Null, closed and excluded accounts are dropped first, so the currency lookup below
            // never runs on a null account.
            if (account == null || account.isClose() ||
                account.getId() == excludeCurrentAccountId) {
                continue;
            }

            if (onlyRubCurrency && !Currency.isRu(account.getCurrency().getCode())) {
                continue;
            }

            if (useOnlyUserAccounts) {
                if (account.isUserManagedAccount()) {
                    validatedList.add(account);
                }
            } else {
                validatedList.add(account);
            }

        }
        return validatedList;
    }

    /**
     * @param allProducts - accounts to pick from
     * @param ids         - list of elements
     * @return found accounts - if incoming parameters is empty - returns empty list
     */
    public static AccountList getProductsByIds(AccountList allProducts, final List<SelectItem> ids) {
        if (ids == null || ids.isEmpty() || allProducts == null || allProducts.isEmpty()) {
            return new AccountList(0);
        }

        AccountList availableProducts = new AccountList(allProducts.getAccountsSize() * 2);
        Account product;

        for (SelectItem id : ids) {
            product = allProducts.getById(id.getId());
            if (product != null) {
                availableProducts.add(product);
            }
        }
        return availableProducts;
    }
}
