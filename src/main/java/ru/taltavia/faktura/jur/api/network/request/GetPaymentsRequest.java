/*
 * Builds a paged request for the current client's payments in one state group, optionally narrowed
 * by a Filter, and parses the reply into a PaymentsList. Only lastOperationId is kept on the
 * instance. parse uses it to flag whether the request continued from a known operation, and it is
 * the only value written to the Parcel after the base fields.
 */
package ru.taltavia.faktura.jur.api.network.request;

import android.os.Bundle;
import android.os.Parcel;
import android.support.annotation.Nullable;

import com.google.gson.Gson;
import com.google.gson.JsonElement;

import org.json.JSONException;

import ru.taltavia.faktura.jur.api.network.handler.ErrorHandler;
import ru.taltavia.faktura.jur.datamanager.BanksHelper;
import ru.taltavia.faktura.jur.model.Filter;
import ru.taltavia.faktura.jur.model.PaymentsList;
import ru.taltavia.faktura.network.exception.CustomRequestException;
import ru.taltavia.faktura.network.impl.NetworkConnection;
import ru.taltavia.faktura.network.request.Request;

public class GetPaymentsRequest extends Request {

    public static final String URL = "json/getPayments";
    public static final String UPDATE = "update_payments";
    /**
     * Same key string as GetMotionsRequest.BUNDLE_HAS_LAST_OPERATION, so both replies expose the
     * flag under "has_op".
     */
    public static final String BUNDLE_HAS_LAST_OPERATION = "has_op";

    public static final Creator<GetPaymentsRequest> CREATOR
            = new Creator<GetPaymentsRequest>() {
        @Override
        public GetPaymentsRequest createFromParcel(Parcel parcel) {
            return new GetPaymentsRequest(parcel);
        }

        @Override
        public GetPaymentsRequest[] newArray(int i) {
            return new GetPaymentsRequest[i];
        }
    };

    private Long lastOperationId;


    /**
     * count is unboxed, so it must not be null. Unlike GetMotionsRequest, the filter only adds
     * account, amount and date limits; stateGroup is always sent from the argument.
     */
    public GetPaymentsRequest(Integer count, String stateGroup,
                              @Nullable Long lastOperationId, @Nullable Filter flt) {
        super(URL, NetworkConnection.Method.POST);

        appendParameter("clientId", BanksHelper.getCurrentClientId());
        appendParameter("bankId", BanksHelper.getCurrentBankId());
        appendParameter("count", count.intValue());
        // Null when the first page is requested; a non-null id asks for the page after that
        // operation.
        appendParameter("lastId", lastOperationId);
        appendParameter("stateGroup", stateGroup);

        if (flt != null) {
            // The filter's account id is sent as the filter holds it, with no null check here.
            appendParameter("accountId", flt.getAccountId());
            appendParameter("minAmount", flt.getMinAmount());
            appendParameter("maxAmount", flt.getMaxAmount());
            appendParameter("dateFrom", flt.getDateFrom());
            appendParameter("dateTo", flt.getDateTo());
        }

        // Kept only for parse and parcelling; the value was already sent as "lastId" above.
        this.lastOperationId = lastOperationId;
    }

    @Override
    public Bundle parse(String response) throws JSONException, CustomRequestException {
        JsonElement root = ErrorHandler.processErrors(response);
        final Bundle b = new Bundle();

        // Example: a request built with lastOperationId 42 reports true, and one built with null
        // reports false.
        b.putBoolean(BUNDLE_HAS_LAST_OPERATION, lastOperationId != null);

        final PaymentsList list = new Gson().fromJson(root, PaymentsList.class);
        b.putParcelable(URL, list);
        return b;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        // Written with writeValue so that a null id survives the Parcel; the constructor below
        // reads it back the same way.
        dest.writeValue(lastOperationId);
    }

    GetPaymentsRequest(Parcel in) {
        super(in);
        lastOperationId = (Long) in.readValue(Long.class.getClassLoader());
    }
}
