/*
 * Builds the POST login call from credentials. If the session already has an instance id, it also
 * sends that id plus variable app info; otherwise it queues action 1. Before sending, preprocess
 * adds constant app info and queues action 0. On a reply, parse runs ErrorHandler, hands the
 * "session" member to Session.parse, and returns a Bundle whose "saved_bundle_data" holds a
 * LoginInfo read from the whole result.
 */
package ru.taltavia.faktura.jur.api.network.request;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.json.JSONException;

import ru.taltavia.faktura.jur.api.network.LoginParametersHelper;
import ru.taltavia.faktura.jur.api.network.handler.ErrorHandler;
import ru.taltavia.faktura.jur.datamanager.Session;
import ru.taltavia.faktura.jur.model.LoginInfo;
import ru.taltavia.faktura.network.exception.ConnectionException;
import ru.taltavia.faktura.network.exception.CustomRequestException;
import ru.taltavia.faktura.network.exception.DataException;
import ru.taltavia.faktura.network.impl.NetworkConnection;
import ru.taltavia.faktura.network.request.Request;

public class LoginRequest extends Request {

    private static final String LOGIN_URL = "json/login";
    public static final Parcelable.Creator<LoginRequest> CREATOR = new Parcelable.Creator<LoginRequest>() {
        @Override
        public LoginRequest createFromParcel(Parcel source) {
            return new LoginRequest(source);
        }

        @Override
        public LoginRequest[] newArray(int size) {
            return new LoginRequest[size];
        }
    };

    /**
     * This is the only public way to build a LoginRequest, and it always targets LOGIN_URL.
     */
    public static Request login(String login, String pass) {
        return new LoginRequest(LOGIN_URL, login, pass);
    }

    private LoginRequest(String url, String login, String pass) {
        super(url, NetworkConnection.Method.POST);
        appendParameter("login", login);
        appendParameter("password", pass);

        // TextUtils.isEmpty is true for both null and "". In that case no instanceId parameter and
        // no variable app info are sent, and action 1 is added instead.
        if(!TextUtils.isEmpty(Session.getInstanceId())) {
            appendParameter("instanceId", Session.getInstanceId());
            LoginParametersHelper.addVariableAppInfo(this);
        } else {
            addActions(1);
        }
    }

    /**
     * This is package-private and static, so code in this package can parse a login reply without
     * an instance. processErrors runs first, so an exception it throws stops parsing before
     * Session is touched.
     */
    @NonNull
    static Bundle parseLoginResponse(String response) throws JSONException, CustomRequestException {
        return parseLoginInnerResponse(ErrorHandler.processErrors(response));
    }

    /**
     * Runs before sending. It adds the constant app info and action 0. Returning null gives no
     * preprocessed Bundle.
     */
    @Override
    public Bundle preprocess() throws DataException, ConnectionException {
        LoginParametersHelper.addConstantAppInfo(this);
        addActions(0);
        return null;
    }

    @Override
    public Bundle parse(String response) throws JSONException, CustomRequestException {
        return parseLoginResponse(response);
    }

    @NonNull
    private static Bundle parseLoginInnerResponse(JsonElement result) {
        // If result is not a JsonObject, sessionObject stays null and Session.parse receives null.
        JsonElement sessionObject = null;
        if(result instanceof JsonObject) {
            sessionObject = ((JsonObject)result).get("session");
        }
        Session.parse(sessionObject);
        Bundle resultData = new Bundle();
        // A fresh Gson with LoginInfo's own Deserializer reads from the whole result, not only the
        // session member.
        LoginInfo loginInfo = new GsonBuilder()
                .registerTypeAdapter(LoginInfo.class, new LoginInfo.Deserializer())
                .create()
                .fromJson(result, LoginInfo.class);
        resultData.putParcelable("saved_bundle_data", loginInfo);
        return resultData;
    }

    /**
     * Restores only the base Request state, since this class writes no extra fields.
     */
    LoginRequest(Parcel src) {
        super(src);
    }
}
