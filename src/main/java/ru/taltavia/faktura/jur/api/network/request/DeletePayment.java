/*
 * ConfirmPayment variant that posts a paymentId to json/deletePayment with Action.DELETE. It
 * reuses ConfirmPayment's parse and parceling, so a successful reply yields a Bundle naming DELETE
 * under saved_bundle_data.
 */
package ru.taltavia.faktura.jur.api.network.request;

import android.os.Parcel;
import android.os.Parcelable;

import ru.taltavia.faktura.jur.model.Action;

public class DeletePayment extends ConfirmPayment {
    private static final String URL = "json/deletePayment";

    public DeletePayment(long paymentId) {
        super(URL, Action.DELETE);

        appendParameter("paymentId", paymentId);
    }

    /**
     * Goes through ConfirmPayment's Parcel constructor, which restores the DELETE action.
     */
    DeletePayment(Parcel in) {
        super(in);
    }

    public static final Parcelable.Creator<DeletePayment> CREATOR = new Parcelable.Creator<DeletePayment>() {
        @Override
        public DeletePayment createFromParcel(Parcel in) {
            return new DeletePayment(in);
        }

        @Override
        public DeletePayment[] newArray(int size) {
            return new DeletePayment[size];
        }
    };
}
