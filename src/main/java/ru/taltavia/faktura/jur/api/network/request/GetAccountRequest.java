/*
 * POST to json/getAccount for one account of the current client. The client id is captured once at
 * construction and sent as clientId. It is also written to and read from the Parcel and returned
 * in the result Bundle next to the parsed Account, which is keyed by the URL constant.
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
import ru.taltavia.faktura.jur.model.Account;
import ru.taltavia.faktura.network.exception.CustomRequestException;
import ru.taltavia.faktura.network.impl.NetworkConnection;
import ru.taltavia.faktura.network.request.Request;

/**
 * Read a single user account
 */
public class GetAccountRequest extends Request {

    public static final String URL = "json/getAccount";

    private static final String ACCOUNT_ID = "accountId";

    public static final String UPDATE_ACTION = "update_account";

    /**
     * Stored so the result Bundle reports the client this request was built for, even if the
     * current client changes before the reply arrives.
     */
    private long clientId;

    public GetAccountRequest(long accountId) {
        super(URL, NetworkConnection.Method.POST);

        clientId = BanksHelper.getCurrentClientId();
        // Reuses GetAccountsRequest's key, so both requests send and return the client id under
        // the same name.
        appendParameter(GetAccountsRequest.CLIENT_ID, clientId);
        appendParameter(ACCOUNT_ID, accountId);
    }

    @Override
    public Bundle parse(String responseBody) throws JSONException, CustomRequestException {

        // Only the "object" payload reaches Gson; an error code throws before any parsing.
        JsonElement jsonObject = ErrorHandler.processErrors(responseBody);

        Gson gson = new Gson();
        // Gson returns null for a null payload, so the Bundle can then hold a null Account.
        Account account = gson.fromJson(jsonObject, Account.class);

        Bundle result = new Bundle();

        // The URL constant also serves as the Bundle key for the account.
        result.putParcelable(URL, account);
        result.putLong(GetAccountsRequest.CLIENT_ID, clientId);

        return result;
    }

    GetAccountRequest(Parcel in) {
        super(in);

        // Read after the base state, matching the order in writeToParcel.
        clientId = in.readLong();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);

        dest.writeLong(clientId);
    }

    public static final Parcelable.Creator<GetAccountRequest> CREATOR = new Parcelable.Creator<GetAccountRequest>() {
        @Override
        public GetAccountRequest createFromParcel(Parcel in) {
            return new GetAccountRequest(in);
        }

        @Override
        public GetAccountRequest[] newArray(int size) {
            return new GetAccountRequest[size];
        }
    };
}
