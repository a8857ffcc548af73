/*
 * POST to json/confirmPayment for one document. The Action given at construction is carried
 * through the Parcel and returned by name in the result Bundle once the reply passes the error
 * check. Subclasses reuse parse and the parceling through the package-private URL constructor.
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

public class ConfirmPayment extends Request {
    private static final String URL = "json/confirmPayment";

    /**
     * Written after the base state in writeToParcel and read back in the same place; may be null.
     */
    private Action action;

    public ConfirmPayment(long docId, Action action) {
        super(URL, NetworkConnection.Method.POST);
        appendParameter("docId", docId);

        this.action = action;
    }

    /**
     * For subclasses that supply their own URL and parameters, such as DeletePayment.
     */
    ConfirmPayment(String url, Action action) {
        super(url, NetworkConnection.Method.POST);

        this.action = action;
    }

    @Override
    public Bundle parse(String responseBody) throws JSONException, CustomRequestException {
        ErrorHandler.processErrors(responseBody);

        Bundle result = new Bundle();
        // The result carries the action name under saved_bundle_data, or null when no action was
        // set.
        result.putString("saved_bundle_data",action != null? action.name() : null);

        return result;
    }

    ConfirmPayment(Parcel in) {
        super(in);

        // Must read in the same order writeToParcel writes: base state first, then the action
        // name.
        action = Action.getActionByName(in.readString());
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);

        dest.writeString(action != null? action.name() : null);
    }

    public static final Parcelable.Creator<ConfirmPayment> CREATOR = new Parcelable.Creator<ConfirmPayment>() {
        @Override
        public ConfirmPayment createFromParcel(Parcel in) {
            return new ConfirmPayment(in);
        }

        @Override
        public ConfirmPayment[] newArray(int size) {
            return new ConfirmPayment[size];
        }
    };
}
