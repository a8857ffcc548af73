/*
 * POST to json/changePassword carrying the old password and the new one twice. The reply goes
 * through LoginRequest.parseLoginResponse, so it is read the same way as a login reply.
 */
package ru.taltavia.faktura.jur.api.network.request;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;

import ru.taltavia.faktura.network.exception.CustomRequestException;
import ru.taltavia.faktura.network.impl.NetworkConnection;
import ru.taltavia.faktura.network.request.Request;

public class ChangePasswordRequest extends Request {
    private static final String URL = "json/changePassword";

    /**
     * passwords needs at least three entries in this order: old, new, repeated new. A shorter
     * array throws ArrayIndexOutOfBoundsException.
     */
    public ChangePasswordRequest(String[] passwords) {
        super(URL, NetworkConnection.Method.POST);
        appendParameter("oldPassword", passwords[0]);
        appendParameter("newPassword", passwords[1]);
        appendParameter("newPassword2", passwords[2]);
    }

    @Override
    public Bundle parse(String responseBody) throws JSONException, CustomRequestException {
        return LoginRequest.parseLoginResponse(responseBody);
    }

    /**
     * Restores only the base Request state, since this class adds no fields.
     */
    ChangePasswordRequest(Parcel in) {
        super(in);
    }

    public static final Parcelable.Creator<ChangePasswordRequest> CREATOR = new Parcelable.Creator<ChangePasswordRequest>() {
        @Override
        public ChangePasswordRequest createFromParcel(Parcel in) {
            return new ChangePasswordRequest(in);
        }

        @Override
        public ChangePasswordRequest[] newArray(int size) {
            return new ChangePasswordRequest[size];
        }
    };
}
