/*
 * A form for changing the password. Every edit in the three fields reruns validate, which marks
 * whether the two new entries match. The button is enabled only when the old password is filled
 * and the new ones match. The button or the keyboard send action calls changePassword, which
 * checks again and sends a ChangePasswordRequest. On success a toast is shown, the back stack is
 * popped and the returned LoginInfo goes to the activity's onLogin. Two push-confirmation error
 * codes also count as a successful change.
 */
package ru.taltavia.faktura.jur.ui.fragment;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import ru.taltavia.faktura.jur.R;
import ru.taltavia.faktura.jur.api.network.handler.ErrorHandler;
import ru.taltavia.faktura.jur.api.network.listener.OverContentRequestListener;
import ru.taltavia.faktura.jur.api.network.request.ChangePasswordRequest;
import ru.taltavia.faktura.jur.model.LoginInfo;
import ru.taltavia.faktura.jur.ui.activity.BaseActivity;
import ru.taltavia.faktura.jur.ui.dialog.SimpleDialogFragment;
import ru.taltavia.faktura.jur.ui.view.LoginViewState;
import ru.taltavia.faktura.jur.ui.view.ViewStateInterface;
import ru.taltavia.faktura.network.exception.CustomRequestException;
import ru.taltavia.faktura.network.request.Request;

public class ChangePasswordFragment extends DataDroidFragment implements View.OnClickListener
		, TextView.OnEditorActionListener, TextWatcher {

	private EditText oldPassword;
	private EditText newPassword;
	private EditText repeatPassword;
	private View positiveResult;
	private View negativeResult;
	private Button changePasswordBtn;
	private LoginViewState viewState;

	/**
	 * Returns a plain instance with no arguments.
	 */
	public static Fragment fromLogin() {
		return new ChangePasswordFragment();
	}

	@Override
	public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_change_password, container, false);
		this.viewState = new LoginViewState(getActivity());
		oldPassword = (EditText) v.findViewById(R.id.old_password);
		oldPassword.addTextChangedListener(this);
		newPassword = (EditText) v.findViewById(R.id.new_password);
		newPassword.addTextChangedListener(this);
		repeatPassword = (EditText) v.findViewById(R.id.re_enter_new_password);
		repeatPassword.addTextChangedListener(this);
		repeatPassword.setOnEditorActionListener(this);
		positiveResult = v.findViewById(R.id.positive_result);
		negativeResult = v.findViewById(R.id.negative_result);
		changePasswordBtn = (Button) v.findViewById(R.id.change_password);
		changePasswordBtn.setOnClickListener(this);
		v.findViewById(R.id.recommendations).setOnClickListener(this);
		// Runs once after every view is found, since validate touches all of them. This sets the
		// button and markers before any typing.
		validate();
		return v;
	}

	@Override
	public void setTitle() {
		setTitle(R.string.change_pass_title);
	}

	/**
	 * Fixed order: old, new, repeat. ChangePasswordRequest receives the array in this order.
	 */
	private String[] getPasswords() {
		String[] passwords = new String[3];
		passwords[0] = oldPassword.getText().toString();
		passwords[1] = newPassword.getText().toString();
		passwords[2] = repeatPassword.getText().toString();
		return passwords;
	}

	private boolean validate() {
		// There are three outcomes. Both new fields equal shows the positive marker. Both filled
		// but different, e.g. "abc" and "abd", shows the negative marker. Either empty hides both
		// markers.
		boolean filled = !TextUtils.isEmpty(newPassword.getText()) && !TextUtils.isEmpty(repeatPassword.getText());
		boolean valid = filled
				&& newPassword.getText().toString().equals(repeatPassword.getText().toString());
		if(valid) {
			positiveResult.setVisibility(View.VISIBLE);
			negativeResult.setVisibility(View.INVISIBLE);
		} else if(filled) {
			positiveResult.setVisibility(View.INVISIBLE);
			negativeResult.setVisibility(View.VISIBLE);
		} else {
			positiveResult.setVisibility(View.INVISIBLE);
			negativeResult.setVisibility(View.INVISIBLE);
		}
		// The old password must also be present before the request can be sent.
		if (TextUtils.isEmpty(oldPassword.getText()) || !valid) {
			changePasswordBtn.setEnabled(false);
			return false;
		}
		changePasswordBtn.setEnabled(true);
		return true;
	}

	private void changePassword() {
		// Checks again because the keyboard send action can fire while the button is disabled.
		if (!validate())
			return;
		final Request request = new ChangePasswordRequest(getPasswords());
		request.addListener(new ChangePasswordListener(this));
		sendRequest(request);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.recommendations:
				SimpleDialogFragment.createBuilder(getActivity())
					.setTitle(R.string.recommendations_title)
					.setMessage(getString(R.string.recommendations_text, "%", "<"))
					.setNegativeButtonText(R.string.positive).show();
				break;
			case R.id.change_password:
				changePassword();
				break;
		}
	}

	protected class ChangePasswordListener extends OverContentRequestListener<ChangePasswordFragment> {

		ChangePasswordListener(ChangePasswordFragment fragment) {
			super(fragment);
		}

		@Override
		public void setBundle(Bundle data) {
			// passwordChanged returns null when detached; then the login step is skipped.
			FragmentActivity activity = passwordChanged();
			if(activity != null) {
				// The response carries the LoginInfo under "saved_bundle_data". It is handed to
				// onLogin together with whether a PIN still needs to be set up.
				LoginInfo info = data.getParcelable("saved_bundle_data");
				((BaseActivity) activity).onLogin(info, PinCodeFragment.isNeedConfigurePin());
			}
		}
	}

	@Override
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		if(actionId == EditorInfo.IME_ACTION_SEND)
			changePassword();
		// Returns false, so the editor still performs its own handling of the action.
		return false;
	}

	@Override
	public ViewStateInterface getViewState() {
		return viewState;
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {

	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {

	}

	@Override
	public void afterTextChanged(Editable s) {
		validate();
	}

	@Override
	public boolean showCustomErrorDialog(CustomRequestException ex, Request request, int errorDialogType) {
		switch (ex.getErrorCode()) {
			// these server codes still mean the password was changed
			case ErrorHandler.NEED_PUSH_CONFIRM:
			case ErrorHandler.NEED_PUSH_CONFIRM_AUTHORIZED:
				passwordChanged();
				// Both branches delegate to the superclass, so the error dialog is shown even
				// after the change is reported as successful.
				return super.showCustomErrorDialog(ex, request, errorDialogType);
			default:
				return super.showCustomErrorDialog(ex, request, errorDialogType);
		}
	}

	/**
	 * Shows the success toast and leaves this screen. It returns the activity, or null when
	 * detached, so callers can stop there.
	 */
	protected FragmentActivity passwordChanged() {
		FragmentActivity activity = getActivity();
		if(activity != null) {
			Toast.makeText(activity, R.string.change_success, Toast.LENGTH_LONG).show();
			activity.getSupportFragmentManager().popBackStack();
		}
		return activity;
	}
}
