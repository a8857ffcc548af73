/*
 * Wraps a list of payments so the whole list can be passed as one Parcelable. Each payment is
 * written and read through Payment.CREATOR, in list order.
 */
package ru.taltavia.faktura.jur.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

public class PaymentsList implements Parcelable {

    private ArrayList<Payment> payments;

    public ArrayList<Payment> getPayments() {
        return payments;
    }

    public static final Creator<PaymentsList> CREATOR = new Creator<PaymentsList>() {

        @Override
        public PaymentsList createFromParcel(Parcel in) {
            return new PaymentsList(in);
        }

        @Override
        public PaymentsList[] newArray(int size) {
            return new PaymentsList[size];
        }
    };

    protected PaymentsList(Parcel in) {
        // createTypedArrayList gives null when a null list was written.
        payments = in.createTypedArrayList(Payment.CREATOR);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeTypedList(payments);
    }

    @Override
    public int describeContents() {
        return 0;
    }
}
