/*
 * Requests the current client's deposits at the current bank, filtered by a status string, and
 * returns them as an ArrayList<Deposit> in a Bundle. The constructor reads the client id once,
 * sends it, and keeps it in a field. parse then echoes it back under "clientId", so the receiver
 * knows which client the list belongs to. Because parse depends on that field, writeToParcel
 * appends it after the base fields and the Parcel constructor reads it back in the same order.
 */
package ru.taltavia.faktura.jur.api.network.request;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;

import org.json.JSONException;

import ru.taltavia.faktura.jur.api.network.handler.ErrorHandler;
import ru.taltavia.faktura.jur.datamanager.BanksHelper;
import ru.taltavia.faktura.jur.model.Deposit;
import ru.taltavia.faktura.network.exception.CustomRequestException;
import ru.taltavia.faktura.network.impl.NetworkConnection;
import ru.taltavia.faktura.network.request.Request;

public class GetDepositsRequest extends Request implements Parcelable {

    /**
     * Java erases generic types, so a plain class literal cannot tell Gson the element type. The
     * TypeToken captures the full ArrayList<Deposit> type once, and every parse reuses it.
     */
    private static final Type LIST_TYPE = new TypeToken<ArrayList<Deposit>>() {
    }.getType();
    public static final String URL = "json/getDepositsList";

    private long clientId;

    public static final Creator<GetDepositsRequest> CREATOR
            = new Creator<GetDepositsRequest>() {
        @Override
        public GetDepositsRequest createFromParcel(Parcel parcel) {
            return new GetDepositsRequest(parcel);
        }

        @Override
        public GetDepositsRequest[] newArray(int i) {
            return new GetDepositsRequest[i];
        }
    };

    public GetDepositsRequest(String status) {
        super(URL, NetworkConnection.Method.POST);
        clientId = BanksHelper.getCurrentClientId();
        appendParameter("clientId", clientId);
        appendParameter("bankId", BanksHelper.getCurrentBankId());
        appendParameter("status", status);
    }

    @Override
    public Bundle parse(String response) throws JSONException, CustomRequestException {
        JsonElement root = ErrorHandler.processErrors(response);
        final JsonObject rootObject = root.getAsJsonObject();
        // Only the "deposits" member is mapped and the reply's other members are ignored. If that
        // member is absent, Gson returns null and a null list is stored.
        ArrayList<Deposit> deposits = new Gson().fromJson(rootObject.get("deposits"), LIST_TYPE);
        final Bundle b = new Bundle();
        b.putParcelableArrayList(URL, deposits);
        b.putLong("clientId", clientId);
        return b;
    }

    GetDepositsRequest(Parcel in) {
        super(in);
        // Must read in the same order writeToParcel writes: base fields first, then clientId.
        clientId = in.readLong();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeLong(clientId);
    }
}
