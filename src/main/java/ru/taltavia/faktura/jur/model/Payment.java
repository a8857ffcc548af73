/*
 * Holds one payment operation as a parcelable model: an amount, a nullable state, a payment type,
 * a process code and four permission flags. The Parcel constructor and writeToParcel are a matched
 * pair. The parent's fields go first through super, then these fields in one fixed order, so a
 * field added on one side must be added at the same position on the other. Copying and editing
 * count as allowed only when the payment type was recognised.
 */
package ru.taltavia.faktura.jur.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.Nullable;

import java.math.BigDecimal;

import ru.taltavia.faktura.jur.ui.view.StateView;

public class Payment extends Operation implements StateView.StateChangeable {

    public static final Creator<Payment> CREATOR = new Creator<Payment>() {

        @Override
        public Payment createFromParcel(Parcel in) {
            return new Payment(in);
        }

        @Override
        public Payment[] newArray(int size) {
            return new Payment[size];
        }
    };
    private int processCode;

    private BigDecimal amount;
    private State state;
    private PaymentType paymentType;
    private boolean deletionAllowed;
    private boolean copyingAllowed;
    private boolean editingAllowed;
    private boolean revocationAllowed;

    @Override
    public BigDecimal getAmount() {
        return amount;
    }

    @Override
    @Nullable
    public State getState() {
        return state;
    }

    @Override
    public void setState(State state) {
        this.state = state;
    }

    public PaymentType getPaymentType(){
        return paymentType;
    }

    /**
     * The action is resolved from the stored int on each call, so only the code itself needs to be
     * parcelled.
     */
    public Action getSendOrSignAction() {
        return Action.getActionByCode(processCode);
    }

    public boolean isDeletionAllowed() {
        return deletionAllowed;
    }

    public boolean isCopyingAllowed() {
        return copyingAllowed && paymentType != null;
    }

    public boolean isEditingAllowed() {
        return editingAllowed && paymentType != null;
    }

    public boolean isRevocationAllowed() {
        return revocationAllowed;
    }

    protected Payment(Parcel in) {
        super(in);
        String source = in.readString();
        // The amount travels as its decimal string so BigDecimal keeps its exact scale, e.g.
        // "150.00" is read back as 150.00 with scale 2; a null string stands for a missing amount.
        amount = source == null ? null : new BigDecimal(source);
        state = in.readParcelable(State.class.getClassLoader());
        // getByName returns null for a null or unknown name, which then makes isCopyingAllowed and
        // isEditingAllowed return false.
        paymentType = PaymentType.getByName(in.readString());
        processCode = in.readInt();
        // Each flag takes one byte, and only the value 1 reads as true; this matches the 1/0 bytes
        // written in writeToParcel.
        deletionAllowed = in.readByte() == 1;
        copyingAllowed = in.readByte() == 1;
        editingAllowed = in.readByte() == 1;
        revocationAllowed = in.readByte() == 1;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeString(amount == null ? null : amount.toString());
        dest.writeParcelable(state, flags);
        dest.writeString(paymentType != null ? paymentType.name() : null);
        dest.writeInt(processCode);
        dest.writeByte((byte)(deletionAllowed ? 1: 0));
        dest.writeByte((byte)(copyingAllowed ? 1: 0));
        dest.writeByte((byte)(editingAllowed ? 1: 0));
        dest.writeByte((byte)(revocationAllowed ? 1: 0));
    }
}
