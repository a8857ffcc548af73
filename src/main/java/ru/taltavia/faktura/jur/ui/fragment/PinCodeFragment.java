/*
 * Serves a PIN screen in three modes chosen by arguments: login by PIN with optional fingerprint
 * unlock, setting a new PIN typed twice and compared, and verifying the current PIN from settings.
 * Digit taps fill PinCodeBlock. When it is full, the entry is either kept for comparison or
 * submitted, and action() picks VerifyPin, SetPin or LoginByPin by mode. Results arrive in nested
 * listeners: set and verify go on to fingerprint setup or leave, and login passes LoginInfo to the
 * activity. Confirming a cancel sends DeletePin, and its success, like a WRONG_PIN_RESET error,
 * clears the local PIN state and logs out.
 */
package ru.taltavia.faktura.jur.ui.fragment;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import javax.crypto.Cipher;

import ru.taltavia.faktura.jur.R;
import ru.taltavia.faktura.jur.api.network.handler.ErrorHandler;
import ru.taltavia.faktura.jur.api.network.listener.OverContentRequestListener;
import ru.taltavia.faktura.jur.api.network.request.DeletePin;
import ru.taltavia.faktura.jur.api.network.request.LoginByPin;
import ru.taltavia.faktura.jur.api.network.request.SetPin;
import ru.taltavia.faktura.jur.api.network.request.VerifyPin;
import ru.taltavia.faktura.jur.datamanager.FingerprintModule;
import ru.taltavia.faktura.jur.datamanager.FingerprintUiHelper;
import ru.taltavia.faktura.jur.model.LoginInfo;
import ru.taltavia.faktura.jur.ui.activity.BaseActivity;
import ru.taltavia.faktura.jur.ui.dialog.SimpleDialogFragment;
import ru.taltavia.faktura.jur.ui.view.FingerprintView;
import ru.taltavia.faktura.jur.ui.view.PinCodeBlock;
import ru.taltavia.faktura.jur.utils.FakturaApp;
import ru.taltavia.faktura.jur.utils.PermissionUtils;
import ru.taltavia.faktura.jur.utils.UiUtils;
import ru.taltavia.faktura.network.exception.CustomRequestException;
import ru.taltavia.faktura.network.listener.RequestListener;
import ru.taltavia.faktura.network.request.Request;

public class PinCodeFragment extends EntryFragment implements View.OnClickListener, FingerprintUiHelper.Callback {

	/**
	 * Ключ в аргументах.
	 */
	protected static final String IS_CONFIGURE_PIN_KEY = "is_configure_pin_key";

	/**
	 * Ties the cancel confirmation dialog to the branch in onPositiveButtonClicked that sends
	 * DeletePin.
	 */
	private static final int CANCEL_PIN_REQUEST_CODE = 4321;
	/**
	 * Если фрагмент открыт из настроек в меню (через onBackPressed закрыть фрагмент)
	 */
	protected static final String OPEN_FROM_SETTINGS = "from_settings";
	/**
	 * Set only by verify(), whose arguments also carry the configure and from-settings flags.
	 */
	protected static final String VERIFY_PIN = "verify_pin";
	private static final String PIN_HELP_STRING = "pin_help_string";

	/**
	 * Preference key that defaults to true; skipping setup writes false, and a successful SetPin
	 * writes true again.
	 */
	private static final String SHOW_SET_PIN = "turn_on_pin_code";

	private FingerprintModule fingerprintModule;
	private FingerprintUiHelper fingerprintUiHelper;
	private PinCodeBlock pinCodeBlock;
	/**
	 * First entry of a new PIN while configuring; null means the next full entry is the first. It
	 * is kept in saved state across recreation.
	 */
	private String helpString;
	private boolean isConfigurePin;
	private boolean openedFromSettings;
	private TextView pinHint;

	/**
	 * On a fresh install the defaults give showPinCode true and hasUserPinCode false, so a setup
	 * fragment is returned; after a skip or a saved PIN it returns null.
	 */
	@Nullable
	public static android.support.v4.app.Fragment isNeedConfigurePin() {

		SharedPreferences prefs = FakturaApp.getPrefs();
		boolean showPinCode = prefs.getBoolean(SHOW_SET_PIN, true);
		boolean hasUserPinCode = prefs.getBoolean("has_user_pin_code?", false);

		if (showPinCode && !hasUserPinCode) {
			return newInstance(true);
		}

		return null;
	}

