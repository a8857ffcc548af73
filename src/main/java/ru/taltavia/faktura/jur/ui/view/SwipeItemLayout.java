/*
 * A swipe row with two children: the first is an actions panel behind, and the second is content
 * that is dragged sideways with ViewDragHelper. Dragging slows as the content nears a limit on
 * either side. On release it settles fully open at minus the actions width, or back at 0. The
 * action children are enabled only after it settles open. The callbacks call the listener when a
 * drag starts and when it ends, so setListener must be called before the first touch.
 */
package ru.taltavia.faktura.jur.ui.view;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v4.view.ViewCompat;
import android.support.v4.widget.ViewDragHelper;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import ru.taltavia.faktura.jur.utils.Metrics;

public class SwipeItemLayout extends FrameLayout {

    private static final int MIN_VELOCITY = 50;
    
    private View contentView, actionsView;
    private ViewDragHelper dragHelper;
    private int actionsWidth;
    private float maxDragLeft, maxDragRight;
    private boolean captured;
    private SwipeListener listener;

    public SwipeItemLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // A sensitivity of 2 makes the helper start a drag sooner than the default 1.
        dragHelper = ViewDragHelper.create(this, 2f, dragHelperCallback);
        // The minimum fling velocity is 50 dp per second, converted to pixels.
        dragHelper.setMinVelocity(MIN_VELOCITY * getResources().getDisplayMetrics().density);
    }

    public SwipeItemLayout(Context context) {
        this(context, null, 0);
    }

    public SwipeItemLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);

    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // This relies on the child order: actions first, content second. Each layout pass also
        // disables the action children again.
        actionsView = getChildAt(0);
        contentView = getChildAt(1);
        setActionsEnabled(false);
        // For example, with an actions width of 200 the content may move left until its damping
        // limit of 300.
        actionsWidth = actionsView.getMeasuredWidth() - actionsView.getPaddingLeft();
        maxDragLeft = actionsWidth * 1.5f;
        maxDragRight = Metrics.EDGE_MARGIN;
    }

    @Override
    public void computeScroll() {
        super.computeScroll();
        // Keeps the settle animation going each frame until the helper reports that it has
        // finished.
        if (dragHelper.continueSettling(true)) {
            ViewCompat.postInvalidateOnAnimation(this);
        }
    }

    public void setListener(SwipeListener listener) {
        this.listener = listener;
    }

    public void releaseView() {
        captured = false;
        // Captures the content and then sends a cancel event, so the helper ends any drag in
        // progress without calling onViewReleased.
        dragHelper.captureChildView(contentView, 0);
        MotionEvent event = MotionEvent.obtain(0, 0, MotionEvent.ACTION_CANCEL, 0, 0, 0);
        dragHelper.processTouchEvent(event);
    }

    private void setActionsEnabled(boolean enabled) {
        if (actionsView != null) {
            ViewGroup container = (ViewGroup) actionsView;
            for (int i = 0; i < container.getChildCount(); i++) {
                container.getChildAt(i).setEnabled(enabled);
            }
        }
    }

    public ViewDragHelper getDragHelper() {
        return dragHelper;
    }

    private ViewDragHelper.Callback dragHelperCallback = new ViewDragHelper.Callback() {
        @Override
        public boolean tryCaptureView(@NonNull View child, int pointerId) {
            // Only the content child can be dragged; the result is also stored for onViewReleased.
            return captured = (child == contentView);
        }

        @Override
        public void onViewCaptured(@NonNull View capturedChild, int activePointerId) {
            super.onViewCaptured(capturedChild, activePointerId);
            listener.onSwipeChanged(true);
        }

        @Override
        public int clampViewPositionHorizontal(@NonNull View child, int left, int dx) {
            // A move to the right while the content is left of 0 is returned as it is, with no
            // damping.
            if (left < 0 && dx > 0) return left;
            // damp the movement as the view approaches the drag limit
            float maxDrag = left < 0 ? maxDragLeft : maxDragRight;
            // The step dx shrinks as the offset grows. With maxDragLeft 300, a proposed left of
            // -150 and dx -10, the previous position -140 plus -10·0.5 gives -145. At or past the
            // limit the content stops moving.
            return left - dx + (int) (dx * (1f - Math.min(1f, Math.abs(left) / maxDrag)));
        }

        @Override
        public int getViewHorizontalDragRange(@NonNull View child) {
            return actionsWidth;
        }

        @Override
        public void onViewReleased(@NonNull View releasedChild, float xvel, float yvel) {
            int left = contentView.getLeft();
            // Precedence makes this: any leftward velocity opens the row, or, with zero velocity
            // and a captured view, an offset past half the width does. With width 200, a still
            // release at -120 opens it.
            boolean open = xvel < 0 || (xvel == 0f && left < -actionsWidth / 2) && captured;//fastest or far
            dragHelper.settleCapturedViewAt(open ? -actionsWidth : 0, releasedChild.getTop());
            // The action children are enabled only in the open position, so the hidden buttons
            // cannot be tapped while the row is closed.
            setActionsEnabled(open);
            listener.onSwipeChanged(false);
            invalidate();
        }
    };

    public interface SwipeListener {
        void onSwipeChanged(boolean swiping);
    }
}
