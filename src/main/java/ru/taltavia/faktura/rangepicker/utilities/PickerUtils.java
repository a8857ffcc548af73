package ru.taltavia.faktura.rangepicker.utilities;

import android.animation.Keyframe;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.TextUtils;
import android.view.HapticFeedbackConstants;
import android.view.View;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Static helpers of the date-range picker.
 */
public final class PickerUtils {

    /**
     * Format of the spMinDate and spMaxDate attributes, as in the platform date picker.
     */
    private static final String ATTR_DATE_FORMAT = "MM/dd/yyyy";

    private PickerUtils() {
    }

    public static boolean isApi16OrHigher() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN;
    }

    /**
     * "Январь 2024" in a Russian locale.
     */
    public static String formatMonthAndYear(Context context, Calendar calendar) {
        return upperCaseFirstLetter(format(context, "LLLL yyyy", calendar));
    }

    /**
     * "5 января 2024" in a Russian locale.
     */
    public static String formatDayMonthAndYear(Context context, Calendar calendar) {
        return format(context, "d MMMM yyyy", calendar);
    }

    private static String format(Context context, String pattern, Calendar calendar) {
        SimpleDateFormat format = new SimpleDateFormat(pattern, getLocale(context));
        // The calendar's own zone, so the text names the day the calendar holds.
        format.setTimeZone(calendar.getTimeZone());
        return format.format(calendar.getTime());
    }

    public static boolean isLandscapeMode(Context context) {
        return context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
    }

    public static void setViewBackground(View view, Drawable drawable) {
        view.setBackground(drawable);
    }

    /**
     * Sets year, month and day of the calendar from a "MM/dd/yyyy" text; the time of day is kept.
     *
     * @return false if the text is empty or can't be parsed; the calendar is then unchanged
     */
    public static boolean parseDate(String date, Calendar outDate) {
        if (TextUtils.isEmpty(date)) {
            return false;
        }
        Date parsed;
        try {
            SimpleDateFormat format = new SimpleDateFormat(ATTR_DATE_FORMAT, Locale.US);
            format.setLenient(false);
            parsed = format.parse(date);
        } catch (ParseException e) {
            return false;
        }
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(parsed);
        outDate.set(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
        return true;
    }

    public static Locale getLocale(Context context) {
        Configuration configuration = context.getResources().getConfiguration();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return configuration.getLocales().get(0);
        }
        //noinspection deprecation
        return configuration.locale;
    }

    /**
     * Clamps value to [min, max]. -1 means "no date" and is returned unchanged.
     */
    public static long constrain(long value, long min, long max) {
        if (value == -1) {
            return -1;
        }
        return Math.max(min, Math.min(value, max));
    }

    /**
     * Scales the view down to decreaseRatio, up to increaseRatio and back to its size.
     */
    public static ObjectAnimator getPulseAnimator(View view, float decreaseRatio, float increaseRatio) {
        Keyframe start = Keyframe.ofFloat(0f, 1f);
        Keyframe down = Keyframe.ofFloat(0.3f, decreaseRatio);
        Keyframe up = Keyframe.ofFloat(0.7f, increaseRatio);
        Keyframe end = Keyframe.ofFloat(1f, 1f);
        PropertyValuesHolder scaleX = PropertyValuesHolder.ofKeyframe(View.SCALE_X, start, down, up, end);
        PropertyValuesHolder scaleY = PropertyValuesHolder.ofKeyframe(View.SCALE_Y, start, down, up, end);
        ObjectAnimator animator = ObjectAnimator.ofPropertyValuesHolder(view, scaleX, scaleY);
        animator.setDuration(500);
        return animator;
    }

    public static String upperCaseFirstLetter(String text) {
        if (TextUtils.isEmpty(text)) {
            return text;
        }
        return text.substring(0, 1).toUpperCase() + text.substring(1);
    }

    /**
     * A short haptic tick; needs no permission.
     */
    public static void vibrateForDatePicker(View view) {
        view.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
    }
}