	public static PinCodeFragment newInstance(boolean isConfigure) {
		return generateParameters(IS_CONFIGURE_PIN_KEY, isConfigure);
	}

	public static PinCodeFragment fromSettings(){
		PinCodeFragment fragment = newInstance(true);
		fragment.getArguments().putBoolean(OPEN_FROM_SETTINGS, true);
		return fragment;
	}

	/**
	 * Builds on fromSettings, so a verify fragment carries the configure, from-settings and verify
	 * flags together.
	 */
	public static PinCodeFragment verify(){
		PinCodeFragment fragment = fromSettings();
		fragment.getArguments().putBoolean(VERIFY_PIN, true);
		return fragment;
	}

	/**
	 * Creates a fresh Bundle holding a single key; fromSettings and verify add more keys to it
	 * through getArguments.
	 */
	private static PinCodeFragment generateParameters(String key, boolean value){
		PinCodeFragment pinCodeFragment = new PinCodeFragment();

		Bundle arguments = new Bundle();
		arguments.putBoolean(key, value);
		pinCodeFragment.setArguments(arguments);

		return pinCodeFragment;
	}

	/**
	 * Clears both the local PIN flag and the PIN saved for fingerprint use before the activity
	 * logs out.
	 */
	protected static void resetToLoginFragment(BaseActivity baseActivity) {
		FakturaApp.getPrefs().edit().putBoolean("has_user_pin_code?", false).apply();
		FingerprintModule.clearSavedPin();
		baseActivity.onLogout(true, true);
	}

	private boolean isConfigurePin(){
		Bundle arguments = getArguments();
		return arguments != null && arguments.getBoolean(IS_CONFIGURE_PIN_KEY, false);
	}

	private boolean isVerify(){
		Bundle arguments = getArguments();
		return arguments != null && arguments.getBoolean(VERIFY_PIN, false);
	}

	@Override
	public boolean needReset() {
		return !isConfigurePin();
	}

	@Override
	public void onCreate(Bundle state) {
		super.onCreate(state);
		Bundle arguments = getArguments();
		// Cached once, while isVerify is read from the arguments on each call.
		isConfigurePin = isConfigurePin();
		openedFromSettings = arguments != null && arguments.getBoolean(OPEN_FROM_SETTINGS, false);
	}

	@Override
	public View onCreateView(@NonNull LayoutInflater inflater,
							 ViewGroup container,
							 Bundle savedInstanceState) {
		int resId = isConfigurePin
				? R.layout.fragment_pincode_set
				: R.layout.fragment_pincode;

		View view = inflater.inflate(resId, container, false);
		pinCodeBlock = ((PinCodeBlock) view.findViewById(R.id.pin_text_block));
		// Only the login layout gets a transparent block.
		if (resId == R.layout.fragment_pincode) {
			pinCodeBlock.setTransparent();
		}

		View cancel = view.findViewById(R.id.pin_code_cancel);
		// When opened from settings the cancel button is hidden, so leaving goes through back
		// navigation.
		if (openedFromSettings) {
			cancel.setVisibility(View.GONE);
		} else {
			cancel.setOnClickListener(this);
		}

		pinHint = (TextView) view.findViewById(R.id.pin_text_hint);
		fingerprintModule = new FingerprintModule();
		if (isConfigurePin) {
			// Restoring helpString makes a recreated screen ask for the repeat instead of the
			// first entry when the first was already typed.
			if (savedInstanceState!= null) {
				helpString = savedInstanceState.getString(PIN_HELP_STRING);
			}

			if (isVerify()){
				TextView warning = (TextView) view.findViewById(R.id.pin_text_warning);
				warning.setText(R.string.fingerprint_enter_pin);
				pinHint.setText(R.string.pin_code_hint_enter);
			} else {
				int secondHint = TextUtils.isEmpty(helpString) ? R.string.pin_code_hint_enter_set : R.string.pin_code_hint_enter_repeat;
				pinHint.setText(secondHint);
			}
		} else if (fingerprintModule.availableForEnter(getContext())){
			view.findViewById(R.id.fingerprint_stub).setVisibility(View.VISIBLE);
			FingerprintView fingerprint = (FingerprintView) view.findViewById(R.id.fingerprint);
			fingerprint.setOnClickListener(this);
			if (!fullScreenBg) {
				fingerprint.setColorFilter(UiUtils.getColor(R.color.primary_text));
			}

			fingerprintUiHelper = new FingerprintUiHelper.FingerprintUiHelperBuilder(getContext())
					.build(fingerprint, (TextView) view.findViewById(R.id.fingerprint_hint), false, this);
		}

		ImageView backView = (ImageView) view.findViewById(R.id.backspace);
		// Digit buttons go to onClick's default branch, which reads the view's text as the digit,
		// so each must be a TextView showing its digit; backspace is handled earlier by its id.
		View[] buttons = {	view.findViewById(R.id.digit_zero),
				view.findViewById(R.id.digit_one),
				view.findViewById(R.id.digit_two),
				view.findViewById(R.id.digit_three),
				view.findViewById(R.id.digit_four),
				view.findViewById(R.id.digit_five),
				view.findViewById(R.id.digit_six),
				view.findViewById(R.id.digit_seven),
				view.findViewById(R.id.digit_eight),
				view.findViewById(R.id.digit_nine),
				backView};
		for (View button : buttons) {
			button.setOnClickListener(this);
		}
		return view;
	}

