/*
 * Settings screen with three tappable rows: PIN code, fingerprint and about. The fingerprint row
 * is hidden when FingerprintModule reports fingerprints unavailable. Otherwise its label follows
 * whether a PIN is saved for fingerprint use, and tapping it either asks to remove that PIN or
 * opens PIN verification. onHiddenChanged, also called once from onCreateView, enables the PIN and
 * fingerprint rows from a stored preference each time the screen is shown.
 */
package ru.taltavia.faktura.jur.ui.fragment;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import ru.taltavia.faktura.jur.R;
import ru.taltavia.faktura.jur.datamanager.FingerprintModule;
import ru.taltavia.faktura.jur.ui.dialog.ISimpleDialogListener;
import ru.taltavia.faktura.jur.ui.dialog.SimpleDialogFragment;
import ru.taltavia.faktura.jur.utils.FakturaApp;
import ru.taltavia.faktura.jur.utils.UiUtils;

public class SettingsFragment extends BaseFragment
        implements View.OnClickListener, ISimpleDialogListener {

    /**
     * Request code that the removal dialog reports back with; onPositiveButtonClicked acts only on
     * this code.
     */
    protected static final int REMOVE_FINGERPRINT = 1234;

    private TextView fingerprintBlock;
    private TextView pinBlock;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_settings, container, false);

        pinBlock = (TextView) root.findViewById(R.id.pin_block);
        pinBlock.setOnClickListener(this);

        fingerprintBlock = (TextView) root.findViewById(R.id.fingerprint_block);
        fingerprintBlock.setOnClickListener(this);

        // о приложении
        View about = root.findViewById(R.id.about_block);
        about.setOnClickListener(this);

        if (new FingerprintModule().available(getContext())) {
            // настройка включения/ выключения отпечатка
            checkFingerprintName();

        } else {
            // эта настройка в этом случае не нужна
            fingerprintBlock.setVisibility(View.GONE);
        }

        // Runs the shown-again logic once, so the first display gets the same enabled states as
        // later ones.
        onHiddenChanged(false);

        return root;
    }

    @Override
    public void onClick(View v) {
        // Without an attached activity no row reacts, because the dialog builder needs the
        // activity.
        if (getActivity() == null)
            return;

        switch (v.getId()) {
            case R.id.pin_block:
                innerClick(PinCodeFragment.fromSettings());
                break;
            case R.id.fingerprint_block:
                if (FingerprintModule.hasSavedPin()) {

                    // убираем возможность использования
                    SimpleDialogFragment
                            .createBuilder(getActivity())
                            .setTitle(R.string.fingerprint_remove)
                            .setMessage(R.string.fingerprint_skip_toast)
                            .setTargetFragment(this, REMOVE_FINGERPRINT)
                            .setPositiveButtonText(R.string.disable)
                            .show();
                } else {

                    // проверяем пин код
                    innerClick(PinCodeFragment.verify());
                }
                break;
            case R.id.about_block:
                innerClick(new AboutAppFragment());
                break;
        }
    }

    @Override
    public boolean onPositiveButtonClicked(int requestCode) {
        switch (requestCode) {
            case REMOVE_FINGERPRINT:
                // After the PIN is cleared, the label is refreshed and switches to the enable
                // text.
                FingerprintModule.clearSavedPin();
                checkFingerprintName();
                return true;

            default:
                return false;
        }
    }

    @Override
    public boolean onCancelButtonClicked(int requestCode) {
        // Cancelling the removal dialog keeps the saved PIN.
        return false;
    }

    @Override
    public void setTitle() {
        setTitle(R.string.settings);
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        if (hidden)
            return;

        // показываем и проверяем доступность опций
        boolean enableFingerprint = FakturaApp.getPrefs().getBoolean("has_user_pin_code?", false);

        controlEnabled(pinBlock, !enableFingerprint);
        controlEnabled(fingerprintBlock, enableFingerprint);

        // Re-reads the saved PIN state each time the screen becomes visible.
        checkFingerprintName();
    }

    private void checkFingerprintName() {
        fingerprintBlock.setText(FingerprintModule.hasSavedPin()
                ? R.string.fingerprint_disable
                : R.string.fingerprint_enable);
    }

    private void controlEnabled(TextView v, boolean enable) {
        v.setEnabled(enable);
        // The text color changes along with the enabled flag: primary when enabled, gray
        // otherwise.
        v.setTextColor(enable ? UiUtils.PRIMARY_TEXT : UiUtils.GRAY_TEXT);
    }
}
