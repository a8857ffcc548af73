/*
 * Tells the user that an e-mail address was saved or rejected and which organisations are
 * affected, then notifies a Host target when closed. All content comes from arguments:
 * IS_REJECT_KEY picks the branch, and the organisation list, the multiple flag, the e-mail and the
 * bank are read by string keys.
 */
package ru.taltavia.faktura.jur.ui.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.text.Html;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.text.MessageFormat;

import ru.taltavia.faktura.jur.R;
import ru.taltavia.faktura.jur.model.Bank;
import ru.taltavia.faktura.jur.utils.StringUtils;

public class EmailSavedDialog extends DialogFragment {

    public static final String IS_REJECT_KEY = "is_reject";

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        //noinspection InflateParams
        View view = View.inflate(getActivity(), R.layout.dialog_email_saved, null);

        ImageView iconView = (ImageView) view.findViewById(R.id.icon);
        TextView titleView = (TextView) view.findViewById(R.id.title);
        TextView customView = (TextView) view.findViewById(R.id.custom_message);

        boolean reject = getArguments().getBoolean(IS_REJECT_KEY);
        if (reject) {

            iconView.setImageResource(R.drawable.ic_email_decline);
            titleView.setText(getString(R.string.email_rejected_title));
            // A null array counts as zero organisations.
            String[] adminOrgs = getArguments().getStringArray("ADMIN_ORGS_KEY");
            int count = 0;
            if (adminOrgs != null) {
                count = adminOrgs.length;
            }
            // The text is built in two formatting passes. MessageFormat fills the count into the
            // resource pattern, and the result then serves as a String.format pattern that
            // receives the comma-joined names.
            String text = String.format(MessageFormat.format(getText(R.string.email_rejected_orgs).toString(), count), StringUtils.joinWith(", ", adminOrgs));
            customView.setText(getString(R.string.email_rejected_text, text));
        } else {
            customView.setText(getMessage());
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setPositiveButton(R.string.positive, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The target fragment is cast to Host without a check; with no target the dialog
                // simply closes.
                Host target = (Host) getTargetFragment();
                if (target != null) {
                    target.onDialogClosed();
                }
                dismiss();
            }
        });
        builder.setView(view);
        return builder.create();
    }

    public CharSequence getMessage() {

        String orgs = "";
        String[] adminOrgs = getArguments().getStringArray("ADMIN_ORGS_KEY");
        boolean isMultiple = getArguments().getBoolean("IS_MULTIPLE_KEY");
        // Organisation text is added only for a non-empty array; otherwise orgs stays empty.
        if (adminOrgs != null && adminOrgs.length > 0) {
            // The count given to the pattern is the real number only in the multiple case and 0
            // otherwise, so three names give 3 or 0.
            int adminCount = isMultiple ? adminOrgs.length : 0;
            String orgsTitle;
            String content;
            orgsTitle = getResources().getText(R.string.email_added_orgs).toString();
            content = StringUtils.joinWith(", ", adminOrgs);
            orgs = getString(R.string.email_added_text, String.format(MessageFormat.format(orgsTitle, adminCount), content));
        }

        String email = getArguments().getString("EMAIL_KEY");
        // In the multiple case the email_all_orgs text plus a space is passed as an argument;
        // otherwise an empty string is passed.
        String all = isMultiple ? getString(R.string.email_all_orgs) + " " : "";
        Bank bank = getArguments().getParcelable("BANK_KEY");
        String bankName = "";
        if (bank != null) {
            bankName = bank.getName();
        }

        // The assembled resource string is parsed as HTML, so markup in it or in the inserted
        // values is rendered.
        return Html.fromHtml(getString(R.string.email_confirmed_text, bankName, all, email, orgs));
    }

    public interface Host {
        void onDialogClosed();
    }
}
