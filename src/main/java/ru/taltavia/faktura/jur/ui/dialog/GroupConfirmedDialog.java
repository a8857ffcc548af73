/*
 * Shows a one-button result dialog whose message, title string resource and success flag arrive
 * through the fragment arguments that newInstance fills. The success flag picks both the icon and
 * the button label. On success the button closes the dialog and then runs the host activity's back
 * action; otherwise it only closes the dialog.
 */
package ru.taltavia.faktura.jur.ui.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.StringRes;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import ru.taltavia.faktura.jur.R;
import ru.taltavia.faktura.jur.utils.UiUtils;

public class GroupConfirmedDialog extends DialogFragment {
    private static final String IS_SUCCESS_KEY = "IS_SUCCESS_KEY";
    private static final String MESSAGE_KEY = "MESSAGE_KEY";
    private static final String TITLE_KEY = "TITLE_KEY";

    public static GroupConfirmedDialog newInstance(boolean isSuccess, String message, @StringRes int titleResId) {
        GroupConfirmedDialog fragment = new GroupConfirmedDialog();
        Bundle bundle = new Bundle();
        bundle.putBoolean(IS_SUCCESS_KEY, isSuccess);
        bundle.putString(MESSAGE_KEY, message);
        bundle.putInt(TITLE_KEY, titleResId);
        fragment.setArguments(bundle);
        return fragment;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        View view = View.inflate(getActivity(), R.layout.dialog_confirmed, null);
        Bundle arguments = getArguments();
        String message = null;
        if (arguments != null) {
            message = arguments.getString(MESSAGE_KEY);
        }
        ((TextView) view.findViewById(R.id.message)).setText(message);
        // Missing arguments count as failure, so the partial icon and the learn-more button are
        // shown.
        boolean isSuccess = arguments != null && arguments.getBoolean(IS_SUCCESS_KEY);
        UiUtils.setVectorDrawable((ImageView) view.findViewById(R.id.icon),
                                    isSuccess ? R.drawable.ic_payment_sent : R.drawable.ic_payment_sent_part);
        // With no arguments the sign-all error title is used; with arguments, whatever resource id
        // newInstance stored is passed to setText.
        int title = arguments != null ? arguments.getInt(TITLE_KEY) : R.string.group_sign_all_error_title;
        ((TextView) view.findViewById(R.id.title)).setText(title);
        builder.setPositiveButton(isSuccess ? R.string.positive : R.string.group_sign_learn_more, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dismiss();
                // The fragment may have lost its activity by click time, so it is checked before
                // going back.
                if (isSuccess && getActivity() != null) {
                    getActivity().onBackPressed();
                }
            }
        });
        builder.setView(view);
        return builder.create();
    }
}
