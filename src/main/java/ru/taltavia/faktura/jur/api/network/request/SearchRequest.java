/*
 * Sends a POST search to a caller-chosen endpoint under json/, with the user's text as the single
 * "input" parameter. The reply's "items" array is read into SelectItem objects and returned
 * together with the text that was searched, so callers can pair results with their query. Because
 * that text lives in a field, writeToParcel and the Parcel constructor handle it after the base
 * state, in the same order.
 */
package ru.taltavia.faktura.jur.api.network.request;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;

import org.json.JSONException;

import ru.taltavia.faktura.jur.api.network.handler.ErrorHandler;
import ru.taltavia.faktura.jur.model.forms.SelectItem;
import ru.taltavia.faktura.network.exception.CustomRequestException;
import ru.taltavia.faktura.network.impl.NetworkConnection;
import ru.taltavia.faktura.network.request.Request;

public class SearchRequest extends Request {

    public static final String BUNDLE_RESPONSE = "extra.result";
    public static final String BUNDLE_RESULT_STRING = "extra.resultString";

	/**
	 * Echoed back by parse under BUNDLE_RESULT_STRING, and carried across parceling.
	 */
	private String resultString;

    private SearchRequest(String url, String paramName, String value) {
        super(url, NetworkConnection.Method.POST);
        appendParameter(paramName, value);

		resultString = value;
	}

    /**
     * For example, concatUrl "a/b" yields the URL json/a/b, and value is sent as "input".
     */
    public static SearchRequest getInstance(String concatUrl, String value) {
        return new SearchRequest("json/" + concatUrl, "input", value);
    }

    /**
     * Built once so Gson knows the full generic type and yields an ArrayList of SelectItem rather
     * than a raw list.
     */
    private static final Type LIST_TYPE = new TypeToken<ArrayList<SelectItem>>() {}.getType();

    @Override
    public Bundle parse(String response) throws JSONException, CustomRequestException {
        JsonElement responseTree = ErrorHandler.processErrors(response);
        Bundle bundle = new Bundle();
        // getAsJsonObject throws if the checked reply is not an object. If "items" is absent, Gson
        // gets null and the list put in the Bundle is null.
        JsonObject responseObject = responseTree.getAsJsonObject();
        bundle.putParcelableArrayList(BUNDLE_RESPONSE, new Gson().<ArrayList<SelectItem>>fromJson(responseObject.get("items"), LIST_TYPE));
		bundle.putString(BUNDLE_RESULT_STRING, resultString);
        return bundle;
    }

    public static final Parcelable.Creator<SearchRequest> CREATOR = new Parcelable.Creator<SearchRequest>() {
        @Override
        public SearchRequest createFromParcel(Parcel source) {
            return new SearchRequest(source);
        }

        @Override
        public SearchRequest[] newArray(int size) {
            return new SearchRequest[size];
        }
    };
    SearchRequest(Parcel src) {
        super(src);
		// Reads in the same order writeToParcel writes: base state first, then resultString.
		resultString = src.readString();
    }
	
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		super.writeToParcel(dest, flags);
		dest.writeString(resultString);
	}
}
