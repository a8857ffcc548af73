/*
 * POST to json/deletePin that identifies the installation by the instance id stored in Session.
 * parse throws on an error code and otherwise returns null instead of a Bundle.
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

public class DeletePin extends Request {
    private static final String URL = "json/deletePin";

    public DeletePin() {
        super(URL, NetworkConnection.Method.POST);
        // Read from Session when the request is built, so later Session changes do not affect this
        // request.
        appendParameter("instanceId", Session.getInstanceId());
    }

    @Override
    public Bundle parse(String responseBody) throws JSONException, CustomRequestException {
        ErrorHandler.processErrors(responseBody);

        // Returns null on success, unlike ChangeNotification, which returns an empty Bundle.
        return null;
    }

    /**
     * Restores only the base state; the instance id is already among the appended parameters.
     */
    DeletePin(Parcel in) {
        super(in);
    }

    public static final Parcelable.Creator<DeletePin> CREATOR = new Parcelable.Creator<DeletePin>() {
        @Override
        public DeletePin createFromParcel(Parcel in) {
            return new DeletePin(in);
        }

        @Override
        public DeletePin[] newArray(int size) {
            return new DeletePin[size];
        }
    };

}
