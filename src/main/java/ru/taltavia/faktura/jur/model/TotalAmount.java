/*
 * Pairs a decimal amount with a currency. checkParsing lets the deserializer reject entries whose
 * amount is missing.
 */
package ru.taltavia.faktura.jur.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.math.BigDecimal;

public class TotalAmount implements Parcelable {
    @SuppressWarnings("unused")
    private BigDecimal amount;
    @SuppressWarnings("unused")
    private Currency currency;

    /**
     * True only when an amount was filled in; the currency is not checked.
     */
    public boolean checkParsing(){
        return amount != null;
    }

    public BigDecimal getAmount() {
        return amount;
    }

    public String getCurrencyCode() {
        return currency == null ? null : currency.getCode();
    }

    public static final Creator<TotalAmount> CREATOR = new Creator<TotalAmount>() {

        @Override
        public TotalAmount createFromParcel(Parcel in) {
            return new TotalAmount(in);
        }

        @Override
        public TotalAmount[] newArray(int size) {
            return new TotalAmount[size];
        }
    };

    protected TotalAmount(Parcel in) {
        String source = in.readString();
        // The amount travels as its decimal string to keep the exact scale; a null string means
        // there is no amount.
        amount = source == null ? null : new BigDecimal(source);
        // Reads the currency in the same position that writeToParcel uses, after the amount.
        currency = in.readParcelable(Currency.class.getClassLoader());
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(amount == null ? null : amount.toString());
        dest.writeParcelable(currency, flags);
    }

    @Override
    public int describeContents() {
        return 0;
    }
}
