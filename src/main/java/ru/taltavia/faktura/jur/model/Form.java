/*
 * Parcelable holder for a list of form fields and the payment type they belong to; the payment
 * type crosses the parcel as its enum name or null.
 */
package ru.taltavia.faktura.jur.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

import ru.taltavia.faktura.jur.model.forms.Field;

public class Form implements Parcelable {
    private ArrayList<Field> fields;
    private PaymentType paymentType;

    public List<Field> getFields() {
        return fields;
    }
    public PaymentType getPaymentType() {
        return paymentType;
    }

    protected Form(Parcel in) {
        // Fields are written as a typed list, then the payment type's name; reading follows the
        // same order.
        fields = in.createTypedArrayList(Field.CREATOR);
        // A null name written for a missing type is passed to getByName on the way back in.
        paymentType = PaymentType.getByName(in.readString());
    }
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeTypedList(fields);
        dest.writeString(paymentType == null ? null : paymentType.name());
    }
    @Override
    public int describeContents() {
        return 0;
    }
    public static final Creator<Form> CREATOR = new Creator<Form>() {
        @Override
        public Form createFromParcel(Parcel in) {
            return new Form(in);
        }

        @Override
        public Form[] newArray(int size) {
            return new Form[size];
        }
    };
}
