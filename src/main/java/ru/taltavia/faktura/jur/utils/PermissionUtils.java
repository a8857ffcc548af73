/*
 * Runs permission-gated actions from support-library fragments and handles the outcome of each
 * request. A host supplies the permission, a string resource shown on denial, and the action.
 * safeCalledAction either runs the action at once or asks the fragment to request the permission.
 * The host must forward its fragment's onRequestPermissionsResult here so the action can run after
 * a grant. Each outcome is kept in the app's shared preferences: a denial stores false under the
 * permission name and a grant removes that key. The soft checks prompt only while no denial is
 * recorded, and a denial shows a snackbar whose button asks again or opens settings.
 */
package ru.taltavia.faktura.jur.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.support.annotation.NonNull;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.view.View;

import ru.taltavia.faktura.jur.R;

public abstract class PermissionUtils
{
    /**
     * Results with this code run the host's action after a grant.
     */
    public static final int REQUEST_PERMISSION = 122;
    /**
     * Results with this code are recorded and a denial is reported, but the host's action never
     * runs.
     */
    private static final int ONLY_NEGATIVE_RESULT = 133;

    /**
     * Supplies the permission string, a string resource shown on denial, and the work to run once
     * the permission is granted.
     */
    public interface HostControl
    {
        String getPermission();

        int getDeniedText();

        void action();
    }

    public interface Host extends HostControl
    {
        Fragment getFragment();
    }

    public static int checkSelfPermission(@NonNull Context context, @NonNull String permission)
    {
        try
        {
            return ContextCompat.checkSelfPermission(context, permission);
        }
        catch (RuntimeException e)
        {
            // A check that throws reads as a denial.
            return PackageManager.PERMISSION_DENIED;
        }
    }

    public static void safeCalledAction(Host host)
    {
        String permission = host.getPermission();
        Fragment fragment = host.getFragment();
        // Without an attached context nothing is requested and the action is dropped silently.
        if (fragment == null || fragment.getContext() == null) return;
        if (checkSelfPermission(fragment.getContext(), permission) != PackageManager.PERMISSION_GRANTED)
        {
            // The action then runs later from onRequestPermissionsResult, but only if the host
            // forwards the callback.
            fragment.requestPermissions(new String[]{permission}, REQUEST_PERMISSION);
        }
        else
        {
            host.action();
        }
    }

    public static boolean onRequestPermissionsResult(Host host, int requestCode, @NonNull int[] grantResults)
    {
        // Returning false for other request codes lets the caller route them to its own handling.
        if (requestCode != REQUEST_PERMISSION && requestCode != ONLY_NEGATIVE_RESULT) {return false;}

        boolean granted = verifyPermissions(grantResults);

        String permission = host.getPermission();
        // This flag is what softCheckPermission and its variant read to decide whether to prompt
        // again.
        writeState(permission, granted);

        if (!granted)
        {
            showDeniedText(host.getFragment(), host.getDeniedText(), permission, requestCode);
        }
        else if (requestCode == REQUEST_PERMISSION)
        {
            host.action();
        }
        return granted;
    }

    private static boolean verifyPermissions(int[] grantResults)
    {
        // An empty result array, as when the request is interrupted, counts as a denial.
        if (grantResults.length < 1)
        {
            return false;
        }
        for (int result : grantResults)
        {
            if (result != PackageManager.PERMISSION_GRANTED)
            {
                return false;
            }
        }
        return true;
    }

    public static boolean softCheckPermission(Fragment fragment, String permission)
    {
        // A detached fragment gives false without any prompt.
        if (fragment == null || fragment.getContext() == null) return false;
        if (checkSelfPermission(fragment.getContext(), permission) == PackageManager.PERMISSION_GRANTED)
        {
            return true;
        }
        else
        {
            // A recorded denial suppresses the prompt, and the key goes away only when a later
            // grant passes through writeState.
            if (!FakturaApp.getPrefs().contains(permission))
            {
                fragment.requestPermissions(new String[]{permission}, REQUEST_PERMISSION);
            }
            return false;
        }
    }

    /**
     * In that case we have to ignore the returned permissions result
     */
    public static boolean softCheckPermissionWithIgnoringResult(Fragment fragment, String permission)
    {
        if (fragment == null || fragment.getContext() == null) return false;
        if (checkSelfPermission(fragment.getContext(), permission) == PackageManager.PERMISSION_GRANTED)
        {
            return true;
        }
        else
        {
            if (!FakturaApp.getPrefs().contains(permission))
            {
                // With this code a later grant is recorded, but no host action is run.
                fragment.requestPermissions(new String[]{permission}, ONLY_NEGATIVE_RESULT);
            }
            return false;
        }
    }

    private static void writeState(String permission, boolean granted)
    {
        SharedPreferences.Editor editor = FakturaApp.getPrefs().edit();
        if (granted)
            editor.remove(permission);
        else
            editor.putBoolean(permission, false);
        editor.apply();
    }

    private static void showDeniedText(final Fragment fragment, int deniedText, String permission, int requestCode)
    {
        final FragmentActivity activity = fragment.getActivity();
        if (activity == null) return;
        final View view = fragment.getView();
        if (view == null) return;
        // This is false once the system would no longer show the dialog, so the button then opens
        // settings instead of asking again.
        final boolean requestPossible = ActivityCompat.shouldShowRequestPermissionRationale(activity, permission);
        Snackbar
                .make(view, deniedText, Snackbar.LENGTH_LONG)
                .setAction(requestPossible ? R.string.allow : R.string.settings, new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        if (requestPossible)
                        {
                            // Reuses the original request code, so the new result goes through the
                            // same handling.
                            fragment.requestPermissions(new String[]{permission}, requestCode);
                        }
                        else
                        {
                            ActionUtils.goToPermissionSettings(activity);
                        }
                    }
                })
                .show();
    }
}
