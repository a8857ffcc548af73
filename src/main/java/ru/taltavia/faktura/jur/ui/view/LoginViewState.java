/*
 * Shows and removes a progress dialog for the login screen as a ProgressDialogFragment tagged
 * "up_o" in the activity's support fragment manager. Adding happens only while the app reports
 * itself in the foreground, with one retry. Hiding is the same as removing, there is no repeat
 * button, and no state is saved.
 */
package ru.taltavia.faktura.jur.ui.view;

import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;

import ru.taltavia.faktura.jur.ui.dialog.ProgressDialogFragment;
import ru.taltavia.faktura.jur.utils.FakturaApp;

public class LoginViewState implements ViewStateInterface {
    private FragmentActivity activity;

    public LoginViewState(FragmentActivity activity) {
        this.activity = activity;
    }

    @Override public void setProgressAdd() {
        if (activity == null) {
            return;
        }

        // One retry after 3 ms; if the app is still not in the foreground then, no dialog is
        // shown. The Handler binds to the calling thread's looper, so this must run on a looper
        // thread such as the main thread.
        if (!addDialog()) {
            new Handler().postDelayed(new Runnable() {
                @Override public void run() {
                    addDialog();
                }
            }, 3);
        }
    }

    private boolean addDialog() {
        if (activity == null) {
            return false;
        }

        if (FakturaApp.getInstance().getCallbacks().isApplicationInForeground()) {
            final ProgressDialogFragment progressDialogFragment = new ProgressDialogFragment();
            // Each successful call adds a new fragment. Two calls give two fragments under the
            // same tag, and setProgressRemove removes only the one findFragmentByTag returns.
            activity.getSupportFragmentManager().beginTransaction().add(progressDialogFragment,
                    "up_o").commit();
            return true;
        } else {
            return false;
        }
    }

    @Override public void setProgressRemove() {
        if (activity == null) {
            return;
        }

        final Fragment progressDialogFragment =
                activity.getSupportFragmentManager().findFragmentByTag("up_o");

        // Skips a fragment that is not attached to an activity, since its fragment manager is
        // reached through getActivity().
        if(progressDialogFragment != null && progressDialogFragment.getActivity() != null){
            progressDialogFragment.getActivity().getSupportFragmentManager().beginTransaction()
                    .remove(progressDialogFragment).commit();
        }
    }

    @Override public void progressHide() {
        setProgressRemove();
    }

    @Override public View getRepeatBtn() {
        return null;
    }

    @Override public void saveState(Bundle bundle) {

    }
}
