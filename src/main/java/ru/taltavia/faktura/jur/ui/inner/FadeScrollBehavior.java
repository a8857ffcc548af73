/*
 * Fades leaf views of a content tree depending on whether they have scrolled above a line on the
 * screen. The caller sets the line from a view's on-screen position, collects the visible leaf
 * views with selectDependentViews, and then calls onScrollChanged on each scroll. Both positions
 * are screen coordinates, read into one shared scratch array.
 */
package ru.taltavia.faktura.jur.ui.inner;

import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;

import ru.taltavia.faktura.jur.ui.animation.AnimUtils;
import ru.taltavia.faktura.jur.utils.Metrics;

/**
 * Изменяет прозрачность указанных {@link #dependentViews}.
 * <p> Зависит от {@link View#getLocationOnScreen(int[])},
 * соответственно при любых геометрических преоброзованиях, экранных клавиатурах и т.п.
 */
public class FadeScrollBehavior {

    private static final int OFFSET = Metrics.dpToPx(4);
    private final ArrayList<View> dependentViews = new ArrayList<>();
    private final int[] viewLocation = new int[2];
    /**
     * Screen y below which a view counts as under. It stays 0 when no view is given, so only views
     * whose top is above the screen top count as under.
     */
    private int threshold;

    public void setThresholdView(View thresholdView) {
        this.threshold = getThreshold(thresholdView);
    }

    private int getThreshold(View thresholdView) {
        if (thresholdView == null) return 0;
        thresholdView.getLocationOnScreen(viewLocation);
        // Bottom edge of the threshold view plus 4dp: a view at y 100 with height 50 gives 150 +
        // OFFSET pixels.
        return viewLocation[1] + thresholdView.getHeight() + OFFSET;
    }

    public void selectDependentViews(View content) {
        dependentViews.clear();
        final ArrayList<View> list = new ArrayList<>();
        list.add(content);
        // Breadth-first walk in which groups contribute their children and leaves are collected.
        // Null, invisible or gone views are skipped together with their whole subtrees.
        while (!list.isEmpty()) {
            final View view = list.remove(0);
            if (view == null) continue;
            if (view.getVisibility() != View.VISIBLE) continue;
            if (view instanceof ViewGroup) {
                final ViewGroup viewGroup = (ViewGroup) view;
                for (int i = 0; i < viewGroup.getChildCount(); i++) {
                    list.add(viewGroup.getChildAt(i));
                }
            } else {
                dependentViews.add(view);
            }
        }
    }

    public void onScrollChanged() {
        for (View stickyView : dependentViews) {
            stickyView.getLocationOnScreen(viewLocation);
            // Only the top edge is compared, so a view counts as under as soon as its top passes
            // the threshold; that flag decides how AnimUtils.fade treats it.
            final boolean under = viewLocation[1] < threshold;
            AnimUtils.fade(stickyView, under);
        }
    }
}
