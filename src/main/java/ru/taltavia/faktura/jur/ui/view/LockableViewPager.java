/*
 * A ViewPager whose swipe and key paging can be switched off. While setPageLocked(true) is in
 * force, the touch and key handlers return false without reaching ViewPager.
 */
package ru.taltavia.faktura.jur.ui.view;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;

public class LockableViewPager extends ViewPager {
    private boolean isPageLocked = false;

    public LockableViewPager(Context context) {
        super(context);
    }

    public LockableViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override public boolean onTouchEvent(MotionEvent event) {
        // While locked, the event is reported as not consumed, so it can still reach the parent
        // views.
        return !isPageLocked && super.onTouchEvent(event);
    }

    @Override public boolean onInterceptTouchEvent(MotionEvent event) {
        // Not intercepting while locked leaves touches to the child pages, which keep working.
        return !isPageLocked && super.onInterceptTouchEvent(event);
    }

    @Override public boolean executeKeyEvent(@NonNull KeyEvent event) {
        return !isPageLocked && super.executeKeyEvent(event);
    }

    public void setPageLocked(boolean pageLocked) {
        this.isPageLocked = pageLocked;
    }
}
