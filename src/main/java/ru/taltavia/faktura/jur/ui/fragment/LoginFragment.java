/*
 * Runs the sign-in screen, which takes a login and a password, checks them and starts the login
 * request. The sign-in button and the keyboard send action both go to signIn. signIn either shows
 * a dialog for missing fields, or stores the login, hides the keyboard and hands the fragment to
 * PermissionUtils.safeCalledAction. action() builds and sends the login request, and
 * LoginRequestListener passes the result to the activity's onLogin. Error codes for an unknown
 * instance id, a required password change and push confirmation are handled in
 * showCustomErrorDialog; any other code goes to the base dialog.
 */
package ru.taltavia.faktura.jur.ui.fragment;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import ru.taltavia.faktura.jur.R;
import ru.taltavia.faktura.jur.api.network.handler.ErrorHandler;
import ru.taltavia.faktura.jur.api.network.listener.OverContentRequestListener;
import ru.taltavia.faktura.jur.api.network.request.LoginRequest;
import ru.taltavia.faktura.jur.datamanager.BanksHelper;
import ru.taltavia.faktura.jur.datamanager.Session;
import ru.taltavia.faktura.jur.model.LoginInfo;
import ru.taltavia.faktura.jur.ui.FullScreen;
import ru.taltavia.faktura.jur.ui.activity.BaseActivity;
import ru.taltavia.faktura.jur.ui.dialog.SimpleDialogFragment;
import ru.taltavia.faktura.jur.ui.view.PrefixEditText;
import ru.taltavia.faktura.jur.utils.FakturaApp;
import ru.taltavia.faktura.jur.utils.PermissionUtils;
import ru.taltavia.faktura.jur.utils.UiUtils;
import ru.taltavia.faktura.network.exception.CustomRequestException;
import ru.taltavia.faktura.network.listener.RequestListener;
import ru.taltavia.faktura.network.request.Request;

