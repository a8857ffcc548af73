/*
 * Base fragment that owns the network requests a screen starts and keeps them tied to the fragment
 * across pause, resume and recreation. Requests go into requestList, which is parcelled on save,
 * restored in onCreate with FragmentListener listeners reattached, detached from the request
 * manager in onPause, and reattached or answered from cache in onAttachRequestListeners. Server
 * errors pass through showCustomErrorDialog to logout, a confirmation dialog, a chain of warning
 * dialogs or a plain error display. Dialogs opened with target code 1 report back through the
 * button callbacks, which retry or drop the failed request whose listener type is 1.
 */
package ru.taltavia.faktura.jur.ui.fragment;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.CallSuper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.View;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import ru.taltavia.faktura.jur.R;
import ru.taltavia.faktura.jur.api.gcm.message.OtpMessage;
import ru.taltavia.faktura.jur.api.network.RequestManager;
import ru.taltavia.faktura.jur.api.network.handler.ErrorHandler;
import ru.taltavia.faktura.jur.api.network.listener.ConfirmationRequestListener;
import ru.taltavia.faktura.jur.api.network.listener.FragmentListener;
import ru.taltavia.faktura.jur.api.network.request.DeletePin;
import ru.taltavia.faktura.jur.api.network.request.LoginByPin;
import ru.taltavia.faktura.jur.datamanager.Session;
import ru.taltavia.faktura.jur.model.Action;
import ru.taltavia.faktura.jur.model.Warning;
import ru.taltavia.faktura.jur.ui.activity.BaseActivity;
import ru.taltavia.faktura.jur.ui.dialog.ConfirmDialog;
import ru.taltavia.faktura.jur.ui.dialog.ConfirmedDialog;
import ru.taltavia.faktura.jur.ui.dialog.IReconfirmDialogListener;
import ru.taltavia.faktura.jur.ui.dialog.ISimpleDialogListener;
import ru.taltavia.faktura.jur.ui.dialog.IWarningDialogListener;
import ru.taltavia.faktura.jur.ui.dialog.SimpleDialogFragment;
import ru.taltavia.faktura.jur.ui.view.ViewState;
import ru.taltavia.faktura.jur.ui.view.ViewStateInterface;
import ru.taltavia.faktura.network.exception.CustomRequestException;
import ru.taltavia.faktura.network.listener.RequestListener;
import ru.taltavia.faktura.network.request.Request;

