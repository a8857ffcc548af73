/*
 * An account movement built on Operation that adds an operation date, turnover amounts and a debit
 * flag. The debit flag decides which side is the counterparty and which is the own account. Parcel
 * data is appended after the fields written by Operation.
 */
package ru.taltavia.faktura.jur.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.Nullable;

import java.math.BigDecimal;

public class Motion extends Operation {
    private String operDate;
    private BigDecimal turnover;
    private BigDecimal turnoverNat;
    private boolean debit;

    @Override
    public BigDecimal getAmount() {
        return turnover;
    }
    @Override
    public String getDate() {
        return operDate;
    }
    public String getOperDate() {
        return operDate;
    }
    public BigDecimal getTurnover() {
        return turnover;
    }
    public BigDecimal getTurnoverNat() {
        return turnoverNat;
    }
    /**
     * For a debit the counterparty is the payee, otherwise the payer; null when that side is
     * missing.
     */
    @Nullable
    public String getNameForAdapter() {
        if (debit) {
            if (payee == null)
                return null;
            return payee.getName();
        } else {
            if (payer == null)
                return null;
            return payer.getName();
        }
    }
    @Nullable
    @Override
    public ClientAccount getOtherAccount() {
        // Swaps the base class's fixed payee/payer choice according to the debit direction.
        return debit? payee : payer;
    }
    @Nullable
    @Override
    public ClientAccount getOwnAccount() {
        return debit? payer : payee;
    }
    @Override
    public boolean isDebit() {
        return debit;
    }

    protected Motion(Parcel in) {
        // The parent's fields must be read first because Operation.writeToParcel writes them
        // first.
        super(in);
        operDate = in.readString();
        // Amounts cross the parcel as decimal strings, so a value like 10.50 keeps its scale; a
        // null amount travels as a null string.
        String num = in.readString();
        turnover = num == null ? null : new BigDecimal(num);
        num = in.readString();
        turnoverNat = num == null ? null : new BigDecimal(num);
        debit = in.readByte() != 0;
    }
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeString(operDate);
        dest.writeString(turnover == null ? null : turnover.toString());
        dest.writeString(turnoverNat == null ? null : turnoverNat.toString());
        dest.writeByte((byte) (debit ? 1 : 0));
    }

    public static final Creator<Motion> CREATOR = new Creator<Motion>() {
        @Override
        public Motion createFromParcel(Parcel in) {
            return new Motion(in);
        }
        @Override
        public Motion[] newArray(int size) {
            return new Motion[size];
        }
    };
}