	@Override
	public void onResume() {
		super.onResume();
		// Listening resumes only if the fragment is visible.
		fingerprintListening(isHidden());
	}

	@Override
	public void onPause() {
		super.onPause();
		fingerprintListening(true);
	}

	@Override
	public void onHiddenChanged(boolean hidden) {
		super.onHiddenChanged(hidden);
		fingerprintListening(hidden);
	}

	private void fingerprintListening(boolean stop){
		if (fingerprintUiHelper == null){
			return;
		}
		if (stop) {
			fingerprintUiHelper.stopListening();
		} else {
			// A helper that already succeeded is reset together with the cipher before it listens
			// again with a decrypt-mode crypto object.
			if (fingerprintUiHelper.isAuthenticationSucceeded()) {
				fingerprintModule.resetCipher();
				fingerprintUiHelper.reset();
			}
			fingerprintUiHelper.startListening(fingerprintModule.getCryptoObject(Cipher.DECRYPT_MODE), getActivity());
		}
	}

	@Override
	public boolean isFullScreen() {
		// Configure mode is never shown full screen.
		return super.isFullScreen() && !isConfigurePin();
	}

	@Override
	public void setTitle() {
		if (isVerify()){
			setTitle(R.string.fingerprint_enable);
		} else if (isConfigurePin){
			setTitle(R.string.pin_code_hint);
		} else {
			super.setTitle();
		}
	}

	@Override
	public void onClick(View view) {
		BaseActivity baseActivity = (BaseActivity) getActivity();
		if (baseActivity == null) {
			return;
		}
		switch (view.getId()) {
			case R.id.backspace:
				pinCodeBlock.clearDigit();
				break;

			case R.id.fingerprint:
				Toast.makeText(getContext(), R.string.fingerprint_click, Toast.LENGTH_LONG).show();
				break;

			case R.id.pin_code_cancel:
				if (isConfigurePin) {
					baseActivity.loggedAndShowFirstPage();
					// Turning the flag off makes isNeedConfigurePin return null afterwards, so
					// setup is not offered again.
					prefs.edit().putBoolean(SHOW_SET_PIN, false).apply();
					Toast.makeText(baseActivity, R.string.pin_code_skip_toast, Toast.LENGTH_LONG).show();
				} else {
					// In login mode cancelling asks for confirmation first; the positive answer
					// returns with CANCEL_PIN_REQUEST_CODE.
					SimpleDialogFragment.createBuilder(baseActivity)
							.setMessage(R.string.pin_code_cancel_text)
							.setTargetFragment(this, CANCEL_PIN_REQUEST_CODE)
							.setPositiveButtonText(R.string.text_continue)
							.show();
				}
				break;

			default:
				// The PIN is acted on only when the block accepts the digit and is then full.
				if (pinCodeBlock.enterDigit(((TextView) view).getText().toString())) {
					if (pinCodeBlock.isFill()) {
						String pin = pinCodeBlock.getPin();
						if (isVerify()){
							action();
						} else if (isConfigurePin) {
							// For example, a first entry 1234 is stored, the block flips and asks
							// for a repeat; a second 1234 matches and continues, while 1235 clears
							// everything and shows an error, so setup starts over from the first
							// entry.
							if (helpString == null) {
								helpString = pin;
								pinCodeBlock.flip();
								pinHint.setText(R.string.pin_code_hint_enter_repeat);
							} else {
								if (helpString.equals(pin)) {
									PermissionUtils.safeCalledAction(this);
								} else {
									clearPinCodeBlock();
									SimpleDialogFragment.createBuilder(baseActivity)
											.setMessage(R.string.pin_code_hint_enter_wrong)
											.show();
								}
							}
						} else {
							PermissionUtils.safeCalledAction(this); // вход в приложение, запускаем запросы
						}
					}
				}
				break;
		}
	}

