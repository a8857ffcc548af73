/*
 * Helper calls over a FragmentManager. They tag fragments by class name, read the fragment shown
 * in the content frame, and clear dialogs and the whole back stack. They also check for an open
 * confirm dialog and walk the fragment tree to reattach request listeners.
 */
package ru.taltavia.faktura.jur.ui;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;

import java.util.List;

import ru.taltavia.faktura.jur.R;
import ru.taltavia.faktura.jur.ui.dialog.ConfirmDialog;
import ru.taltavia.faktura.jur.ui.fragment.BaseFragment;
import ru.taltavia.faktura.jur.ui.fragment.DataDroidFragment;

public class FragmentHelper {
    public static final String CONFIRM_TAG = "c";
    public static final String POPUP_TAG = "up";
    public static final String POPUP_OVER_TAG = "up_o";

    public static String getTag(@NonNull Fragment fragment) {
        return fragment.getClass().getSimpleName();
    }

    @Nullable
    public static Fragment getLastInBackStack(FragmentManager fm) {
        return fm.findFragmentById(R.id.content_frame);
    }

    /**
     * Dismisses every added dialog, then pops all back stack entries synchronously, so the lookup
     * that follows already sees the content frame as it was before any entry was pushed. That
     * fragment, or null, is returned.
     */
    @Nullable
    public static Fragment removeAllExceptMain(FragmentManager fm) {
        List<Fragment> fragments = fm.getFragments();
        if (fragments != null) {
            for (Fragment fragment : fragments) {
                if (fragment instanceof DialogFragment && fragment.isAdded()) {
                    ((DialogFragment) fragment).dismiss();
                }
            }
        }

        fm.popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);

        return getLastInBackStack(fm);
    }

    /**
     * True only when the fragment tagged CONFIRM_TAG is a ConfirmDialog with the same regId. A
     * null activity, no such fragment, or a dialog for another id gives false.
     */
    public static boolean checkConfirmDialog(@Nullable FragmentActivity activity, int regId) {
        if (activity == null) {
            return false;
        }
        Fragment fragment = activity.getSupportFragmentManager().findFragmentByTag(CONFIRM_TAG);

        return fragment instanceof ConfirmDialog &&
                (((ConfirmDialog) fragment).getRegId() == regId);
    }

    /**
     * Recurses depth first through added BaseFragment instances and their child managers.
     * Fragments of other types are skipped together with all of their children.
     */
    public static void attachFragmentRequestListeners(@NonNull FragmentManager fm) {
        List<Fragment> fragments = fm.getFragments();
        if (fragments != null) {
            for (Fragment fragment : fragments) {
                if (fragment instanceof BaseFragment && fragment.isAdded()) {
                    if (fragment instanceof DataDroidFragment) {
                        ((DataDroidFragment) fragment).onAttachRequestListeners();
                    }
                    if (((BaseFragment) fragment).hasChildFragmentManager()) {
                        attachFragmentRequestListeners(fragment.getChildFragmentManager());
                    }
                }
            }
        }
    }
}
