/*
 * Asks whether to delete one recent search entry and, on confirmation, passes the entry string to
 * an OnDeleteListener. newInstance stores the entry in the arguments, and onCreateDialog reads it
 * for both the title and the callback.
 */
package ru.taltavia.faktura.jur.ui.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;

import ru.taltavia.faktura.jur.R;

public class DeleteRecentDialog extends DialogFragment {

    public static DeleteRecentDialog newInstance(String recent) {
        DeleteRecentDialog dialog = new DeleteRecentDialog();
        Bundle args = new Bundle();
        args.putString("recent", recent);
        dialog.setArguments(args);
        return dialog;
    }

    /**
     * The target fragment takes precedence when present, and if it does not implement the
     * interface the result is null. The activity is consulted only when there is no target.
     */
    private OnDeleteListener getListener() {
        Fragment targetFragment = getTargetFragment();
        if (targetFragment != null) {
            if (targetFragment instanceof OnDeleteListener) {
                return (OnDeleteListener) targetFragment;
            }
        } else if (getActivity() instanceof OnDeleteListener) {
            return (OnDeleteListener) getActivity();
        }
        return null;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final String recent = getArguments().getString("recent");
        return new AlertDialog.Builder(getActivity())
                .setTitle(recent)
                .setMessage(R.string.recent_search_delete)
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        OnDeleteListener listener = getListener();
                        // With no listener, confirming only closes the dialog.
                        if (listener != null) {
                            listener.onDelete(recent);
                        }
                    }
                })
                .setNegativeButton(android.R.string.no, null)
                .create();
    }

    /**
     * Receives the same string that was passed to newInstance.
     */
    public interface OnDeleteListener {
        void onDelete(String recent);
    }
}