	private void clearPinCodeBlock(){
		// Dropping helpString makes the next full entry count as a first entry again.
		helpString = null;
		if (isConfigurePin && !isVerify()) {
			pinHint.setText(R.string.pin_code_hint_enter_set);
		}
		pinCodeBlock.flip();
	}

	@Override
	public void action() {
		Request request;
		String pin = pinCodeBlock.getPin();
		// Verify is checked before configure because verify arguments also set the configure flag.
		if (isVerify()) {
			request = new VerifyPin(pin).addListener(new VerifyPinListener(this));
		} else if (isConfigurePin) {
			request = new SetPin(pin).addListener(new SetPinListener(this));
		} else {
			request = new LoginByPin(pin).addListener(new LoginRequestListener(this));
		}
		sendRequest(request);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
		// When the permission helper returns false, the entry is cleared so the user types again.
		if (!PermissionUtils.onRequestPermissionsResult(this, requestCode, grantResults)) {
			clearPinCodeBlock();
		}
	}

	@Override
	public boolean onPositiveButtonClicked(int returnCode) {
		if (returnCode == CANCEL_PIN_REQUEST_CODE) {
			sendRequest(new DeletePin()
					.addListener(new DeletePinListener(this))
			);
			return true;
		}

		return super.onPositiveButtonClicked(returnCode);
	}

	@Override
	public boolean onCancelButtonClicked(int requestCode) {
		// отменяем только ошибочный запрос входа по пин-коду
		for (Request request : requestList) {
			// After the failed login is removed, the entry is cleared and fingerprint listening
			// restarts if the fragment is visible.
			if (request.isReturnWithError() && request instanceof LoginByPin) {
				requestList.remove(request);
				clearPinCodeBlock();
				fingerprintListening(isHidden());
				return true;
			}
		}
		return super.onCancelButtonClicked(requestCode);
	}

	@Override
	public void onSaveInstanceState(@NonNull Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString(PIN_HELP_STRING, helpString);
	}

	@Override
	public boolean showCustomErrorDialog(CustomRequestException customException, Request request, int errorDialogType){
		// On this code the PIN is reset and the user logged out, and a non-empty server message is
		// shown; any other error clears the entry and falls back to the inherited handling.
		if (customException.getErrorCode() == ErrorHandler.WRONG_PIN_RESET) {
			FragmentActivity activity = getActivity();
			if (activity != null) {
				resetToLoginFragment((BaseActivity) activity);
				String message = customException.getMessage();
				if (!TextUtils.isEmpty(message)){
					SimpleDialogFragment.createBuilder(activity)
							.setMessage(message)
							.show();
				}
			}
			return true;
		}
		clearPinCodeBlock();
		return super.showCustomErrorDialog(customException, request, errorDialogType);
	}

	@Override
	protected RequestListener getVerifyListener() {
		// In login mode verification results go to LoginRequestListener, the same path as a typed
		// PIN.
		return isConfigurePin ? super.getVerifyListener() : new LoginRequestListener(this);
	}

