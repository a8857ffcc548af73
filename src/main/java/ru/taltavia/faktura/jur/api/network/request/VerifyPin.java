/*
 * Sends a PIN together with the session's instance id in a POST that checks it. On a reply without
 * errors, parse returns the submitted PIN under "pin", taken from the request parameters.
 */
package ru.taltavia.faktura.jur.api.network.request;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;

import ru.taltavia.faktura.jur.api.network.handler.ErrorHandler;
import ru.taltavia.faktura.jur.datamanager.Session;
import ru.taltavia.faktura.network.exception.CustomRequestException;
import ru.taltavia.faktura.network.impl.NetworkConnection;
import ru.taltavia.faktura.network.request.Request;

public class VerifyPin extends Request {

    private static final String URL = "json/verifyPin";

    public static final Parcelable.Creator<VerifyPin> CREATOR = new Parcelable.Creator<VerifyPin>() {
        @Override
        public VerifyPin createFromParcel(Parcel source) {
            return new VerifyPin(source);
        }

        @Override
        public VerifyPin[] newArray(int size) {
            return new VerifyPin[size];
        }
    };

    public VerifyPin(String pin) {
        super(URL, NetworkConnection.Method.POST);
        appendParameter("pin", pin);
        // Read when the request is built and sent without the emptiness check LoginRequest
        // applies, so a later change in Session does not affect this request.
        appendParameter("instanceId", Session.getInstanceId());
    }

    @Override
    public Bundle parse(String response) throws JSONException, CustomRequestException {
        // Once the error check passes, the reply content is discarded.
        ErrorHandler.processErrors(response);
        Bundle bundle = new Bundle();
        bundle.putString("pin", getParameterValue("pin"));
        return bundle;
    }

    /**
     * Restores only the base Request state, since this class writes no extra fields.
     */
    VerifyPin(Parcel src) {
        super(src);
    }
}
