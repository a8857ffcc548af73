/*
 * Shows the outcome of an action on a document with an icon, a title and a message; on confirm it
 * dismisses itself and presses back a number of times. The target fragment, if present, implements
 * Host. Host supplies the action, an optional clickable phrase inside the message with its click
 * handler, and the number of back steps.
 */
package ru.taltavia.faktura.jur.ui.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.text.Spannable;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import ru.taltavia.faktura.jur.R;
import ru.taltavia.faktura.jur.model.Action;
import ru.taltavia.faktura.jur.ui.OtpClickableSpan;
import ru.taltavia.faktura.jur.utils.UiUtils;

public class ConfirmedDialog extends DialogFragment {
    protected Host target;

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Action action;

        // The target fragment is cast without a check, so any non-null target must implement Host.
        target = (Host) getTargetFragment();

        if (target != null) {
            action = target.getConfirmedAction();
        } else {
            // Without a host, Action.NONE supplies the title, and the message falls back to
            // doc_complete with no clickable phrase.
            action = Action.NONE;
        }

        String clickableSpanText = null;
        String message;

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        View contentView = View.inflate(getActivity(), R.layout.dialog_confirmed, null);

        String titleText = getString(action.getTitle());

        if (!TextUtils.isEmpty(titleText)) {
            ((TextView) contentView.findViewById(R.id.title)).setText(titleText);
        }

        // Only DELETE and REVOKE change the icon; other actions keep the layout's default.
        if (action == Action.DELETE) {
            UiUtils.setVectorDrawable((ImageView) contentView.findViewById(R.id.icon), R.drawable.ic_payment_deleted);
        }

        if (action == Action.REVOKE) {
            UiUtils.setVectorDrawable((ImageView) contentView.findViewById(R.id.icon), R.drawable.ic_payment_revoke);
        }

        if (target == null) {
            message = getString(R.string.doc_complete);
        } else {
            message = getString(action.getMessage());
            clickableSpanText = target.getClickableSpanText();
        }

        TextView messageView = (TextView) contentView.findViewById(R.id.message);

        if (TextUtils.isEmpty(clickableSpanText)) {
            messageView.setText(message);
        } else {
            messageView.setText(message, TextView.BufferType.SPANNABLE);
            Spannable span = (Spannable) messageView.getText();
            // The clickable range is found by searching the message for the host's phrase, and it
            // spans exactly the phrase's length.
            final int start = message.indexOf(clickableSpanText);
            messageView.setMovementMethod(LinkMovementMethod.getInstance());
            OtpClickableSpan otpClickableSpan = new OtpClickableSpan() {
                @Override
                public void onClick(View widget) {
                    if (target != null) {
                        target.onSpanClick();
                    }
                }
            };
            span.setSpan(otpClickableSpan, start, start + clickableSpanText.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            messageView.setHighlightColor(Color.TRANSPARENT);
        }

        builder.setPositiveButton(R.string.positive, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dismiss();
                int backCount;
                if (target == null) {
                    // Without a host, one back press is made. A host returning 2 causes two
                    // presses, and 0 or less causes none.
                    backCount = 1;
                } else {
                    backCount = target.getBackStepCountAfterConfirm();
                }
                // Taken once: the first back press detaches this dialog from the activity.
                android.app.Activity activity = getActivity();
                // A null activity skips every press.
                while (backCount-- > 0 && activity != null) {
                    activity.onBackPressed();
                }
            }
        });
        builder.setView(contentView);
        return builder.create();
    }

    /**
     * getConfirmedAction and getClickableSpanText are read while the dialog is built.
     * getBackStepCountAfterConfirm is read only when the positive button is pressed.
     */
    public interface Host {
        Action getConfirmedAction();

        String getClickableSpanText();

        void onSpanClick();

        int getBackStepCountAfterConfirm();
    }
}
