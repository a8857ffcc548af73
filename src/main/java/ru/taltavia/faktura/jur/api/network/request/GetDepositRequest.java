/*
 * Builds a POST request that asks the deposit endpoint for one deposit by id, and turns the reply
 * into a Deposit stored in a Bundle. The reply first goes through ErrorHandler.processErrors, and
 * Gson maps the JSON tree it returns onto Deposit. The class keeps no state of its own, so the
 * base class's parcelling is enough to rebuild it from a Parcel through CREATOR and the
 * package-private constructor.
 */
package ru.taltavia.faktura.jur.api.network.request;

import android.os.Bundle;
import android.os.Parcel;

import com.google.gson.Gson;
import com.google.gson.JsonElement;

import org.json.JSONException;

import ru.taltavia.faktura.jur.api.network.handler.ErrorHandler;
import ru.taltavia.faktura.jur.model.Deposit;
import ru.taltavia.faktura.network.exception.CustomRequestException;
import ru.taltavia.faktura.network.impl.NetworkConnection;
import ru.taltavia.faktura.network.request.Request;

public class GetDepositRequest extends Request {

    public static final String URL = "json/getDeposit";
    public static final String UPDATE_ACTION = "update_deposit";
    private static final String DEPOSIT_ID = "depositId";

    public static final Creator<GetDepositRequest> CREATOR
            = new Creator<GetDepositRequest>() {
        @Override
        public GetDepositRequest createFromParcel(Parcel parcel) {
            return new GetDepositRequest(parcel);
        }

        @Override
        public GetDepositRequest[] newArray(int i) {
            return new GetDepositRequest[i];
        }
    };

    public GetDepositRequest(long depositId) {
        super(URL, NetworkConnection.Method.POST);
        appendParameter(DEPOSIT_ID, depositId);
    }

    @Override
    public Bundle parse(String response) throws JSONException, CustomRequestException {
        JsonElement root = ErrorHandler.processErrors(response);
        final Deposit deposit = new Gson().fromJson(root, Deposit.class);
        final Bundle b = new Bundle();
        // The endpoint path doubles as the Bundle key, so receivers read the deposit back with
        // GetDepositRequest.URL.
        b.putParcelable(URL, deposit);
        return b;
    }

    GetDepositRequest(Parcel in) {
        super(in);
    }

}
