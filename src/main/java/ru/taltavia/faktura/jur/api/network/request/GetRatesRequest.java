/*
 * Requests currency rates against rubles for the bank given by a BIC and parses the reply into
 * CurrencyRates. The BIC is kept on the instance because parse tells CurrencyRates.checkParsing
 * whether it was null. For the same reason it is written after the base fields in writeToParcel
 * and read back in the Parcel constructor.
 */
package ru.taltavia.faktura.jur.api.network.request;

import android.os.Bundle;
import android.os.Parcel;

import com.google.gson.Gson;
import com.google.gson.JsonElement;

import org.json.JSONException;

import ru.taltavia.faktura.jur.api.network.handler.ErrorHandler;
import ru.taltavia.faktura.jur.model.CurrencyRates;
import ru.taltavia.faktura.network.exception.CustomRequestException;
import ru.taltavia.faktura.network.impl.NetworkConnection;
import ru.taltavia.faktura.network.request.Request;

public class GetRatesRequest extends Request {

    public static final String URL = "json/getRates";

    public static final Creator<GetRatesRequest> CREATOR
            = new Creator<GetRatesRequest>() {
        @Override
        public GetRatesRequest createFromParcel(Parcel parcel) {
            return new GetRatesRequest(parcel);
        }

        @Override
        public GetRatesRequest[] newArray(int i) {
            return new GetRatesRequest[i];
        }
    };

    private String bic;

    public GetRatesRequest(String bic) {
        super(URL, NetworkConnection.Method.POST);
        this.bic = bic;
        appendParameter("bic", bic);
        // The quote currency is fixed; callers cannot choose another.
        appendParameter("currency", "rub");
    }

    @Override
    public Bundle parse(String response) throws JSONException, CustomRequestException {
        JsonElement root = ErrorHandler.processErrors(response);
        final Bundle b = new Bundle();
        final CurrencyRates rates = new Gson().fromJson(root, CurrencyRates.class);
        // Passes true when the request was built without a BIC. How the flag changes the check is
        // decided by CurrencyRates.
        rates.checkParsing(bic == null);
        b.putParcelable(URL, rates);
        return b;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeString(bic);
    }

    GetRatesRequest(Parcel in) {
        super(in);
        // Reads after the base fields, matching the order used by writeToParcel.
        bic = in.readString();
    }
}
