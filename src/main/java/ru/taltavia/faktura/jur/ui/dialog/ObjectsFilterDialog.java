/*
 * Multi-choice dialog that edits one boolean flag per object type for the current client, kept in
 * shared preferences under a key built from the type and client id. newInstance stores the type
 * list in the arguments. onCreateDialog reads the saved flags, snapshots them, and each checkbox
 * click writes its flag to preferences at once. On detach, if any flag differs from the snapshot,
 * an attached target fragment implementing FilteredData is told to reload. The static
 * getValueOfCheckbox reads the same flags for other code.
 */
package ru.taltavia.faktura.jur.ui.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;

import java.util.Arrays;

import ru.taltavia.faktura.jur.R;
import ru.taltavia.faktura.jur.datamanager.BanksHelper;
import ru.taltavia.faktura.jur.utils.FakturaApp;

public class ObjectsFilterDialog extends DialogFragment {
    /**
     * Assigned on every getValueOfCheckbox call; onCreateDialog makes that call for each type
     * before any click listener can run, so the listener finds it set.
     */
    private static SharedPreferences settings;
    private static final String CLOSE_OBJECTS_VISIBLE_KEY = "close_objects_visible_key";

    /**
     * These codes form part of the preference keys, so changing a value leaves previously stored
     * flags unread.
     */
    public static final int ACCOUNTS = 0;
    public static final int DEPOSITS = 1;
    public static final int LOANS = 2;

    /**
     * currentValues is the array the AlertDialog toggles in place; initialValues keeps the state
     * at creation for the comparison on detach.
     */
    private boolean[] currentValues;
    private boolean[] initialValues;
    private int[] types;

    public static ObjectsFilterDialog newInstance(@NonNull int[] types) {
        ObjectsFilterDialog dialog = new ObjectsFilterDialog();
        Bundle args = new Bundle();
        args.putIntArray(CLOSE_OBJECTS_VISIBLE_KEY, types);
        dialog.setArguments(args);
        return dialog;
    }

    public static ObjectsFilterDialog newInstance(int type) {
        return newInstance(new int[]{type});
    }

    private int[] getTypes() {
        // With no arguments the dialog offers the accounts type only.
        return getArguments() == null ? new int[]{ACCOUNTS} : getArguments().getIntArray(CLOSE_OBJECTS_VISIBLE_KEY);
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        types = getTypes();
        initialValues = new boolean[types.length];
        String[] dialogChoices = new String[types.length];
        int i = 0;
        for (int type : types) {
            initialValues[i] = getValueOfCheckbox(type);
            dialogChoices[i] = getString(getMessage(type));
            i++;
        }
        // A copy is required because the dialog mutates currentValues; sharing one array would
        // make the detach comparison always equal.
        currentValues = Arrays.copyOf(initialValues, initialValues.length);
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.action_filter);
        builder.setMultiChoiceItems(dialogChoices, currentValues, new DialogInterface.OnMultiChoiceClickListener() {
            public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                SharedPreferences.Editor editor = settings.edit();
                // Saved immediately, so choices persist even if the dialog is dismissed another
                // way; for type 1 and a client id of 42 the key is close_objects_visible_key_1_42.
                editor.putBoolean(CLOSE_OBJECTS_VISIBLE_KEY + "_" + types[which] + "_" + BanksHelper.getCurrentClientId(), isChecked);
                editor.apply();
            }
        });
        // Sole button, placed in the negative slot with the positive label; it only closes, since
        // every click was already saved.
        builder.setNegativeButton(R.string.positive, null);
        return builder.create();
    }

    @Override
    public void onDetach() {
        Fragment target = getTargetFragment();
        // Reload runs only when a flag really changed and the target is still attached to an
        // activity.
        if (target != null && target.getActivity() != null && !Arrays.equals(initialValues, currentValues) &&
                target instanceof FilteredData) {
            ((FilteredData) target).updateByFilter();
        }
        super.onDetach();
    }

    public interface FilteredData {
        void updateByFilter();
    }

    public static boolean isAllAccountsVisible() {
        return getValueOfCheckbox(ACCOUNTS);
    }

    /**
     * Also refreshes the static settings reference; a flag never written reads as false.
     */
    public static boolean getValueOfCheckbox(int type) {
        settings = FakturaApp.getPrefs();
        return settings.getBoolean(CLOSE_OBJECTS_VISIBLE_KEY + "_" + type + "_" + BanksHelper.getCurrentClientId(), false);
    }

    private int getMessage(int type) {
        // Any unknown type falls back to the accounts label.
        switch (type) {
            case DEPOSITS:
                return R.string.deposits_visibility;
            case LOANS:
                return R.string.loans_visibility;
            case ACCOUNTS:
            default:
                return R.string.accounts_visibility;
        }
    }

}
