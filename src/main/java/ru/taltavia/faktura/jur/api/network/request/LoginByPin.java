/*
 * Logs in with the saved login and a PIN, also sending the instance id and the app info that
 * LoginParametersHelper adds. Parsing is delegated to LoginRequest.parseLoginResponse, and the PIN
 * is then added to the result. The class keeps no fields of its own, so base parcelling restores
 * it together with its parameters.
 */
package ru.taltavia.faktura.jur.api.network.request;

import android.os.Bundle;
import android.os.Parcel;

import org.json.JSONException;

import ru.taltavia.faktura.jur.api.network.LoginParametersHelper;
import ru.taltavia.faktura.jur.datamanager.Session;
import ru.taltavia.faktura.jur.ui.fragment.LoginFragment;
import ru.taltavia.faktura.network.exception.CustomRequestException;
import ru.taltavia.faktura.network.impl.NetworkConnection;
import ru.taltavia.faktura.network.request.Request;

public class LoginByPin extends Request {

    public static final String URL = "json/loginByPin";

    public static final Creator<LoginByPin> CREATOR = new Creator<LoginByPin>() {
        @Override
        public LoginByPin createFromParcel(Parcel parcel) {
            return new LoginByPin(parcel);
        }

        @Override
        public LoginByPin[] newArray(int i) {
            return new LoginByPin[i];
        }
    };

    public LoginByPin(String pin) {
        super(URL, NetworkConnection.Method.POST);
        appendParameter("login", LoginFragment.getSavedLogin());
        appendParameter("pin", pin);
        appendParameter("instanceId", Session.getInstanceId());
        LoginParametersHelper.addVariableAppInfo(this);
    }

    @Override
    public Bundle parse(String response) throws JSONException, CustomRequestException {
        final Bundle b = LoginRequest.parseLoginResponse(response);
        // The PIN is read back from this request's own parameters, so the receiver gets the PIN
        // that was sent alongside the login result, keyed by URL.
        b.putString(URL, getParameterValue("pin"));
        return b;
    }

    LoginByPin(Parcel in) {
        super(in);
    }
}
