/*
 * Builds POST requests for a payment form and turns the reply into a Form. Every request carries
 * the current client and bank ids from BanksHelper, a payment id, a new-contragent flag and a
 * changed-field id; the payment id and changed-field id are null when the factory used doesn't
 * supply them. newForm and onChangedForm append the payment type's base URL; getForm appends the
 * numeric id. Only onChangedForm also sends the form's fields. parse stores the Form in the Bundle
 * under the URL constant itself.
 */
package ru.taltavia.faktura.jur.api.network.request;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.Gson;
import com.google.gson.JsonElement;

import java.util.List;

import org.json.JSONException;

import ru.taltavia.faktura.jur.api.network.handler.ErrorHandler;
import ru.taltavia.faktura.jur.datamanager.BanksHelper;
import ru.taltavia.faktura.jur.model.Form;
import ru.taltavia.faktura.jur.model.PaymentType;
import ru.taltavia.faktura.jur.model.forms.FieldToServer;
import ru.taltavia.faktura.network.exception.CustomRequestException;
import ru.taltavia.faktura.network.impl.NetworkConnection;
import ru.taltavia.faktura.network.request.Request;

public class PaymentFormRequest extends Request {

    public static final String URL = "json/paymentForm/";

    public static final Parcelable.Creator<PaymentFormRequest> CREATOR = new Parcelable.Creator<PaymentFormRequest>() {
        @Override
        public PaymentFormRequest createFromParcel(Parcel source) {
            return new PaymentFormRequest(source);
        }

        @Override
        public PaymentFormRequest[] newArray(int size) {
            return new PaymentFormRequest[size];
        }
    };

    /**
     * curParentId and chFldReqId may be null. fields may be null, in which case no field
     * parameters are added.
     */
    private PaymentFormRequest(String url, Long curParentId, boolean newContragent, String chFldReqId, List<FieldToServer> fields) {
        super(url, NetworkConnection.Method.POST);
        appendParameter("curOrgId", BanksHelper.getCurrentClientId());
        appendParameter("bankId", BanksHelper.getCurrentBankId());
        appendParameter("paymentId", curParentId);
        appendParameter("newContragentMode", newContragent);
        appendParameter("chFldReqId", chFldReqId);
        if (fields != null) {
            // Each field adds one parameter, named by its request key and holding its current
            // value.
            for (FieldToServer item : fields) {
                appendParameter(item.getReqKey(), item.getValue());
            }
        }
    }

    public static PaymentFormRequest newForm(PaymentType paymentType, boolean isNewContragentMode) {
        return new PaymentFormRequest(URL.concat(paymentType.getBaseUrl()), null, isNewContragentMode, null, null);
    }

    /**
     * For example, paymentId 42 gives URL json/paymentForm/42 and also sends paymentId=42, with
     * new-contragent mode off.
     */
    public static PaymentFormRequest getForm(long paymentId) {
        return new PaymentFormRequest(URL + paymentId, paymentId, false, null, null);
    }

    /**
     * Sends curField as chFldReqId together with every value in paramsToServer, to the same URL
     * that newForm uses for this type.
     */
    public static PaymentFormRequest onChangedForm(PaymentType paymentType, boolean isNewContragentMode,
                                                   String curField, List<FieldToServer> paramsToServer) {
        return new PaymentFormRequest(URL.concat(paymentType.getBaseUrl()), null, isNewContragentMode, curField, paramsToServer);
    }

    @Override
    public Bundle parse(String response) throws JSONException, CustomRequestException {
        JsonElement responseTree = ErrorHandler.processErrors(response);
        Bundle bundle = new Bundle();
        // The result key is the URL constant, so readers of the Bundle must use
        // PaymentFormRequest.URL to get the Form.
        bundle.putParcelable(URL, new Gson().fromJson(responseTree, Form.class));
        return bundle;
    }

    PaymentFormRequest(Parcel src) {
        super(src);
    }
}