	//region работа с отпечатком
	@Override
	public void onAuthenticated() {
		// An empty decrypted PIN hides the fingerprint UI with an error; otherwise it sends the
		// same login request as a typed PIN.
		String pin = fingerprintModule.decryptPin();
		if (TextUtils.isEmpty(pin)) {
			fingerprintUiHelper.hideAll(R.string.fingerprint_error_on_decrpyt, getActivity());
		} else {
			sendRequest(new LoginByPin(pin).addListener(new LoginRequestListener(this)));
		}
	}

	protected void goToFingerprintFragmentOrLogged(BaseActivity baseActivity, Bundle bundle){
		// Fingerprint setup is offered only when the module is available for this activity and the
		// response carried a non-empty "pin"; the last argument is false in verify mode.
		String pin = bundle == null ? null : bundle.getString("pin");
		FingerprintSetFragment fragment = null;
		if (fingerprintModule.available(baseActivity) && !TextUtils.isEmpty(pin)) {
			fragment = FingerprintSetFragment.newInstance(pin, openedFromSettings, !isVerify());
		}

		if (fragment != null){
			// From settings the fingerprint screen replaces this one, or back closes it; in the
			// first-run flow the activity either moves to fingerprint setup or shows the first
			// page.
			if (openedFromSettings){
				baseActivity.replaceLastFragment(fragment);
			} else {
				baseActivity.goToFingerprintFromPinCodeSet(fragment);
			}
		} else {
			if (openedFromSettings) {
				baseActivity.onBackPressed();
			} else {
				baseActivity.loggedAndShowFirstPage();
			}
		}
	}
	//endregion

	protected static class VerifyPinListener extends OverContentRequestListener<PinCodeFragment> {
		VerifyPinListener(PinCodeFragment target) {
			super(target);
		}

		@Override
		public void setBundle(Bundle bundle) {
			BaseActivity baseActivity = ((BaseActivity) fragment.getActivity());
			if (baseActivity != null) {
				fragment.goToFingerprintFragmentOrLogged(baseActivity, bundle);
			}
		}
	}

	protected static class SetPinListener extends OverContentRequestListener<PinCodeFragment> {
		SetPinListener(PinCodeFragment target) {
			super(target);
		}

		@Override
		public void setBundle(Bundle bundle) {
			BaseActivity baseActivity = ((BaseActivity) fragment.getActivity());
			if (baseActivity == null) {
				return;
			}
			// Records both that setup should stay offered and that a PIN now exists, so
			// isNeedConfigurePin returns null from then on.
			fragment.prefs.edit().putBoolean(SHOW_SET_PIN, true).putBoolean("has_user_pin_code?", true).apply();
			Toast.makeText(baseActivity, R.string.pin_code_success, Toast.LENGTH_LONG).show();
			fragment.goToFingerprintFragmentOrLogged(baseActivity, bundle);
		}
	}

	/**
	 * Unlike the other listeners this one is an inner class and reaches the activity through the
	 * enclosing fragment.
	 */
	protected class DeletePinListener extends OverContentRequestListener<PinCodeFragment> {
		DeletePinListener(PinCodeFragment target) {
			super(target);
		}

		@Override
		public void setBundle(Bundle bundle) {
			if (PinCodeFragment.this.getActivity() != null) {
				resetToLoginFragment((BaseActivity) PinCodeFragment.this.getActivity());
			}
		}
	}

	protected static class LoginRequestListener extends OverContentRequestListener<PinCodeFragment> {
		LoginRequestListener(PinCodeFragment target) {
			super(target);
		}

		@Override
		public void setBundle(Bundle bundle) {
			// Clears the entry before the activity switches screens.
			fragment.clearPinCodeBlock();

			LoginInfo loginInfo = bundle.getParcelable("saved_bundle_data");
			String json = bundle.getString("json/loginByPin");
			FingerprintSetFragment f = null;
			// Fingerprint setup is offered only when the sensor is usable, the login JSON is
			// present and FingerprintSetFragment reports it is needed; otherwise null goes to
			// onLogin.
			if (fragment.fingerprintModule.available(fragment.getContext())) {
				if (!TextUtils.isEmpty(json) && FingerprintSetFragment.isNeedConfigureFingerprint()) {
					f = FingerprintSetFragment.newInstance(json, false, true);
				}
			}

			if (fragment.getActivity() != null) {
				((BaseActivity) fragment.getActivity()).onLogin(loginInfo, f);
			}
		}
	}
}
