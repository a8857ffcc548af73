/*
 * Builds a paged request for account motions of the current client and bank, and parses the reply
 * into a MotionsList. Parameters come from a Filter when one is given, and otherwise from the
 * plain account id and type arguments. The constructor keeps the account id, the last operation id
 * and the last date because parse needs them. It echoes the account id, flags whether a last id
 * was sent, and hands the last date to optimizeForAdapter. writeToParcel writes those three values
 * and the Parcel constructor reads them in the same order, so a restored request parses the same
 * way.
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
import ru.taltavia.faktura.jur.model.MotionsList;
import ru.taltavia.faktura.network.exception.CustomRequestException;
import ru.taltavia.faktura.network.impl.NetworkConnection;
import ru.taltavia.faktura.network.request.Request;

public class GetMotionsRequest extends Request {

    public static final String URL = "json/getMotions";
    public static final String BUNDLE_ACCOUNT_ID = "motion_acc_ID";
    public static final String BUNDLE_HAS_LAST_OPERATION = "has_op";
    public static final String OUTCOMING = "OUTCOMING";
    public static final String INCOMING = "INCOMING";
    public static final String ALL = "ALL";

    public static final Creator<GetMotionsRequest> CREATOR
            = new Creator<GetMotionsRequest>() {
        @Override
        public GetMotionsRequest createFromParcel(Parcel parcel) {
            return new GetMotionsRequest(parcel);
        }

        @Override
        public GetMotionsRequest[] newArray(int i) {
            return new GetMotionsRequest[i];
        }
    };

    /**
     * Null when a filter without an account is used; parse then leaves BUNDLE_ACCOUNT_ID out of
     * the Bundle.
     */
    private Long accountId;
    private String lastDate;
    private Long lastOperationId;


    public GetMotionsRequest(Long accId, String type, Filter flt,
                             Integer count, @Nullable Long lastId, @Nullable String last) {
        super(URL, NetworkConnection.Method.POST);
        lastDate = last;
        // This local shadows the field, which is why the assignments below go through
        // this.accountId.
        Long accountId;
        lastOperationId = lastId;

        appendParameter("clientId", BanksHelper.getCurrentClientId());
        appendParameter("bankId", BanksHelper.getCurrentBankId());
        // count is unboxed here, so it must not be null.
        appendParameter("count", count.intValue());
        appendParameter("lastId", lastId);

        // With a filter, the accId and type arguments are ignored. Account, type, amount range and
        // dates all come from the filter.
        if (flt != null) {
            accountId = flt.getAccountId();
            // The field is set only when the filter names an account, so a filter with no account
            // leaves it null.
            if (accountId != null) {
                appendParameter("accountId", accountId);
                this.accountId = accountId;
            }
            appendParameter("type", flt.getMotionsType());
            appendParameter("minAmount", flt.getMinAmount());
            appendParameter("maxAmount", flt.getMaxAmount());
            appendParameter("dateFrom", flt.getDateFrom());
            appendParameter("dateTo", flt.getDateTo());
        } else {
            this.accountId = accId;
            appendParameter("accountId", accId);
            appendParameter("type", type);
        }
    }

    @Override
    public Bundle parse(String response) throws JSONException, CustomRequestException {
        JsonElement root = ErrorHandler.processErrors(response);
        final Bundle b = new Bundle();
        // Bundle.putLong takes a primitive, so the key is written only for a known account;
        // receivers must check that the key is present.
        if (accountId != null) {
            b.putLong(BUNDLE_ACCOUNT_ID, accountId);
        }
        // True when the request carried a lastId, meaning it asked for the page after a known
        // operation.
        b.putBoolean(BUNDLE_HAS_LAST_OPERATION, lastOperationId != null);

        final MotionsList motions = new Gson().fromJson(root, MotionsList.class);
        // The lastDate saved at construction is passed on here; it is null when the caller gave
        // none.
        motions.optimizeForAdapter(lastDate);
        b.putParcelable(URL, motions);
        return b;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        // writeValue and readValue are used because the fields are nullable Longs; a plain
        // writeLong could not carry null.
        dest.writeValue(accountId);
        dest.writeString(lastDate);
        dest.writeValue(lastOperationId);
    }

    GetMotionsRequest(Parcel in) {
        super(in);
        accountId = (Long) in.readValue(Long.class.getClassLoader());
        lastDate = in.readString();
        lastOperationId = (Long) in.readValue(Long.class.getClassLoader());
    }
}
