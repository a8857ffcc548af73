package ru.taltavia.faktura.jur.utils;

import android.app.Activity;
import android.content.res.Resources;
import android.util.TypedValue;

import ru.taltavia.faktura.jur.R;

/**
 * Sizes in pixels. The constants use the system display metrics, so they need no Context.
 */
public final class Metrics {

    /**
     * Margin between content and the screen edge, and between table cells.
     */
    public static final int EDGE_MARGIN = dpToPx(16);
    /**
     * Vertical gap between rows.
     */
    public static final int ITEM_INDENT = dpToPx(8);

    private Metrics() {
    }

    public static int dpToPx(int dp) {
        return Math.round(dp * Resources.getSystem().getDisplayMetrics().density);
    }

    /**
     * 0 when the platform has no status bar dimension.
     */
    public static int getStatusBarHeight(Activity activity) {
        Resources res = activity.getResources();
        int id = res.getIdentifier("status_bar_height", "dimen", "android");
        return id > 0 ? res.getDimensionPixelSize(id) : 0;
    }

    /**
     * Height of the toolbar from the theme's actionBarSize, 0 if the theme has none.
     */
    public static int getToolbarBarHeight(Activity activity) {
        TypedValue value = new TypedValue();
        if (activity.getTheme().resolveAttribute(R.attr.actionBarSize, value, true)) {
            return TypedValue.complexToDimensionPixelSize(value.data,
                    activity.getResources().getDisplayMetrics());
        }
        return 0;
    }
}
