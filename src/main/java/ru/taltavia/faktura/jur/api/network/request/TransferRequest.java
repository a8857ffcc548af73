/*
 * Sends a filled form as a POST to a caller-given URL, with one parameter per form field plus the
 * payment id and a saveRequest flag. The Action passed in sets that flag, which is true only for
 * SAVE. The action is also kept so parse can report its name under "saved_bundle_data" once the
 * error check passes. It is parceled as its name and restored through Action.getActionByName.
 */
package ru.taltavia.faktura.jur.api.network.request;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;

import ru.taltavia.faktura.jur.api.network.handler.ErrorHandler;
import ru.taltavia.faktura.jur.model.Action;
import ru.taltavia.faktura.jur.model.forms.FieldToServer;
import ru.taltavia.faktura.jur.model.forms.FormLayout;
import ru.taltavia.faktura.network.exception.CustomRequestException;
import ru.taltavia.faktura.network.impl.NetworkConnection;
import ru.taltavia.faktura.network.request.Request;

public class TransferRequest extends Request {

	private Action action;

	/**
	 * layout must be non-null, since its fields are iterated directly; curParentId may be null.
	 */
	public TransferRequest(String url, FormLayout layout, Action action, Long curParentId) {
		super(url, NetworkConnection.Method.POST);
		for (FieldToServer f : layout.getFields()) {
			appendParameter(f.getReqKey(), f.getValue());
		}
		appendParameter("paymentId", curParentId);
		appendParameter("saveRequest", action == Action.SAVE);

		this.action = action;
	}

	@Override
	public Bundle parse(String response) throws JSONException, CustomRequestException {
		ErrorHandler.processErrors(response);
		Bundle bundle = new Bundle();
		// A null action gives a null string rather than a NullPointerException.
		bundle.putString("saved_bundle_data", action == null ? null : action.name());
		return bundle;
	}

	public static final Parcelable.Creator<TransferRequest> CREATOR = new Parcelable.Creator<TransferRequest>() {
		@Override
		public TransferRequest createFromParcel(Parcel src) {
			return new TransferRequest(src);
		}

		@Override
		public TransferRequest[] newArray(int size) {
			return new TransferRequest[size];
		}
	};

	TransferRequest(Parcel src) {
		super(src);
		// Reads after super, in the order writeToParcel writes: base state, then the action name,
		// which may be null.
		action = Action.getActionByName(src.readString());
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		super.writeToParcel(dest, flags);
		dest.writeString(action == null ? null : action.name());
	}
}
