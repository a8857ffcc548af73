/*
 * Requests the state history of one document by its id and returns the states as an
 * ArrayList<State>. Instead of mapping a whole object, parse walks the "states" array element by
 * element and skips entries that Gson maps to null. The class keeps no fields of its own, so base
 * parcelling restores it.
 */
package ru.taltavia.faktura.jur.api.network.request;

import android.os.Bundle;
import android.os.Parcel;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;

import org.json.JSONException;

import ru.taltavia.faktura.jur.api.network.handler.ErrorHandler;
import ru.taltavia.faktura.jur.model.State;
import ru.taltavia.faktura.network.exception.CustomRequestException;
import ru.taltavia.faktura.network.impl.NetworkConnection;
import ru.taltavia.faktura.network.request.Request;

public class GetPaymentHistoryRequest extends Request {

    public static final String URL = "json/getPaymentHistory";

    public static final Creator<GetPaymentHistoryRequest> CREATOR
            = new Creator<GetPaymentHistoryRequest>() {
        @Override
        public GetPaymentHistoryRequest createFromParcel(Parcel parcel) {
            return new GetPaymentHistoryRequest(parcel);
        }

        @Override
        public GetPaymentHistoryRequest[] newArray(int i) {
            return new GetPaymentHistoryRequest[i];
        }
    };

    public GetPaymentHistoryRequest(long id) {
        super(URL, NetworkConnection.Method.POST);
        appendParameter("docId", id);
    }

    @Override
    public Bundle parse(String response) throws JSONException, CustomRequestException {
        JsonElement root = ErrorHandler.processErrors(response);
        // The list stays null, not empty, when the root is not an object, when "states" is missing
        // or not an array, or when the array is empty. For example, {"states":[]} stores null, so
        // readers must handle a null list.
        ArrayList<State> list = null;
        if (root instanceof JsonObject) {
            JsonElement arr = ((JsonObject) root).get("states");
            if (arr instanceof JsonArray) {
                JsonArray jsonList = (JsonArray) arr;
                int size = jsonList.size();
                if (size > 0) {
                    final Gson gson = new Gson();
                    // Sized to the array length; the final list can be shorter after null entries
                    // are skipped.
                    list = new ArrayList<>(size);
                    for (int i = 0; i < size; ++i) {
                        State s = gson.fromJson(jsonList.get(i), State.class);
                        // A JSON null element maps to a null State, so [null, {...}] yields a
                        // one-item list.
                        if (s != null) {
                            list.add(s);
                        }
                    }
                }
            }
        }
        final Bundle b = new Bundle();
        b.putParcelableArrayList(URL, list);
        return b;
    }

    GetPaymentHistoryRequest(Parcel in) {
        super(in);
    }

}
