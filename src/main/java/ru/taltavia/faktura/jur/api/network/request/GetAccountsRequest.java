/*
 * POST to json/getAccounts for all accounts of the current client at the current bank. The parsed
 * AccountList goes through checkParsing and is returned under the URL key together with the client
 * id captured at construction. The client id also travels through the Parcel so a restored request
 * reports the same client.
 */
package ru.taltavia.faktura.jur.api.network.request;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.Gson;
import com.google.gson.JsonElement;

import org.json.JSONException;

import ru.taltavia.faktura.jur.api.network.handler.ErrorHandler;
import ru.taltavia.faktura.jur.datamanager.BanksHelper;
import ru.taltavia.faktura.jur.model.AccountList;
import ru.taltavia.faktura.network.exception.CustomRequestException;
import ru.taltavia.faktura.network.impl.NetworkConnection;
import ru.taltavia.faktura.network.request.Request;

/**
 * Read user accounts
 */
public class GetAccountsRequest extends Request {

    public static final String URL = "json/getAccounts";

    /**
     * Shared key: sent as the request parameter and used as the result Bundle key here and in
     * GetAccountRequest.
     */
    public static final String CLIENT_ID = "clientId";

    private long clientId;

    /**
     * cacheable is handed to setCacheDataEnabled, letting the caller choose per request whether
     * response caching applies.
     */
    public GetAccountsRequest(boolean cacheable) {
        super(URL, NetworkConnection.Method.POST);

        // Captured once; the same value is sent, parceled and returned in the result.
        clientId = BanksHelper.getCurrentClientId();

        setCacheDataEnabled(cacheable);

        appendParameter(CLIENT_ID, clientId);
        appendParameter("bankId", BanksHelper.getCurrentBankId());
        // Always true, so every instance asks for the full account list.
        appendParameter("allAccountsRequest", true);
    }

    @Override
    public Bundle parse(String responseBody) throws JSONException, CustomRequestException {
        // An error code throws here, before Gson or checkParsing run.
        JsonElement jsonObject = ErrorHandler.processErrors(responseBody);

        Gson gson = new Gson();
        AccountList accountList = gson.fromJson(jsonObject, AccountList.class);

        //проверка на пустые счета
        accountList.checkParsing();

        Bundle result = new Bundle();

        // The URL constant doubles as the Bundle key for the account list.
        result.putParcelable(URL, accountList);
        result.putLong(CLIENT_ID, clientId);

        return result;
    }

    GetAccountsRequest(Parcel in) {
        super(in);

        // Read after the base state, matching the order in writeToParcel.
        clientId = in.readLong();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);

        dest.writeLong(clientId);
    }

    public static final Parcelable.Creator<GetAccountsRequest> CREATOR = new Parcelable.Creator<GetAccountsRequest>() {
        @Override
        public GetAccountsRequest createFromParcel(Parcel in) {
            return new GetAccountsRequest(in);
        }

        @Override
        public GetAccountsRequest[] newArray(int size) {
            return new GetAccountsRequest[size];
        }
    };
}
