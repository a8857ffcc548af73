/*
 * Sends the chosen PIN in a POST that sets it. After the reply passes the error check, parse
 * returns that same PIN under "pin". It reads the PIN back from the request's own parameters, not
 * from the response.
 */
package ru.taltavia.faktura.jur.api.network.request;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;

import ru.taltavia.faktura.jur.api.network.handler.ErrorHandler;
import ru.taltavia.faktura.network.exception.CustomRequestException;
import ru.taltavia.faktura.network.impl.NetworkConnection;
import ru.taltavia.faktura.network.request.Request;

public class SetPin extends Request {

    private static final String SET_PIN_URL = "json/setPin";

    public static final Parcelable.Creator<SetPin> CREATOR = new Parcelable.Creator<SetPin>() {
        @Override
        public SetPin createFromParcel(Parcel source) {
            return new SetPin(source);
        }

        @Override
        public SetPin[] newArray(int size) {
            return new SetPin[size];
        }
    };

    public SetPin(String pin) {
        super(SET_PIN_URL, NetworkConnection.Method.POST);
        appendParameter("pin", pin);
    }

    @Override
    public Bundle parse(String response) throws JSONException, CustomRequestException {
        ErrorHandler.processErrors(response);
        Bundle bundle = new Bundle();
        // The PIN comes from this request's stored parameters, so the response body need not
        // contain it.
        bundle.putString("pin", getParameterValue("pin"));
        return bundle;
    }
    
    /**
     * Restores only the base Request state, since this class writes no extra fields.
     */
    SetPin(Parcel src) {
        super(src);
    }
}
