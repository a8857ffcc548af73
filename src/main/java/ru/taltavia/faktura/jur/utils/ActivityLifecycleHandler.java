/*
 * Tracks the app's activities through the Application lifecycle callbacks. The most recently
 * created, started or resumed BaseActivity is kept for callers. A counter of resumed activities
 * tells whether the app is in the foreground. Activities of other types are still counted but
 * never stored as the reference.
 */
package ru.taltavia.faktura.jur.utils;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.support.annotation.Nullable;

import ru.taltavia.faktura.jur.ui.activity.BaseActivity;

/**
 * Keeps the current BaseActivity and whether some activity of the app is resumed.
 */
public class ActivityLifecycleHandler implements Application.ActivityLifecycleCallbacks {

    @Nullable
    private BaseActivity baseActivity;
    /**
     * Raised on each resume and lowered on each pause, but never below zero.
     */
    private int resumed;

    @Nullable
    public BaseActivity getBaseActivity() {
        return baseActivity;
    }

    /**
     * True between onResume and onPause of any activity, so fragment transactions are safe.
     */
    public boolean isApplicationInForeground() {
        return resumed > 0;
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        setCurrent(activity);
    }

    @Override
    public void onActivityStarted(Activity activity) {
        setCurrent(activity);
    }

    @Override
    public void onActivityResumed(Activity activity) {
        resumed++;
        setCurrent(activity);
    }

    @Override
    public void onActivityPaused(Activity activity) {
        if (resumed > 0) {
            resumed--;
        }
    }

    @Override
    public void onActivityStopped(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        // Clears the reference only when the destroyed activity is the one held, so a newer
        // activity already stored is not lost.
        if (activity == baseActivity) {
            baseActivity = null;
        }
    }

    private void setCurrent(Activity activity) {
        if (activity instanceof BaseActivity) {
            baseActivity = (BaseActivity) activity;
        }
    }
}
