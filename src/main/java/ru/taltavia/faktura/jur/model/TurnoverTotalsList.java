/*
 * Caches turnover totals keyed by their date string so that callers can look one up by date.
 * Totals are added in batches, with a later entry for the same date replacing an earlier one, and
 * clear empties the cache. The Parcel form is the key array followed by one total per key, in that
 * order.
 */
package ru.taltavia.faktura.jur.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.HashMap;

public class TurnoverTotalsList implements Parcelable {
    private HashMap<String, TurnoverTotal> totals = new HashMap<>();

    public TurnoverTotalsList() {
    }

    public static final Creator<TurnoverTotalsList> CREATOR = new Creator<TurnoverTotalsList>() {

        @Override
        public TurnoverTotalsList createFromParcel(Parcel in) {
            return new TurnoverTotalsList(in);
        }

        @Override
        public TurnoverTotalsList[] newArray(int size) {
            return new TurnoverTotalsList[size];
        }
    };

    protected TurnoverTotalsList(Parcel in) {
        String[] keys = in.createStringArray();
        // Builds a new map sized to the key count; the default map from the field initializer is
        // replaced.
        totals = new HashMap<String, TurnoverTotal>(keys.length);
        for (String key : keys) {
            // One total is read per key, in key-array order, which matches the loop in
            // writeToParcel.
            TurnoverTotal total = in.readParcelable(TurnoverTotal.class.getClassLoader());
            totals.put(key, total);
        }
    }

    public void addTotals(ArrayList<TurnoverTotal> totalsList) {
        if (totalsList != null) {
            for (TurnoverTotal total : totalsList) {
                // The date is the key, so a second total for the same date overwrites the first,
                // and a null date becomes a null key.
                totals.put(total.getDate(), total);
            }
        }
    }

    public TurnoverTotal get(String date) {
        return totals.get(date);
    }

    public void clear() {
        totals.clear();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Takes the keys once so that the array written out and the values written after it follow
        // the same order.
        String[] keys = totals.keySet().toArray(new String[]{});
        dest.writeStringArray(keys);
        for (String key : keys) {
            dest.writeParcelable(totals.get(key), flags);
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }
}
