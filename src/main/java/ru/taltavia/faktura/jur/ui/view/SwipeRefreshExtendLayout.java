/*
 * Extends the support pull-to-refresh layout with two options read from XML attributes: a scaling
 * spinner whose travel is shortened by half the circle diameter, and blocking touches to children
 * while refreshing. The constructor records the default offsets before applying attributes.
 */
package ru.taltavia.faktura.jur.ui.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.AttributeSet;
import android.view.MotionEvent;

import ru.taltavia.faktura.jur.R;

public class SwipeRefreshExtendLayout extends SwipeRefreshLayout {

	private boolean progressViewScale;
	private int circleDiameter;
	private int defaultEndOffset;
	private boolean disableTouchWhenRefreshing;

	public SwipeRefreshExtendLayout(Context context) {
		this(context, null);
	}

	public SwipeRefreshExtendLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Captured before attributes apply, so repeated setProgressViewScale calls always shift
		// from the original end offset.
		defaultEndOffset = getProgressViewEndOffset();
		circleDiameter = getProgressCircleDiameter();
		setAttributes(context, attrs);
	}

	private void setAttributes(Context context, AttributeSet attrs) {
		if (attrs == null) {
			return;
		}
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.SwipeRefreshExtendLayout);
		disableTouchWhenRefreshing = a.getBoolean(R.styleable.SwipeRefreshExtendLayout_srDisableTouchWhenRefreshing, false);
		setProgressViewScale(a.getBoolean(R.styleable.SwipeRefreshExtendLayout_srProgressViewScale, false));
		a.recycle();
	}

	public void setProgressViewScale(boolean scale) {
		progressViewScale = scale;
		// Diameter 40 and default end 64 give an end target of 44 when scaling, and 64 otherwise.
		setProgressViewEndTarget(scale, defaultEndOffset - (scale ? circleDiameter / 2 : 0));
	}

	public void setDisableTouchWhenRefreshing(boolean disable) {
		disableTouchWhenRefreshing = disable;
	}

	@Override
	public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		// Reset after each measure so the spinner starts half a circle above the top when scaling,
		// and a full circle above otherwise.
		mOriginalOffsetTop = progressViewScale ? -circleDiameter / 2 : -circleDiameter;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		// Returning true takes the whole gesture, so children get no touches while a refresh runs.
		if (disableTouchWhenRefreshing && isRefreshing()) {
			return true;
		} else {
			return super.onInterceptTouchEvent(ev);
		}
	}
}
