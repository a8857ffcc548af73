/*
 * Indeterminate progress dialog showing the shared progress message in the fragment's theme, which
 * the user cannot dismiss.
 */
package ru.taltavia.faktura.jur.ui.dialog;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;

import ru.taltavia.faktura.jur.R;

public class ProgressDialogFragment extends DialogFragment {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // DialogFragment applies its own cancelable flag to the dialog, overriding the dialog's
        // setting, so this call is what blocks back-press and outside-touch dismissal.
        setCancelable(false);
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        ProgressDialog dialog = new ProgressDialog(getActivity(), getTheme());
        dialog.setMessage(getString(R.string.progress));
        dialog.setIndeterminate(true);
        dialog.setCancelable(false);
        return dialog;
    }
}
