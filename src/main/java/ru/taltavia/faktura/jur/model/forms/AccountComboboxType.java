/*
 * Lists the account-list kinds, each paired with a one-letter filter code.
 */
package ru.taltavia.faktura.jur.model.forms;

public enum AccountComboboxType {
    RUB_ACCOUNTS("r"), OWN_ACCOUNTS("o");

    private String filter;

    AccountComboboxType(String filter) {
        this.filter = filter;
    }

    public String getFilter() {
        return filter;
    }
}
