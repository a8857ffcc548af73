/*
 * Shows a list of accounts in a dialog and reports the one the user taps to a control found in the
 * target fragment's view. newInstance packs the account list and a required flag into the
 * arguments, and onCreateDialog reads them to fill a RecyclerView whose adapter calls
 * onProductClick. When the choice is not required, tapping the title clears the selection through
 * onClick. Both paths look up the control afresh and then dismiss the dialog.
 */
package ru.taltavia.faktura.jur.ui.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import ru.taltavia.faktura.jur.R;
import ru.taltavia.faktura.jur.model.Account;
import ru.taltavia.faktura.jur.model.AccountList;
import ru.taltavia.faktura.jur.model.forms.AccountsControl;
import ru.taltavia.faktura.jur.ui.adapter.AccountsSpinnerAdapter;

public class AccountsDialog extends DialogFragment implements AccountsSpinnerAdapter.ClickListener, View.OnClickListener {
    private static final String ACCOUNTS_ITEMS_KEY = "accounts_item_key";
    private static final String IS_REQUIRED = "is_required";

    /**
     * Both values go into the fragment bundle, so the list and the flag are still there when the
     * system recreates the dialog.
     */
    public static AccountsDialog newInstance(AccountList accountList, boolean isRequired) {
        AccountsDialog dialog = new AccountsDialog();
        Bundle args = new Bundle();
        args.putParcelable(ACCOUNTS_ITEMS_KEY, accountList);
        args.putBoolean(IS_REQUIRED, isRequired);
        dialog.setArguments(args);
        return dialog;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Context context = getContext();
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        //noinspection InflateParams
        View view = View.inflate(context, R.layout.dialog_choose_account, null);
        Bundle arguments = getArguments();
        // A missing flag counts as required, so the title only gets a click listener when false
        // was passed explicitly.
        boolean isRequired = arguments.getBoolean(IS_REQUIRED, true);
        if (!isRequired) {
            View title = view.findViewById(R.id.title);
            title.setOnClickListener(this);
        }
        RecyclerView spinner = (RecyclerView) view.findViewById(R.id.list);
        spinner.setLayoutManager(new LinearLayoutManager(getContext()));
        spinner.setAdapter(
                new AccountsSpinnerAdapter(
                        this,
                        (AccountList) arguments.getParcelable(ACCOUNTS_ITEMS_KEY)));
        builder.setView(view);
        Dialog dialog = builder.create();
        Window window = dialog.getWindow();
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        return dialog;
    }

    @Nullable
    private AccountsControl getAccountsControl() {
        // The target request code is used as a view id inside the target fragment's view. The
        // result is null if there is no target, the target has no view yet, or the view found is
        // not an AccountsControl.
        Fragment targetFragment = getTargetFragment();
        if (targetFragment != null) {
            View view = targetFragment.getView();
            if (view != null) {
                int targetRequestCode = getTargetRequestCode();
                View accountAsView = view.findViewById(targetRequestCode);
                if (accountAsView instanceof AccountsControl) {
                    return (AccountsControl) accountAsView;
                }
            }
        }
        return null;
    }

    @Override
    public void onProductClick(@NonNull Account account) {
        AccountsControl accountsControl = getAccountsControl();
        if (accountsControl != null) {
            accountsControl.setChosenProduct(account);
        }
        // The dialog closes even when no control was found, in which case the choice is dropped.
        dismiss();
    }

    @Override
    public void onClick(View v) {
        AccountsControl accountsControl = getAccountsControl();
        if (accountsControl != null) {
            // Passing null leaves the control with no account chosen.
            accountsControl.setChosenProduct(null);
        }
        dismiss();
    }
}
