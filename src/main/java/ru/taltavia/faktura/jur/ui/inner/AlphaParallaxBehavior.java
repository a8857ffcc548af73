/*
 * Fades the background of the view with id alpha inside an AppBarLayout as the bar collapses,
 * using CoordinatorLayout's dependent-view callback. On each change the alpha is recomputed from
 * the app bar's bottom edge and its total scroll range. The parent scrolling behavior still runs
 * afterwards to position the child.
 */
package ru.taltavia.faktura.jur.ui.inner;

import android.content.Context;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.CoordinatorLayout;
import android.util.AttributeSet;
import android.view.View;

import ru.taltavia.faktura.jur.R;

/**
 * меняет прозрачность фона {@link R.id#alpha} при прокрутке {@link AppBarLayout}
 */
public class AlphaParallaxBehavior extends AppBarLayout.ScrollingViewBehavior {

    public AlphaParallaxBehavior() {
        super();
    }

    public AlphaParallaxBehavior(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onDependentViewChanged(CoordinatorLayout parent, View child, View dependency) {
        if (dependency instanceof AppBarLayout) {
            // The bottom is divided by the range, clamped to 0..1 and inverted. With a range of
            // 200, a bottom of 0 gives 255 (opaque), 100 gives 127, and 200 or more gives 0.
            int alpha = (int) ((1 - Math.min(1, Math.max(0, getCurrentScrollValue(dependency) / getTotalScrollRange(dependency)))) * 255);
            dependency.findViewById(R.id.alpha).getBackground().setAlpha(alpha);
            super.onDependentViewChanged(parent, child, dependency);
        }
        return false;
    }

    private int getCurrentScrollValue(View dependency) {
        return dependency.getBottom();
    }

    private float getTotalScrollRange(View dependency) {
        return ((AppBarLayout) dependency).getTotalScrollRange();
    }
}
