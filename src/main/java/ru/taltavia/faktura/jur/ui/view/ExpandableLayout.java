/*
 * Wraps a content container and an expand button, and shows either every child of the container or
 * only its first collapseSize children. Children given to the one-argument addView go into the
 * container. The first layout pass after content changes records the expanded and collapsed
 * heights. A click on the button or the content then animates the container between those heights
 * through AnimUtils, and the expanded flag flips only when the animation reports its end.
 * clearBlocks resets everything, so the next pass measures again, and the expanded flag survives a
 * save and restore.
 */
package ru.taltavia.faktura.jur.ui.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import ru.taltavia.faktura.jur.R;
import ru.taltavia.faktura.jur.ui.animation.AnimUtils;

public class ExpandableLayout extends LinearLayout implements AnimUtils.Callback, View.OnClickListener {
    protected final LinearLayout content;
    private final View button;
    private final View buttonIcon;
    private int collapseSize;
    protected boolean isExpanded;
    protected boolean isMeasured;
    private int expandedHeight;
    private int collapsedHeight;
    private OnStateChangedListener stateChangedListener;

    public ExpandableLayout(Context context) {
        this(context, null);
    }

    public ExpandableLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ExpandableLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        inflate(context, R.layout.expandable_blocks_view, this);
        content = (LinearLayout)findViewById(R.id.blocks_view);
        buttonIcon = findViewById(R.id.expand_arrow);
        button = findViewById(R.id.expand_button);
        button.setOnClickListener(this);
        isMeasured = false;
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ExpandableLayout, 0, 0);
        // The collapsed child count defaults to 1.
        findViewById(R.id.divider).setVisibility(a.getBoolean(R.styleable.ExpandableLayout_elShowDivider, false) ? VISIBLE : GONE);
        collapseSize = a.getInt(R.styleable.ExpandableLayout_elCollapseSize, 1);
        final int paddingTop = a.getDimensionPixelSize(R.styleable.ExpandableLayout_elContentPaddingTop, 0);
        final int paddingBottom = a.getDimensionPixelSize(R.styleable.ExpandableLayout_elContentPaddingBottom, 0);
        content.setPadding(content.getPaddingLeft(), paddingTop, content.getPaddingRight(), paddingBottom);
        a.recycle();
    }

    @Override public void onAnimationEnded() {
        // The flag flips only here, after the resize animation ends, so a click made while it runs
        // still reads the old state and targets the same height again.
        isExpanded = !isExpanded;
        if (stateChangedListener != null) {
            stateChangedListener.onStateChanged();
        }
    }

    @Override public void onClick(View v) {
        // Reads the state from before the animation: when collapsed it grows to expandedHeight,
        // and when expanded it shrinks to collapsedHeight.
        int newHeight = isExpanded ? collapsedHeight : expandedHeight;
        AnimUtils.resizeHeight(content, newHeight, this);
        AnimUtils.rotate(buttonIcon, !isExpanded);
    }

    public void setOnStateChangedListener(OnStateChangedListener stateChangedListener){
        this.stateChangedListener = stateChangedListener;
    }

    public void clearBlocks() {
        // Both heights must be zeroed because onMeasure adds into collapsedHeight with += rather
        // than assigning it.
        expandedHeight = 0;
        collapsedHeight = 0;
        isMeasured = false;
        content.removeAllViews();
        // Undoes the fixed collapsed height that onMeasure may have set on the container, so new
        // children are measured at their natural size.
        content.getLayoutParams().height = LayoutParams.WRAP_CONTENT;
        button.setVisibility(GONE);
        content.setOnClickListener(null);
    }

    public void setContentClickListener(OnClickListener listener) {
        content.setOnClickListener(listener);
    }

    @Override protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The custom path runs once per set of children, and only when there are more children
        // than collapseSize. Otherwise the plain LinearLayout measuring applies, so a short list
        // shows no button and is never clipped.
        if (!isMeasured && isExpandable()) {
            measureChildWithMargins(content, widthMeasureSpec, 0, heightMeasureSpec, 0);
            expandedHeight = content.getMeasuredHeight();
            // Sums the first collapseSize children; missing children add 0. For example, with
            // collapseSize 2, children 40 and 60 px tall and 8 px top and bottom padding,
            // collapsedHeight is 40 + 60 + 16 = 116.
            for (int i = 0; i < collapseSize; i++) {
                View child = content.getChildAt(i);
                collapsedHeight += child != null ? child.getMeasuredHeight() : 0;
            }
            collapsedHeight += content.getPaddingTop() + content.getPaddingBottom();
            final int height = isExpanded ? expandedHeight : collapsedHeight;

            if (!isExpanded) {
                // remeasure the content at the collapsed height
                content.getLayoutParams().height = collapsedHeight;
                int heightSpec = MeasureSpec.makeMeasureSpec(collapsedHeight, MeasureSpec.EXACTLY);
                measureChildWithMargins(content, widthMeasureSpec, 0, heightSpec, 0);
            }

            // The button is measured with height already marked as used, so it is placed below the
            // visible part of the container.
            measureChildWithMargins(button, widthMeasureSpec, 0, heightMeasureSpec, height);
            // The width comes from the container; the height is the visible container height plus
            // the button.
            setMeasuredDimension(content.getMeasuredWidth(), height + button.getMeasuredHeight());
            // UP_ANGLE when expanded matches the rotation onClick animates toward.
            buttonIcon.setRotation(isExpanded ? AnimUtils.UP_ANGLE : AnimUtils.DOWN_ANGLE);
            isMeasured = true;
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }

    private boolean isExpandable() {
        return content.getChildCount() > collapseSize;
    }

    /**
     * Only this overload is redirected into the container. The button and the content click toggle
     * become active once the child count exceeds collapseSize.
     */
    @Override public void addView(View child) {
        content.addView(child);
        button.setVisibility(isExpandable()?VISIBLE:GONE);
        content.setOnClickListener(isExpandable()?this:null);
    }

    @Override
    protected Parcelable onSaveInstanceState() {
        Bundle bundle = new Bundle();
        bundle.putParcelable("baseState", super.onSaveInstanceState());
        // Only the flag is saved. After recreation isMeasured starts false, so both heights are
        // measured again and the restored flag picks which one applies.
        bundle.putBoolean("isExpanded", isExpanded);
        return bundle;
    }

    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        if (state instanceof Bundle) {
            Bundle bundle = (Bundle) state;
            isExpanded = bundle.getBoolean("isExpanded");
            super.onRestoreInstanceState(bundle.getParcelable("baseState"));
        } else {
            super.onRestoreInstanceState(state);
        }
    }

    public interface OnStateChangedListener {
        void onStateChanged();
    }
}
