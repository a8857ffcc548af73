/*
 * Requests total amounts for the current client and bank and parses the reply into TotalsInfo.
 * Unlike the sibling requests, parse registers TotalsInfo.Deserializer on a GsonBuilder, so that
 * class builds the TotalsInfo from JSON instead of Gson's field reflection. The class keeps no
 * state of its own, so base parcelling restores it.
 */
package ru.taltavia.faktura.jur.api.network.request;

import android.os.Bundle;
import android.os.Parcel;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;

import org.json.JSONException;

import ru.taltavia.faktura.jur.api.network.handler.ErrorHandler;
import ru.taltavia.faktura.jur.datamanager.BanksHelper;
import ru.taltavia.faktura.jur.model.TotalsInfo;
import ru.taltavia.faktura.network.exception.CustomRequestException;
import ru.taltavia.faktura.network.impl.NetworkConnection;
import ru.taltavia.faktura.network.request.Request;

public class GetTotalAmounts extends Request {

    public static final String URL = "json/getTotalAmount";

    public static final Creator<GetTotalAmounts> CREATOR
            = new Creator<GetTotalAmounts>() {
        @Override
        public GetTotalAmounts createFromParcel(Parcel parcel) {
            return new GetTotalAmounts(parcel);
        }

        @Override
        public GetTotalAmounts[] newArray(int i) {
            return new GetTotalAmounts[i];
        }
    };

    /**
     * The client and bank ids are read when the request is built. A request created before the
     * current bank changes still sends the earlier ids.
     */
    public GetTotalAmounts() {
        super(URL, NetworkConnection.Method.POST);
        appendParameter("clientId", BanksHelper.getCurrentClientId());
        appendParameter("bankId", BanksHelper.getCurrentBankId());
    }


    @Override
    public Bundle parse(String response) throws JSONException, CustomRequestException {
        JsonElement root = ErrorHandler.processErrors(response);
        final Bundle b = new Bundle();
        // A new Gson is built on every parse, and the custom adapter applies only to TotalsInfo
        // itself.
        final TotalsInfo totals = new GsonBuilder()
                .registerTypeAdapter(TotalsInfo.class, new TotalsInfo.Deserializer())
                .create()
                .fromJson(root, TotalsInfo.class);
        b.putParcelable(URL, totals);
        return b;
    }

    GetTotalAmounts(Parcel in) {
        super(in);
    }

}
