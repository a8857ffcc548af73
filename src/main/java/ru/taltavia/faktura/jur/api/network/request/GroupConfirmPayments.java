/*
 * Sends the ids of several payments for confirmation in one call and sorts the per-payment
 * results. The constructor appends a "docIdList" parameter for each payment. parse walks the
 * reply's "payments" array: it collects ids whose result equals ErrorHandler.OK and pairs every
 * other id with its message as a SelectItem. The Bundle carries the messages under URL, the
 * confirmed ids as a long[], and a flag telling whether a "verificationCode" parameter is present.
 */
package ru.taltavia.faktura.jur.api.network.request;

import android.os.Bundle;
import android.os.Parcel;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

import ru.taltavia.faktura.jur.api.network.handler.ErrorHandler;
import ru.taltavia.faktura.jur.model.Payment;
import ru.taltavia.faktura.jur.model.forms.SelectItem;
import ru.taltavia.faktura.network.exception.CustomRequestException;
import ru.taltavia.faktura.network.impl.NetworkConnection;
import ru.taltavia.faktura.network.request.Request;

public class GroupConfirmPayments extends Request {

    public static final String URL = "json/groupConfirmPayments";
    public static final String IS_CONFIRMED_KEY = "is_confirmed_key";

    public static final Creator<GroupConfirmPayments> CREATOR
            = new Creator<GroupConfirmPayments>() {
        @Override
        public GroupConfirmPayments createFromParcel(Parcel parcel) {
            return new GroupConfirmPayments(parcel);
        }

        @Override
        public GroupConfirmPayments[] newArray(int i) {
            return new GroupConfirmPayments[i];
        }
    };

    public GroupConfirmPayments(List<Payment> list) {
        super(URL, NetworkConnection.Method.POST);
        // An empty list appends no ids at all.
        for (Payment payment : list) {
            appendParameter("docIdList", payment.getId());
        }
    }

    @Override
    public Bundle parse(String response) throws JSONException, CustomRequestException {
        JsonElement root = ErrorHandler.processErrors(response);
        final JsonObject rootObject = root.getAsJsonObject();
        JsonArray resultsArray = rootObject.getAsJsonArray("payments");

        List<SelectItem> messages = new ArrayList<>();
        List<Long> ids = new ArrayList<>();

        for (int i = 0; i < resultsArray.size(); i++) {
            JsonObject obj = resultsArray.get(i).getAsJsonObject();
            JsonElement resultObj = obj.get("resultObject");
            // Entries without a resultObject are skipped, so they count neither as confirmed nor
            // as failed.
            JsonObject paymentResult = resultObj != null ? resultObj.getAsJsonObject() : null;

            if (paymentResult != null) {
                // Each resultObject must carry "result" as a number, and failed ones a "message"
                // string.
                int res = paymentResult.get("result").getAsInt();
                if (res == ErrorHandler.OK) {
                    ids.add(obj.get("id").getAsLong());
                } else {
                    String msg = paymentResult.get("message").getAsString();
                    // The id is kept as a string here because SelectItem pairs the id text with
                    // the message.
                    messages.add(new SelectItem(obj.get("id").getAsString(), msg));
                }
            }
        }

        final Bundle b = new Bundle();
        // The cast holds because messages was created as an ArrayList. The list is empty, not
        // null, when every payment succeeded.
        b.putParcelableArrayList(URL, (ArrayList<SelectItem>) messages);
        // True only if a "verificationCode" parameter was appended to this request; this class's
        // constructor never adds one.
        b.putBoolean(IS_CONFIRMED_KEY, getParameterValue("verificationCode") != null);

        // The key is absent when nothing was confirmed. For example, three payments with two OK
        // results give a long[2] holding those two ids in reply order.
        if (ids.size() > 0) {
            long[] payIds = new long[ids.size()];
            for (int i = 0; i < ids.size(); i++) {
                payIds[i] = ids.get(i);
            }
            b.putLongArray("saved_bundle_data", payIds);
        }

        return b;
    }

    GroupConfirmPayments(Parcel in) {
        super(in);
    }
}