public abstract class DataDroidFragment extends BaseFragment implements ConfirmedDialog.Host, IWarningDialogListener,
		ISimpleDialogListener, IReconfirmDialogListener {

	public static final String BUNDLE_DATA = "saved_bundle_data";
	private static final String SAVED_STATE_REQUEST_LIST = "saved_state_request_list";
	private static final String SAVED_WARNING_EXCEPTION_REQUEST = "saved_custom_exception_request";

	protected RequestManager mRequestManager;

	/**
	 * A request which has been sent to server and the request which has been
	 * restored from saved instance state (if we rotate the device)
	 */
	protected ArrayList<Request> requestList;
	/**
	 * Request held while its server warnings are shown one by one and then resent with the sure
	 * flag; it is parcelled so it survives recreation.
	 */
	private Request warningExceptionRequest;

	private List<Warning> warnings;

	/**
	 * Does nothing when a subclass's getViewState returns null.
	 */
	protected void addProgress() {
		ViewStateInterface viewState = getViewState();
		if (viewState != null) {
			viewState.setProgressAdd();
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		mRequestManager = RequestManager.getInstance();

		// A fresh fragment starts with an empty list. A recreated one takes the parcelled list and
		// points each FragmentListener at this instance so results reach it; if the bundle holds
		// no list, the loop is skipped.
		if (savedInstanceState == null) {
			requestList = new ArrayList<>();
		} else {
			requestList = savedInstanceState.getParcelableArrayList(SAVED_STATE_REQUEST_LIST);
			if (requestList != null) {
				for (Request request : requestList) {
					if (request.getListener() instanceof FragmentListener) {
						((FragmentListener) request.getListener()).reattachContext(this);
					}
				}
			}

			warningExceptionRequest = savedInstanceState.getParcelable(SAVED_WARNING_EXCEPTION_REQUEST);

		}
	}

	@Override
	public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		ViewStateInterface viewState = getViewState();
		if (viewState != null && viewState.getRepeatBtn() != null) {
			viewState.getRepeatBtn().setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// Every request flagged as failed has its flag cleared and is executed again;
					// progress is shown once after the loop.
					for (Request request : requestList) {
						if (request.isReturnWithError()) {
							request.setReturnWithError(false);
							mRequestManager.execute(request);
						}
					}
					addProgress();
				}
			});
		}
	}

	protected void sendRequest(@Nullable Request request) {
		// Null requests and requests already tracked (compared by equals) are ignored, so one
		// request is not queued twice.
		if (request == null || requestList.contains(request)) {
			return;
		}

		addProgress();
		requestList.add(request);

		mRequestManager.execute(request);
	}

	@Override
	public boolean onPositiveButtonClicked(int type) {
		switch (type) {
			// Type 1 is the target code the retry and confirm dialogs use. Only the first failed
			// request whose listener type is also 1 is run again; true is returned for type 1 even
			// when none matched, and false for any other type.
			case 1:
				for (Request r : requestList) {
					if (r.isReturnWithError()
							&& r.getListener() != null
							&& r.getListener().getType() == type) {
						r.setReturnWithError(false);
						mRequestManager.execute(r);
						addProgress();
						return true;
					}
				}
				return true;
		}
		return false;
	}

	/**
	 * Check, if all requests has <code>{@link Request#isReturnWithError()}
	 * truth value.</code>
	 *
	 * @return <code>true</code> if all requests return with error from
	 * {@link RequestListener};
	 */
	protected boolean containsRequestsOnlyWithError() {
		// An empty list also yields true.
		for (Request r : requestList) {
			if (!r.isReturnWithError()) {
				return false;
			}
		}
		return true;
	}

	@Override
	public boolean onCancelButtonClicked(int type) {
		switch (type) {
			case 1:
				for (Request r : requestList) {
					if (r.isReturnWithError()
							&& r.getListener() != null
							&& r.getListener().getType() == type) {
						// The return follows the removal at once, so the for-each iterator is
						// never advanced after the list changes.
						requestList.remove(r);
						return true;
					}
				}
				return true;
		}
		return false;
	}

	@Override
	public void onReconfirmClicked(String code, Request r) {
		// The code is stored on the request, which goes back through sendRequest; that call skips
		// it if the same request is still in requestList.
		r.setVerificationCode(code);
		sendRequest(r);
	}

	protected RequestListener getVerifyListener() {
		return new ConfirmationRequestListener(this);
	}

	/**
	 * Save uncompleted requests to the our {@linkplain Bundle}
	 */
	@CallSuper
	@Override
	public void onSaveInstanceState(@NonNull Bundle outState) {
		super.onSaveInstanceState(outState);

		// Both values are written even when null, and onCreate reads them back.
		outState.putParcelable(SAVED_WARNING_EXCEPTION_REQUEST, warningExceptionRequest);
		outState.putParcelableArrayList(SAVED_STATE_REQUEST_LIST, requestList);

		if (getViewState() != null) {
			getViewState().saveState(outState);
		}
	}

	/**
	 * When your fragment is not shown to user, detach the listeners of all
	 * requests
	 */
	@Override
	public void onPause() {
		super.onPause();

		// Listeners are removed while the fragment is paused, but the requests stay in requestList
		// for onAttachRequestListeners.
		for (Request request : requestList) {
			mRequestManager.removeRequestListener(request.getListener());
		}
	}

	/**
	 * When your fragment is shown to user, attach your listeners to the
	 * requests.
	 * <p>
	 * There are 3 cases:
	 * <ol>
	 * <li>Server has executed, then call listener immediately;</li>
	 * <li>Request is failed and has no listener then listener will be attach,
	 * when user click repeat;</li>
	 * <li>Else attach listener
	 * </ol>
	 */
	public void onAttachRequestListeners() {
		if (requestList == null) {
			return;
		}
		for (int i = 0; i < requestList.size(); i++) {
			Request request = requestList.get(i);
			// Running requests get their listener back. Finished requests that did not fail
			// receive their cached result and are dropped, and failed ones stay for a retry.
			if (mRequestManager.isRequestInProgress(request)) {
				mRequestManager.addRequestListener(request.getListener(), request);
			} else if (!request.isReturnWithError()) {
				// request has been performed, but has not return with error
				mRequestManager.callListenerWithCachedData(request.getListener(), request);
				requestList.remove(request);
				// Stepping i back keeps the element that shifted into slot i from being skipped:
				// with [A, B] and A finished, A is removed, i goes to -1 and then 0, and B is
				// checked next.
				i--;
			}
		}
	}

	public void showRequestErrorDialog(String message) {
		// Without an activity no dialog can be shown. Target code 1 routes the retry button to
		// onPositiveButtonClicked.
		if (getActivity() == null) {
			return;
		}
		SimpleDialogFragment.createBuilder(this).setPositiveButtonText(R.string.button_retry)
				.setTargetFragment(this, 1).setMessage(message).show();
	}

	/**
	 * @param customException a custom exception which has been got from server
	 * @param request         {@link Request} from which the error had created
	 * @param errorDialogType way of displaying the error message
	 * @return <code>true</code>, if the error has been handled successfully
	 */
	public boolean showCustomErrorDialog(CustomRequestException customException, Request request, int errorDialogType) {
		// False comes back only when detached or given no exception; every error code counts as
		// handled.
		if (getActivity() == null) {
			return false;
		}
		if (customException == null) {
			return false;
		}
		switch (customException.getErrorCode()) {
			case ErrorHandler.INSTANCE_ID_HAS_NOT_FOUND: {
				// A missing instance id clears the saved login and id and returns to the login
				// screen. A PIN login gets its own message, deleting a PIN gets none, and any
				// other request gets a common one.
				LoginFragment.removeLogin();
				Session.clearInstanceId();
				if (request instanceof LoginByPin) {
					SimpleDialogFragment.createBuilder(this).setMessage(R.string.pin_code_instance_id_not_found).show();
				} else if (!(request instanceof DeletePin)) {
					SimpleDialogFragment.createBuilder(this).setMessage(R.string.common_instance_id_not_found).show();
				}
				PinCodeFragment.resetToLoginFragment((BaseActivity) getActivity());
				return true;
			}
			case ErrorHandler.NEED_CONFIRM: {
				// Запрос требует подтверждения
				showConfirmDialog(customException.getMessage(), customException.getDetails(), request);
				return true;
			}
			case ErrorHandler.NEED_AUTHORIZATION: {
				((BaseActivity) getActivity()).onLogout(true, false);
				return true;
			}
			case ErrorHandler.WARNING_CODE: {
				// Warnings come from the exception details. With none, a generic server error is
				// shown; otherwise the request is held and onNextClicked shows the first warning.
				warnings = customException.getDetails().getParcelableArrayList("warnings");
				if (warnings == null || warnings.isEmpty()) {
					SimpleDialogFragment.createBuilder(this).setMessage(R.string.server_error_no_code).show();
				} else {
					warningExceptionRequest = request;
					onNextClicked();
				}
				return true;
			}
			default:
				// Any other code is turned into text by ErrorHandler and displayed according to
				// errorDialogType.
				final String textError = ErrorHandler.getTextError(getContext(), customException.getErrorCode(),
						customException.getMessage());
				showErrorInDialogOrViewState(this, getViewState(), errorDialogType, textError);
				return true;
		}
	}

	protected void showConfirmDialog(String message, Bundle details, Request verifiedRequest) {

		ConfirmDialog.ConfirmDialogBuilder dialogBuilder = ConfirmDialog.createBuilder(this).setTargetFragment(this,
				1);
		// The server message comes first, then the request's own confirm message; if both are
		// missing, the builder gets no message.
		if (!TextUtils.isEmpty(message)) {
			dialogBuilder.setMessage(message);
		} else if (verifiedRequest.getConfirmDialogMessage() != null) {
			dialogBuilder.setMessage(verifiedRequest.getConfirmDialogMessage());
		}
		// The OTP message is read from the request bundle under otp_key, or is null when the
		// request has no bundle.
		dialogBuilder.setOtpMessage(verifiedRequest.getBundle() == null ? null : (OtpMessage) verifiedRequest
				.getBundle().getParcelable("otp_key"));
		ConfirmDialog confirmDialog = dialogBuilder.show();
		// Details and the request are passed to the dialog only after show() returns the instance.
		confirmDialog.setOtpProperties(details);
		confirmDialog.setVerifiedRequest(verifiedRequest);

	}

	private static void showErrorInDialogOrViewState(Fragment fragment, ViewStateInterface viewState, int errorType,
													 String textError) {
		// Type 2 with a ViewState shows the error in the view: it is appended when the empty view
		// is already up without a repeat button, and otherwise the empty view shows this text. Any
		// other case uses a dialog.
		if (errorType == 2 && viewState instanceof ViewState) {
			ViewState state = (ViewState) viewState;
			if (state.isEmptyViewVisible() && !state.isRepeatBtnVisible()) {
				state.addErrorText(textError);
			} else {
				state.setEmptyShow(textError);
			}
		} else {
			SimpleDialogFragment.createBuilder(fragment).setMessage(textError).show();
		}
	}

	@Override
	public void onNextClicked() {
		// Each call shows the first remaining warning, appends its parameters to the held request
		// and drops it; once none remain, the request is marked sure and resent. With two
		// warnings, calls one and two show dialogs and call three sends.
		if (warnings != null && warnings.size() > 0) {
			Warning.showDialog(warnings.get(0), this);
			addExtraParameterToRequest(warnings.get(0).getParams(), warningExceptionRequest);
			warnings.remove(0);
		} else {
			warningExceptionRequest.setSure(true);
			sendRequest(warningExceptionRequest);
		}
	}

	private void addExtraParameterToRequest(Map<String, String> params, Request request) {
		for (String key : params.keySet()) {
			// Each entry is appended by key, and params must not be null.
			request.appendParameter(key, params.get(key));
		}
	}

	@Override
	public void onSpanClick() {
	}

	@Override
	public void onViewClicked(String url) {
		// Null or empty URLs are ignored; any other URL opens through an ACTION_VIEW intent.
		if (TextUtils.isEmpty(url)) {
			return;
		}
		startActivity(new Intent(Intent.ACTION_VIEW).setData(Uri.parse(url)));
	}

	public abstract ViewStateInterface getViewState();

	@Override
	public String getClickableSpanText() {
		return null;
	}

	@Override
	public int getBackStepCountAfterConfirm() {
		return 1;
	}

	@Override
	public Action getConfirmedAction() {
		Bundle data = getArguments();
		// Missing arguments, or a name that resolves to null, fall back to Action.NONE.
		Action action = data != null ? Action.getActionByName(data.getString("confirmed_action_key")) : null;
		return action == null ? Action.NONE : action;
	}

	public ArrayList<Request> getRequestList() {
		// Returns the live list rather than a copy, so changes made by callers affect request
		// tracking.
		return requestList;
	}
}
