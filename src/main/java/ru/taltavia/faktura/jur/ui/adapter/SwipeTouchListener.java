/*
 * Lets RecyclerView rows that are SwipeItemLayout views be dragged sideways while vertical
 * scrolling and pull-to-refresh keep working. On each ACTION_DOWN it captures the row under the
 * finger, takes that row's ViewDragHelper and registers itself as the row's swipe listener. Later
 * events go to that helper in row-local coordinates. The row reports swipe start and end through
 * onSwipeChanged, and canChildScrollUp reads that flag so a SwipeRefreshLayout does not refresh in
 * the middle of a swipe.
 */
package ru.taltavia.faktura.jur.ui.adapter;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v4.widget.ViewDragHelper;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;

import ru.taltavia.faktura.jur.ui.view.SwipeItemLayout;

public class SwipeTouchListener implements RecyclerView.OnItemTouchListener,
        SwipeRefreshLayout.OnChildScrollUpCallback, SwipeItemLayout.SwipeListener {

    private RecyclerView recyclerView;
    private SwipeItemLayout capturedView;
    private ViewDragHelper dragHelper;
    private float initialMotionX;
    private float initialMotionY;
    private boolean isSwipingNow;

    public SwipeTouchListener(@NonNull RecyclerView view) {
        recyclerView = view;
    }

    @Override
    public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent event) {
        final int action = event.getAction();
        if (action == MotionEvent.ACTION_DOWN) {
            float x = event.getX();
            float y = event.getY();
            initialMotionX = x;
            initialMotionY = y;
            View under = findChildUnder(x, y);
            View child = under != null ? recyclerView.getChildViewHolder(under).itemView : null;
            // Touching a different row or empty space releases the previously captured row and
            // drops its drag helper.
            if (capturedView != child && capturedView != null) {
                capturedView.releaseView();
                capturedView = null;
                dragHelper = null;
            }
            // A row of another view class leaves nothing captured, so the drag helper stays null
            // and no event is intercepted.
            if (child != null && child instanceof SwipeItemLayout) {
                capturedView = (SwipeItemLayout) child;
                capturedView.setListener(this);
                dragHelper = capturedView.getDragHelper();
            }
        } else if (action == MotionEvent.ACTION_MOVE) {
            float absDx = Math.abs(event.getX() - initialMotionX);
            float absDy = Math.abs(event.getY() - initialMotionY);
            // A move counts as vertical when the horizontal travel has passed the touch slop but
            // the vertical travel is larger. For example, slop 16, dx 20 and dy 40 cancel the drag
            // so the list can scroll.
            if (dragHelper != null && absDx > dragHelper.getTouchSlop() && absDy > absDx) {
                dragHelper.cancel();
                return false;
            }
        }
        // Once the drag helper asks to intercept, RecyclerView sends the rest of the gesture to
        // onTouchEvent.
        return dragHelper != null && dragHelper.shouldInterceptTouchEvent(convertEvent(event));
    }

    private View findChildUnder(float x, float y) {
        return recyclerView != null ? recyclerView.findChildViewUnder(x, y) : null;
    }

    // Translates the event into the captured item's coordinate space
    private MotionEvent convertEvent(MotionEvent original) {
        // Works on a copy so the RecyclerView's event keeps its own coordinates; positions left of
        // or above the row are clamped to 0.
        MotionEvent event = MotionEvent.obtain(original);
        if (capturedView != null) {
            event.setLocation(
                    Math.max(0, original.getX() - capturedView.getLeft()),
                    Math.max(0, original.getY() - capturedView.getTop())
            );
        }
        return event;
    }

    @Override public void onTouchEvent(RecyclerView rv, MotionEvent e) {
        if (dragHelper == null) {
            return;
        }
        // Feeds the drag helper the same row-local coordinates it saw while deciding to intercept.
        dragHelper.processTouchEvent(convertEvent(e));
    }

    @Override public void onRequestDisallowInterceptTouchEvent(boolean disallowInterceptTouchEvent) { }

    @Override
    public boolean canChildScrollUp(@NonNull SwipeRefreshLayout parent, @Nullable View child) {
        // Reporting "can scroll up" during a swipe stops SwipeRefreshLayout from starting a
        // refresh. Otherwise the list's own position decides, as without this callback.
        return isSwipingNow || recyclerView.canScrollVertically(-1);
    }

    @Override
    public void onSwipeChanged(boolean started) {
        isSwipingNow = started;
    }

}
