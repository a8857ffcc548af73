/*
 * POST request to json/proxy/changeNotificationEmail that sends an email, a reject flag, the bank
 * id and one orgIdList parameter per organization in the bank's email settings. parse only checks
 * the reply for error codes and returns an empty Bundle. The Parcel constructor and CREATOR
 * rebuild the request from base-class state alone, since it keeps no fields of its own.
 */
package ru.taltavia.faktura.jur.api.network.request;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;

import ru.taltavia.faktura.jur.api.network.handler.ErrorHandler;
import ru.taltavia.faktura.jur.model.Bank;
import ru.taltavia.faktura.network.exception.CustomRequestException;
import ru.taltavia.faktura.network.impl.NetworkConnection;
import ru.taltavia.faktura.network.request.Request;

public class ChangeNotification extends Request {

    private static final String URL = "json/proxy/changeNotificationEmail";

    public ChangeNotification(String email, boolean reject, Bank currentBank) {
        super(URL, NetworkConnection.Method.POST);
        appendParameter("email", email);
        appendParameter("bankId", currentBank.getId());
        appendParameter("reject", reject);
        // orgIdList is appended once per organization id, so two ids send the key twice and an
        // empty collection sends none. currentBank, its settings and its email settings must all
        // be non-null here.
        for (Long organizationId : currentBank.getSettings().getEmailSettings().getOrganizations()) {
            appendParameter("orgIdList", organizationId);
        }
    }

    @Override
    public Bundle parse(String responseBody) throws JSONException, CustomRequestException {
        // Throws on a non-OK result; the payload is discarded.
        ErrorHandler.processErrors(responseBody);

        return new Bundle();

    }

    ChangeNotification(Parcel in) {
        super(in);
    }

    public static final Parcelable.Creator<ChangeNotification> CREATOR = new Parcelable.Creator<ChangeNotification>() {
        @Override
        public ChangeNotification createFromParcel(Parcel in) {
            return new ChangeNotification(in);
        }

        @Override
        public ChangeNotification[] newArray(int size) {
            return new ChangeNotification[size];
        }
    };
}
