/*
 * When its request completes, hides the keyboard and shows a ConfirmedDialog targeted at the
 * owning fragment. The result data passed in is not read.
 */
package ru.taltavia.faktura.jur.api.network.listener;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;

import ru.taltavia.faktura.jur.ui.dialog.ConfirmedDialog;
import ru.taltavia.faktura.jur.ui.fragment.DataDroidFragment;
import ru.taltavia.faktura.jur.utils.UiUtils;

public class ConfirmationRequestListener extends OverContentRequestListener<DataDroidFragment> {
    public ConfirmationRequestListener(DataDroidFragment fragment) {
        super(fragment);
    }

    @Override
    public void setBundle(Bundle bundle) {
        FragmentActivity activity = fragment.getActivity();

        // A detached fragment has no activity, so no dialog can be shown and the result is
        // dropped.
        if (activity == null) return;

        UiUtils.hideKeyboard(activity);

        DialogFragment dialog = new ConfirmedDialog();
        // The user cannot dismiss the dialog with back or outside taps.
        dialog.setCancelable(false);
        dialog.setTargetFragment(fragment, 42);
        dialog.show(activity.getSupportFragmentManager(), "up");
    }


}
