/*
 * A DialogFragment that hosts a RangePicker and takes all picker options from its arguments
 * Bundle. newInstance stores the options and registers the callback either as a target fragment or
 * as a plain field; the field is not restored when the fragment is recreated, while a target
 * fragment is. onCreateView resolves the callback again from the target fragment and builds the
 * picker. When the user confirms, the listener formats a display name for the period, passes it
 * with the start and end milliseconds to the callback, and then dismisses the dialog.
 */
package ru.taltavia.faktura.rangepicker;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.Calendar;

import ru.taltavia.faktura.rangepicker.datepicker.SelectedDate;
import ru.taltavia.faktura.rangepicker.helpers.RangeListenerAdapter;
import ru.taltavia.faktura.rangepicker.utilities.PickerUtils;

/**
 * Dialog for picking a date range.
 */
public class RangePickerDialog extends DialogFragment {
    /**
     * Null until set by newInstance for non-fragment callbacks or by onCreateView from the target
     * fragment.
     */
    private OnDateSetListener callback;
    private static final String KEY_HIDE_DAY = "KEY_HIDE_DAY";
    private static final String KEY_HIDE_SECOND_HALF = "KEY_HIDE_SECOND_HALF";
    private static final String KEY_CLEAR_BUTTON = "KEY_CLEAR_BUTTON";
    private static final String KEY_START_MS = "KEY_START_MS";
    private static final String KEY_END_MS = "KEY_END_MS";

    private final RangeListenerAdapter listener = new RangeListenerAdapter() {

        @Override
        public void onCancelled() {
            dismiss();
        }

        @Override
        public void onDateSet(RangePicker view, SelectedDate date) {
            if (callback != null) {
                Calendar startDate = date.getStartDate();
                Calendar endDate = date.getEndDate();
                Bundle arguments = getArguments();
                // When this flag is set, only the start date is used in the name, although both
                // timestamps are still delivered.
                boolean secondHalfNotIncluded = arguments.getBoolean(KEY_HIDE_SECOND_HALF);
                // An empty selection is reported with a null name. If there is no callback,
                // nothing is reported and the dialog stays open.
                if (date.isEmpty()) {
                    callback.onDateSet(null, startDate.getTimeInMillis(), endDate.getTimeInMillis());
                    RangePickerDialog.this.dismiss();
                } else {
                    String name = getNameForPeriod(getContext(), arguments.getBoolean(KEY_HIDE_DAY),
                            startDate, secondHalfNotIncluded ? null : endDate);
                    callback.onDateSet(name, startDate.getTimeInMillis(), endDate.getTimeInMillis());
                    RangePickerDialog.this.dismiss();
                }
            }
        }
    };

    public RangePickerDialog() {
    }

    public static RangePickerDialog newInstance(OnDateSetListener callback,
                                                boolean hideDay, boolean secondHalfNotIncluded,
                                                boolean showClearButton, long startMs, long endMs) {
        RangePickerDialog ret = new RangePickerDialog();
        // A fragment callback is stored as the target fragment instead of the field, and
        // onCreateView casts it back to the callback.
        if (callback instanceof Fragment) {
            ret.setTargetFragment((Fragment) callback, 42);
        } else {
            ret.callback = callback;
        }
        Bundle args = new Bundle(4);
        args.putBoolean(KEY_HIDE_DAY, hideDay);
        args.putBoolean(KEY_HIDE_SECOND_HALF, secondHalfNotIncluded);
        args.putBoolean(KEY_CLEAR_BUTTON, showClearButton);
        args.putLong(KEY_START_MS, startMs);
        args.putLong(KEY_END_MS, endMs);
        ret.setArguments(args);
        ret.setStyle(STYLE_NO_TITLE, 0);
        // Back press and outside taps are disabled, so closing goes through the picker's own
        // Cancel and OK handling.
        ret.setCancelable(false); //dialog has his own
        return ret;
    }

    /**
     * The pattern follows hideDay: month and year when it is true, otherwise day, month and year.
     * A non-null end is formatted the same way and joined with a spaced horizontal bar, for
     * example "A ― B"; a null end yields only the start text.
     */
    public static String getNameForPeriod(Context context, boolean hideDay, Calendar startDate, @Nullable Calendar endDate) {
        String chosenDate;
        if (hideDay) {
            chosenDate = PickerUtils.formatMonthAndYear(context, startDate);
        } else {
            chosenDate = PickerUtils.formatDayMonthAndYear(context, startDate);
        }
        if (endDate != null) {
            //separator between dates '―'
            return chosenDate + " \u2015 " + (hideDay ? PickerUtils.formatMonthAndYear(context, endDate) : PickerUtils.formatDayMonthAndYear(context, endDate));
        } else {
            return chosenDate;
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The target fragment is checked again on every view creation, so a recreated dialog
        // recovers its fragment callback.
        Fragment targetFragment = getTargetFragment();
        if (targetFragment instanceof OnDateSetListener) {
            callback = (OnDateSetListener) targetFragment;
        }
        RangePicker view = new RangePicker(getContext());
        Bundle arguments = getArguments();
        // The picker is rebuilt from the stored arguments, which is why every option is kept in
        // the Bundle.
        view.initializePicker(listener,
                arguments.getBoolean(KEY_HIDE_DAY), arguments.getBoolean(KEY_HIDE_SECOND_HALF),
                arguments.getBoolean(KEY_CLEAR_BUTTON),
                arguments.getLong(KEY_START_MS), arguments.getLong(KEY_END_MS));
        return view;
    }

    @SuppressWarnings("UnusedDeclaration")
    public interface OnDateSetListener {

        /**
         * @param startMs beginning of time-interval
         * @param endMs end of time-interval
         * @param name description of time-interval
         */
        void onDateSet(String name, long startMs, long endMs);
    }
}
