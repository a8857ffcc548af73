/*
 * Draws a thin divider drawable under each laid-out child of a RecyclerView, spanning the list's
 * width inside its horizontal padding. The drawable is loaded once in the constructor and reused,
 * with its bounds reset before every draw.
 */
package ru.taltavia.faktura.jur.ui.inner;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import ru.taltavia.faktura.jur.R;

/**
 * разделитель элементов для {@link RecyclerView}
 */
public class DividerDecoration extends RecyclerView.ItemDecoration {

    private Drawable mDivider;

    public DividerDecoration(Context context) {
        super();
        mDivider = ContextCompat.getDrawable(context, R.drawable.divider_thin);
    }

    @Override
    public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
        drawVertical(c, parent);
    }

    private void drawVertical(Canvas c, RecyclerView parent) {
        final int left = parent.getPaddingLeft();
        final int right = parent.getWidth() - parent.getPaddingRight();
        final int childCount = parent.getChildCount();
        for (int i = 0; i < childCount; i++) {
            final View child = parent.getChildAt(i);
            // A null child ends drawing for all remaining children, not just the current one.
            if (child == null) {
                return;
            }
            final RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
            // The divider starts below the child's bottom margin and is as tall as the drawable's
            // intrinsic height. Because onDraw paints before the children, any item view drawn
            // over this strip covers it.
            final int top = child.getBottom() + params.bottomMargin;
            final int bottom = top + mDivider.getIntrinsicHeight();

            mDivider.setBounds(left, top, right, bottom);
            mDivider.draw(c);
        }
    }
}
