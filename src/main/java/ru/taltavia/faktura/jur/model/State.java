/*
 * Holds one status-history entry of a payment as five strings and carries it across a Parcel.
 * getCode turns the raw code into a PaymentStateGroup, and getNameAndDate joins name and date for
 * display. The Parcel constructor reads the fields in the same order that writeToParcel writes
 * them. equals and hashCode both use all five fields, so equal entries hash alike.
 */
package ru.taltavia.faktura.jur.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import java.util.Arrays;

/**
 * One entry of a payment's status history. Filled by Gson from the JSON fields code, name, date,
 * userName and notes; code holds a PaymentStateGroup constant name.
 */
public class State implements Parcelable {

    public static final Creator<State> CREATOR = new Creator<State>() {

        @Override
        public State createFromParcel(Parcel in) {
            return new State(in);
        }

        @Override
        public State[] newArray(int size) {
            return new State[size];
        }
    };

    private String code;
    private String name;
    private String date;
    private String userName;
    private String notes;

    /**
     * An unknown or missing code maps to PaymentStateGroup.UNKNOWN, so this is never null.
     */
    @NonNull
    public PaymentStateGroup getCode() {
        return PaymentStateGroup.getPaymentStatus(code);
    }

    public String getName() {
        return name;
    }

    public String getDate() {
        return date;
    }

    public String getNameAndDate() {
        // When the date is null or empty, only the name is returned; otherwise the result is the
        // name, one space and the date.
        return TextUtils.isEmpty(date) ? name : name + " " + date;
    }

    public String getUserName() {
        return userName;
    }

    public String getNotes() {
        return notes;
    }

    protected State(Parcel in) {
        // Reads the fields in exactly the order writeToParcel writes them; changing one order
        // without the other shifts every field by one.
        code = in.readString();
        name = in.readString();
        date = in.readString();
        userName = in.readString();
        notes = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(code);
        dest.writeString(name);
        dest.writeString(date);
        dest.writeString(userName);
        dest.writeString(notes);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof State)) {
            return false;
        }
        State s = (State) o;
        // TextUtils.equals treats two nulls as equal, so entries with missing fields can still
        // compare equal.
        return TextUtils.equals(code, s.code) && TextUtils.equals(name, s.name)
                && TextUtils.equals(date, s.date) && TextUtils.equals(userName, s.userName)
                && TextUtils.equals(notes, s.notes);
    }

    @Override
    public int hashCode() {
        // Hashes the same five fields that equals compares, so equal entries always get equal
        // hashes.
        return Arrays.hashCode(new Object[]{code, name, date, userName, notes});
    }
}
