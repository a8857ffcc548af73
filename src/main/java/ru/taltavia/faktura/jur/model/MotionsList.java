/*
 * Parcelable page of motions with their turnover totals. The motions can be rewritten into the
 * date-grouped form that OperationsByDate builds.
 */
package ru.taltavia.faktura.jur.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

public class MotionsList implements Parcelable {
    private ArrayList<Motion> motions;
    private ArrayList<TurnoverTotal> turnoverTotals;

    public ArrayList<Motion> getMotions() {
        return motions;
    }
    public ArrayList<TurnoverTotal> getTurnoverTotals() {
        return turnoverTotals;
    }

    /**
     * Replaces motions with a list that has a null separator before each new day. No separator
     * goes before the first motion when it falls on the same day as lastDate. An empty or null
     * list becomes null.
     */
    public void optimizeForAdapter(String lastDate) {
        motions = OperationsByDate.addAll(null, motions, lastDate);
    }

    protected MotionsList(Parcel in) {
        // Motions are parcelled before totals, as written in writeToParcel.
        motions = in.createTypedArrayList(Motion.CREATOR);
        turnoverTotals = in.createTypedArrayList(TurnoverTotal.CREATOR);
    }
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeTypedList(motions);
        dest.writeTypedList(turnoverTotals);
    }
    @Override
    public int describeContents() {
        return 0;
    }
    public static final Creator<MotionsList> CREATOR = new Creator<MotionsList>() {
        @Override
        public MotionsList createFromParcel(Parcel in) {
            return new MotionsList(in);
        }
        @Override
        public MotionsList[] newArray(int size) {
            return new MotionsList[size];
        }
    };
}
