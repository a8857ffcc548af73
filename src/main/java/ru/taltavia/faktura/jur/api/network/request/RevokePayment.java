/*
 * Sends a POST that revokes a payment by id with a reason text. The reply is only checked for
 * errors. On success the Bundle just carries the REVOKE action name under "saved_bundle_data", the
 * same key LoginRequest and TransferRequest use for their outcome.
 */
package ru.taltavia.faktura.jur.api.network.request;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;

import ru.taltavia.faktura.jur.api.network.handler.ErrorHandler;
import ru.taltavia.faktura.jur.model.Action;
import ru.taltavia.faktura.network.exception.CustomRequestException;
import ru.taltavia.faktura.network.impl.NetworkConnection;
import ru.taltavia.faktura.network.request.Request;

public class RevokePayment extends Request {

    private static final String URL = "json/revokePayment";

    public static final Parcelable.Creator<RevokePayment> CREATOR = new Parcelable.Creator<RevokePayment>() {
        @Override
        public RevokePayment createFromParcel(Parcel source) {
            return new RevokePayment(source);
        }

        @Override
        public RevokePayment[] newArray(int size) {
            return new RevokePayment[size];
        }
    };

    public RevokePayment(long paymentId, String reason) {
        super(URL, NetworkConnection.Method.POST);
        appendParameter("paymentId", paymentId);
        appendParameter("reason", reason);
    }

    @Override
    public Bundle parse(String response) throws JSONException, CustomRequestException {
        // The returned tree is not used; the call matters only for the error handling it performs
        // on the reply.
        ErrorHandler.processErrors(response);
        Bundle bundle = new Bundle();
        bundle.putString("saved_bundle_data", Action.REVOKE.name());
        return bundle;
    }

    /**
     * Restores only the base Request state, since this class writes no extra fields.
     */
    RevokePayment(Parcel src) {
        super(src);
    }
}