public class LoginFragment extends EntryFragment
        implements View.OnClickListener, TextView.OnEditorActionListener, FullScreen {

    /**
     * Preference key holding the last login that passed validation; getSavedLogin, removeLogin and
     * signIn all use it.
     */
    public static final String LOGIN_KEY = "fragment_login";
    /**
     * Request code set as the forgot-password dialog's target; onPositiveButtonClicked matches it
     * to open the contacts screen.
     */
    protected static final int CONTACT_BTN = 1234;
    /**
     * Argument key that needReset reads.
     */
    public static final String RESET_SESSION = "reset_session_on_login_fragment";

    protected EditText password;
    protected PrefixEditText login;

    /**
     * isClean is stored under RESET_SESSION, so needReset returns exactly this value for fragments
     * built here.
     */
    public static Fragment newInstance(boolean isClean) {
        Fragment fragment = new LoginFragment();
        Bundle args = new Bundle();
        args.putBoolean(RESET_SESSION, isClean);
        fragment.setArguments(args);
        return fragment;
    }

    public static void removeLogin() {
        FakturaApp.getPrefs().edit().remove(LOGIN_KEY).apply();
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_login, container, false);
        login = (PrefixEditText) view.findViewById(R.id.login);
        password = (EditText) view.findViewById(R.id.password);
        // Routes the password keyboard action to onEditorAction, so the send key signs in just
        // like the button.
        password.setOnEditorActionListener(this);

        //Если первый запуск
        if (savedInstanceState == null) {
            // Runs only on a fresh creation, so text the system restored into the fields is not
            // overwritten; with a saved login, focus moves straight to the password.
            String savedLogin = getSavedLogin();
            if (!TextUtils.isEmpty(savedLogin)) {
                login.setText(savedLogin);
                password.requestFocus();
            }
        }
        view.findViewById(R.id.sign_in).setOnClickListener(this);
        view.findViewById(R.id.forgot_password_link).setOnClickListener(this);
        return view;
    }

    @Nullable
    public static String getSavedLogin() {
        // Returns null when no login has been stored yet.
        return FakturaApp.getPrefs().getString(LOGIN_KEY, null);
    }

    @Override
    public boolean needReset() {
        Bundle args = getArguments();
        // Missing arguments count as a reset; only an explicit false from newInstance turns it
        // off.
        return args == null || args.getBoolean(RESET_SESSION);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.sign_in:
                signIn();
                break;
            case R.id.forgot_password_link: {
                SimpleDialogFragment
                        .createBuilder(getActivity())
                        .setTitle(R.string.forgot_password)
                        .setMessage(R.string.forgot_password_message)
                        .setPositiveButtonText(R.string.contacts)
                        .setTargetFragment(this, CONTACT_BTN)
                        .show();
                break;
            }
        }
    }

    private void signIn() {
        // Picks one alert: both empty gives the combined message, one empty gives that field's
        // hint, and 0 means both are filled and sign-in goes ahead.
        final boolean emptyLogin = login.getText().length() == 0;
        final boolean emptyPass = password.getText().length() == 0;
        final int alertTextId;
        if (emptyLogin && emptyPass)
            alertTextId = R.string.no_login_and_password;
        else if (emptyLogin)
            alertTextId = R.string.login_alert_hint;
        else if (emptyPass)
            alertTextId = R.string.password_alert_hint;
        else
            alertTextId = 0;

        if (alertTextId == 0) {
            String currentLogin = login.getText().toString();
            // equalsIgnoreCase(null) is false, so the first login (nothing saved) also deselects
            // the bank, while a login differing only in letter case keeps the selection.
            if (!currentLogin.equalsIgnoreCase(getSavedLogin())) {
                BanksHelper.deselect();
            }
            // Saved before any request is sent, so the login is remembered even if the server
            // later rejects it.
            prefs.edit().putString(LOGIN_KEY, currentLogin).apply();

            UiUtils.hideKeyboard(getActivity());
            PermissionUtils.safeCalledAction(this);
        } else {
            SimpleDialogFragment.createBuilder(getActivity())
                    .setMessage(alertTextId).show();
        }
    }


    @Override
    public void action() {
        // Sends getPrefixText() of the login field, while signIn stores and compares the field's
        // plain text.
        Request request = LoginRequest.login(login.getPrefixText(), password.getText().toString());
        request.addListener(new LoginRequestListener(this));
        sendRequest(request);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Permission results are passed on to PermissionUtils together with this fragment.
        PermissionUtils.onRequestPermissionsResult(this, requestCode, grantResults);
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        if (actionId == EditorInfo.IME_ACTION_SEND) {
            signIn();
        }
        // Returns false for every action, so the event is never consumed and the editor keeps its
        // default handling.
        return false;
    }

    @Override
    public boolean onPositiveButtonClicked(int requestCode) {
        switch (requestCode) {
            case CONTACT_BTN: {
                innerClick(new ContactsFragment());
                return true;
            }
        }
        return super.onPositiveButtonClicked(requestCode);
    }

    @Override
    public boolean showCustomErrorDialog(CustomRequestException ex, Request request, int errorDialogType) {
        switch (ex.getErrorCode()) {
            // Clears the stored instance id and resends through action(), which rereads the
            // current field values; returning true suppresses the base dialog.
            case ErrorHandler.INSTANCE_ID_HAS_NOT_FOUND:
                Session.clearInstanceId();
                //используем старые данные для пересоздания запросов
                action();
                return true;
            case ErrorHandler.NEED_CHANGE_PASSWORD:
                // Returns true even when the activity is gone, so no dialog appears for this code.
                if (getActivity() != null) {
                    ((BaseActivity) getActivity()).innerClick(ChangePasswordFragment.fromLogin(), null);
                }
                return true;
            case ErrorHandler.NEED_PUSH_CONFIRM:
            case ErrorHandler.NEED_PUSH_CONFIRM_AUTHORIZED: {
                // Clears the password and then breaks out, so the base dialog is still shown for
                // these codes.
                password.setText(null);
                break;
            }
        }
        return super.showCustomErrorDialog(ex, request, errorDialogType);
    }

    @Override
    protected RequestListener getVerifyListener() {
        // Verification results use the same listener as the login request, so both finish through
        // onLogin.
        return new LoginRequestListener(LoginFragment.this);
    }

    protected static class LoginRequestListener extends OverContentRequestListener<LoginFragment> {


        LoginRequestListener(LoginFragment loginFragment) {
            super(loginFragment);
        }

        @Override
        public void setBundle(Bundle bundle) {
            // Reads the LoginInfo and empties the password field; if the fragment is no longer
            // attached to an activity, onLogin is skipped.
            LoginInfo loginInfo = bundle.getParcelable("saved_bundle_data");
            fragment.password.setText("");
            BaseActivity activity = (BaseActivity) fragment.getActivity();
            if (activity != null) {
                activity.onLogin(loginInfo, PinCodeFragment.isNeedConfigurePin());
            }
        }
    }
}
