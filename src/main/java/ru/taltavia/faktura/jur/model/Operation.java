/*
 * Base for payment operations. It keeps the common document data and the two account sides, and
 * parcels them in a fixed order that subclasses extend by calling super first. Payer and payee are
 * package-visible so subclasses can choose the own side and the other side differently from the
 * defaults here.
 */
package ru.taltavia.faktura.jur.model;

import android.os.Parcel;
import android.support.annotation.CallSuper;
import android.support.annotation.Nullable;

public abstract class Operation implements AdapterOperation {
    private long id;
    private String number;
    private String docName;
    private Currency currency;
    private String date;
    private String purpose;

    /**
     * Package-private so subclasses such as Motion can read them directly.
     */
    ClientAccount payer;
    ClientAccount payee;

    private Budget budget;

    @Override
    public String getCurrencyCode() {
        return currency == null? null : currency.getCode();
    }

    @Override
    public String getDate() {
        return date;
    }
    public long getId() {
        return id;
    }
    @Override
    public String getNumber() {
        return number;
    }
    public String getDocName() {
        return docName;
    }
    public Currency getCurrency() {
        return currency;
    }
    @Override
    public String getPurpose() {
        return purpose;
    }
    @Nullable
    public ClientAccount getPayer() {
        return payer;
    }
    @Nullable
    public ClientAccount getPayee() {
        return payee;
    }

    /**
     * By default the payee is the other side; Motion overrides this using its debit flag.
     */
    @Nullable
    public ClientAccount getOtherAccount() {
        return payee;
    }

    /**
     * By default the payer is the own account.
     */
    @Nullable
    public ClientAccount getOwnAccount() {
        return payer;
    }

    public Budget getBudget() {
        return budget;
    }

    /**
     * Read order matches writeToParcel; a subclass constructor calls this before reading its own
     * fields.
     */
    Operation(Parcel in) {
        id = in.readLong();
        number = in.readString();
        docName = in.readString();
        currency = in.readParcelable(Currency.class.getClassLoader());
        date = in.readString();
        purpose = in.readString();
        payer = in.readParcelable(ClientAccount.class.getClassLoader());
        payee = in.readParcelable(ClientAccount.class.getClassLoader());
        budget = in.readParcelable(Budget.class.getClassLoader());
    }

    /**
     * Subclasses must call this first so that their extra fields follow the base fields in the
     * parcel.
     */
    @CallSuper
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(id);
        dest.writeString(number);
        dest.writeString(docName);
        dest.writeParcelable(currency, flags);
        dest.writeString(date);
        dest.writeString(purpose);
        dest.writeParcelable(payer, flags);
        dest.writeParcelable(payee, flags);
        dest.writeParcelable(budget, flags);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Every operation counts as a debit unless a subclass overrides this.
     */
    public boolean isDebit () {
        return true;
    }
}
