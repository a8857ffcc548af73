/*
 * Holds the debit and credit turnover of one date in one currency. getDebit returns the debit with
 * its sign flipped, while the credit is returned as stored. The decimals are parcelled as strings
 * so that null and scale survive the round trip.
 */
package ru.taltavia.faktura.jur.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.math.BigDecimal;

public class TurnoverTotal implements Parcelable {
    private String date;
    private Currency currency;
    private BigDecimal debit;
    private BigDecimal credit;

    public String getDate() {
        return date;
    }

    public Currency getCurrency() {
        return currency;
    }

    /**
     * Returns the stored debit with its sign flipped, so a stored 150.00 is returned as -150.00.
     * A missing debit stays null.
     */
    public BigDecimal getDebit() {
        return debit == null ? null : debit.negate();
    }

    public BigDecimal getCredit() {
        return credit;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(date);
        dest.writeParcelable(currency, flags);
        // A null decimal is written as a null string and read back as null.
        dest.writeString(debit == null ? null : debit.toString());
        dest.writeString(credit == null ? null : credit.toString());
    }

    /**
     * Reads date, currency, debit and credit in the same order that writeToParcel writes them.
     */
    protected TurnoverTotal(Parcel in) {
        date = in.readString();
        currency = in.readParcelable(Currency.class.getClassLoader());
        String debitValue = in.readString();
        debit = debitValue == null ? null : new BigDecimal(debitValue);
        String creditValue = in.readString();
        credit = creditValue == null ? null : new BigDecimal(creditValue);
    }

    public static final Parcelable.Creator<TurnoverTotal> CREATOR = new Parcelable.Creator<TurnoverTotal>() {

        @Override
        public TurnoverTotal createFromParcel(Parcel in) {
            return new TurnoverTotal(in);
        }

        @Override
        public TurnoverTotal[] newArray(int size) {
            return new TurnoverTotal[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }
}
