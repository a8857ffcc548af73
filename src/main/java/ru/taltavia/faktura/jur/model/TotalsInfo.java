/*
 * Holds the list of per-currency totals shown under a fixed title string. Instances come from Gson
 * through the nested Deserializer, which keeps only the entries that parsed with an amount, or
 * from a Parcel. The list may be null, and isEmpty covers both the null case and the empty case.
 */
package ru.taltavia.faktura.jur.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.StringRes;

import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;
import java.util.ArrayList;

import ru.taltavia.faktura.jur.R;

@SuppressWarnings("SpellCheckingInspection")
public class TotalsInfo implements Parcelable {
    private ArrayList<TotalAmount> totalAmounts;

    public static final Creator<TotalsInfo> CREATOR = new Creator<TotalsInfo>() {

        @Override
        public TotalsInfo createFromParcel(Parcel in) {
            return new TotalsInfo(in);
        }

        @Override
        public TotalsInfo[] newArray(int size) {
            return new TotalsInfo[size];
        }
    };

    private TotalsInfo() {
    }

    public boolean isEmpty() {
        return totalAmounts == null || totalAmounts.isEmpty();
    }

    public ArrayList<TotalAmount> getTotals() {
        return totalAmounts;
    }

    protected TotalsInfo(Parcel in) {
        totalAmounts = in.createTypedArrayList(TotalAmount.CREATOR);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeTypedList(totalAmounts);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @StringRes
    public int getTitleId() {
        // The title is the same resource for every instance.
        return R.string.accounts_hint;
    }

    /**
     * Builds the object by hand instead of by reflection so that bad entries can be filtered out.
     */
    public static class Deserializer implements JsonDeserializer<TotalsInfo> {
        @Override
        public TotalsInfo deserialize(JsonElement json, Type typeOfT,
                                      JsonDeserializationContext context) throws JsonParseException {
            TotalsInfo result = new TotalsInfo();
            // Input that is not a JSON object, including JSON null, gives an empty TotalsInfo
            // instead of an error.
            if (!(json instanceof JsonObject)) {
                return result;
            }
            JsonElement totalAmountsElement = ((JsonObject) json).get("totalAmounts");
            if (totalAmountsElement instanceof JsonArray) {
                JsonArray array = (JsonArray) totalAmountsElement;
                int size = array.size();
                // An empty or missing array leaves the list null, which isEmpty reports as empty.
                if (size > 0) {
                    result.totalAmounts = new ArrayList<TotalAmount>(size);
                    for (int i = 0; i < size; i++) {
                        TotalAmount amountObj = context.deserialize(array.get(i), TotalAmount.class);
                        // Entries that deserialize to null or have no amount are dropped, e.g.
                        // three entries with one missing its amount give a list of two.
                        if (amountObj != null && amountObj.checkParsing()) {
                            result.totalAmounts.add(amountObj);
                        }
                    }
                }
            }
            return result;
        }
    }
}
