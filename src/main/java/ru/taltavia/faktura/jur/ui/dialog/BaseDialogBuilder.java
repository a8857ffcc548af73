/*
 * Fluent base for builders that create a DialogFragment of a given class, attach either a target
 * fragment or a request code, and show it. Setters return self(), so a subclass's own setters
 * chain with these. show asks the subclass for prepareArguments, instantiates the class with that
 * bundle and commits it through the fragment manager.
 */
package ru.taltavia.faktura.jur.ui.dialog;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

abstract class BaseDialogBuilder<T extends BaseDialogBuilder<T>> {
    public static String ARG_REQUEST_CODE = "request_code";
    /**
     * Request code used when neither setTargetFragment nor setRequestCode was called.
     */
    private static int DEFAULT_REQUEST_CODE = -42;
    private final FragmentManager mFragmentManager;
    private final Context mContext;
    private final Class<? extends DialogFragment> mClass;
    private boolean mCancelable = false;
    private String mTag = "up";
    private Fragment mTargetFragment;
    private int mRequestCode = DEFAULT_REQUEST_CODE;

    BaseDialogBuilder(Context context, FragmentManager fragmentManager, Class<? extends DialogFragment> clazz) {
        mFragmentManager = fragmentManager;
        // Only the application context is kept, so the builder holds no reference to the caller's
        // activity.
        mContext = context.getApplicationContext();
        mClass = clazz;
    }

    public T setCancelable(boolean cancelable) {
        mCancelable = cancelable;
        return self();
    }

    public T setTargetFragment(Fragment fragment, int code) {
        mTargetFragment = fragment;
        mRequestCode = code;
        return self();
    }

    public T setRequestCode(int requestCode) {
        mRequestCode = requestCode;
        return self();
    }

    public T setTag(String tag) {
        mTag = tag;
        return self();
    }

    protected abstract Bundle prepareArguments();

    public DialogFragment show() {
        return show(mTag);
    }

    protected DialogFragment show(String tag) {
        Bundle arguments = prepareArguments();
        DialogFragment dialog = (DialogFragment) Fragment.instantiate(mContext, mClass.getName(), arguments);

        if (mTargetFragment != null) {
            dialog.setTargetFragment(mTargetFragment, mRequestCode);
        } else {
            // Without a target fragment the request code has no other carrier, so it is written
            // into the arguments bundle under ARG_REQUEST_CODE.
            arguments.putInt(ARG_REQUEST_CODE, mRequestCode);
        }
        dialog.setCancelable(mCancelable);
        dialog.show(mFragmentManager, tag);
        return dialog;
    }

    protected abstract T self();
}
