/*
 * Asks for a free-text reason and, on confirm, passes it to the target fragment if it implements
 * OnRevokeListener. The negative button only closes the dialog.
 */
package ru.taltavia.faktura.jur.ui.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.EditText;

import ru.taltavia.faktura.jur.R;

public class RevokeDialog extends DialogFragment {

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        View view = View.inflate(getContext(), R.layout.dialog_revoke, null);
        // Final so the click listener can read the field's text when the button is pressed.
        final EditText reasonText = (EditText) view.findViewById(R.id.reason);
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.revoke_title);
        builder.setPositiveButton(R.string.action_revoke, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Fragment target = getTargetFragment();
                // With no target, or one not implementing the listener, the text is dropped; an
                // empty field yields an empty string.
                if (target instanceof OnRevokeListener) {
                    ((OnRevokeListener) target).onRevoke(reasonText.getText().toString());
                }
            }
        });
        builder.setNegativeButton(R.string.negative, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.setView(view);
        return builder.create();
    }

    public interface OnRevokeListener {
        void onRevoke(String comment);
    }
}
