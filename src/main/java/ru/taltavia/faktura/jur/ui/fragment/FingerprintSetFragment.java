/*
 * Offers to enable fingerprint login for a PIN passed in the arguments. While resumed and visible,
 * it listens through FingerprintUiHelper with an encrypt-mode crypto object, and on success has
 * FingerprintModule encrypt the PIN. Listening starts in onResume or when the fragment is
 * unhidden, and stops on pause or when hidden. Both success and skip end in loggedOrGoBack, which
 * goes back when opened from settings and otherwise finishes login and shows the first page.
 */
package ru.taltavia.faktura.jur.ui.fragment;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import javax.crypto.Cipher;

import ru.taltavia.faktura.jur.R;
import ru.taltavia.faktura.jur.datamanager.FingerprintModule;
import ru.taltavia.faktura.jur.datamanager.FingerprintUiHelper;
import ru.taltavia.faktura.jur.ui.activity.BaseActivity;
import ru.taltavia.faktura.jur.ui.view.FingerprintView;
import ru.taltavia.faktura.jur.utils.FakturaApp;

public class FingerprintSetFragment extends BaseFragment implements View.OnClickListener, FingerprintUiHelper.Callback {

    private static final String PIN_KEY = "pin_key";
    private static final String ABILITY_TO_SKIP = "ability_to_skip";
    private FingerprintUiHelper fingerprintUiHelper;
    private FingerprintModule fingerprintModule;
    /**
     * Defaults to true; skipping sets it false, and a fingerprint authentication sets it back to
     * true.
     */
    public static final String SHOW_SET_FINGERPRINT = "turn_on_fingerprint";

    /**
     * The setup is offered only when no PIN is saved yet and the user has not skipped it.
     */
    public static boolean isNeedConfigureFingerprint() {
        return !FingerprintModule.hasSavedPin() && FakturaApp.getPrefs().getBoolean(SHOW_SET_FINGERPRINT, true);
    }

    public static FingerprintSetFragment newInstance(@NonNull String pin, boolean fromSettings, boolean abilityToSkip) {
        FingerprintSetFragment f = new FingerprintSetFragment();
        Bundle args = new Bundle();
        args.putString(PIN_KEY, pin);
        args.putBoolean("from_settings", fromSettings);
        args.putBoolean(ABILITY_TO_SKIP, abilityToSkip);
        f.setArguments(args);
        return f;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View root = inflater.inflate(R.layout.fragment_fingerprint, container, false);

        fingerprintModule = new FingerprintModule();

        FingerprintView fingerprint = (FingerprintView) root.findViewById(R.id.fingerprint);
        TextView hint = (TextView) root.findViewById(R.id.fingerprint_hint);
        fingerprintUiHelper = new FingerprintUiHelper.FingerprintUiHelperBuilder(getContext()).build(fingerprint, hint, true, this);

        View skip = root.findViewById(R.id.fingerprint_cancel);

        // The skip button works only when the caller allows skipping; otherwise it is hidden.
        if (getArguments().getBoolean(ABILITY_TO_SKIP)) {
            skip.setOnClickListener(this);
        } else {
            skip.setVisibility(View.GONE);
        }
        return root;
    }

    @Override
    public void onResume() {
        super.onResume();
        // onResume also runs for a hidden fragment, so listening starts only when visible;
        // onHiddenChanged handles the fragment being shown later.
        if (!isHidden()) {
            fingerprintUiHelper.startListening(fingerprintModule.getCryptoObject(Cipher.ENCRYPT_MODE), getActivity());
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        fingerprintUiHelper.stopListening();
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (hidden) {
            fingerprintUiHelper.stopListening();
        } else {
            fingerprintUiHelper.startListening(fingerprintModule.getCryptoObject(Cipher.ENCRYPT_MODE), getActivity());
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.fingerprint_cancel) {
            BaseActivity activity = (BaseActivity) getActivity();
            // Stores the skip, so isNeedConfigureFingerprint returns false from now on.
            FakturaApp.getPrefs().edit().putBoolean(SHOW_SET_FINGERPRINT, false).apply();
            Toast.makeText(activity, R.string.fingerprint_skip_toast, Toast.LENGTH_LONG).show();
            loggedOrGoBack(activity);
        }
    }

    private void loggedOrGoBack(@Nullable BaseActivity activity) {
        // The activity is null once the fragment is detached, and then nothing happens.
        if (activity == null) {
            return;
        }
        if (getArguments().getBoolean("from_settings")) {
            activity.onBackPressed();
        } else {
            activity.loggedAndShowFirstPage();
        }
    }

    @Override
    public void setTitle() {
        setTitle(R.string.fingerprint_enable);
    }

    @Override
    public void onAuthenticated() {
        String pin = getArguments().getString(PIN_KEY);
        // Success needs a non-empty PIN and encryptPin returning true. The toast reflects the
        // outcome, but navigation and the preference update happen either way.
        boolean success = !TextUtils.isEmpty(pin) && fingerprintModule.encryptPin(pin);
        FakturaApp.getPrefs().edit().putBoolean(SHOW_SET_FINGERPRINT, true).apply();
        BaseActivity activity = (BaseActivity) getActivity();
        if (activity != null) {
            Toast.makeText(activity, success ? R.string.fingerprint_success : R.string.fingerprint_not_success, Toast.LENGTH_LONG).show();
            loggedOrGoBack(activity);
        }
    }
}
