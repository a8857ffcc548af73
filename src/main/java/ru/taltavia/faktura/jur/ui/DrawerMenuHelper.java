/*
 * Maps navigation drawer menu items, identified by their view ids, to the fragments they open, and
 * sets which items are shown. getFragmentByView builds a new fragment on each click. Logout goes
 * through getEntryFragment, which picks the PIN or login screen from saved preferences.
 * isMainFragmentByMenuItem marks the two items that lead to a top-level screen, and updateItems
 * switches the shown items between the main group and the other set.
 */
package ru.taltavia.faktura.jur.ui;

import android.content.SharedPreferences;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.View;

import ru.taltavia.faktura.jur.R;
import ru.taltavia.faktura.jur.datamanager.BanksHelper;
import ru.taltavia.faktura.jur.model.Organization;
import ru.taltavia.faktura.jur.ui.fragment.AccountsFragment;
import ru.taltavia.faktura.jur.ui.fragment.ContactsFragment;
import ru.taltavia.faktura.jur.ui.fragment.CoursesFragment;
import ru.taltavia.faktura.jur.ui.fragment.DepositsFragment;
import ru.taltavia.faktura.jur.ui.fragment.LoginFragment;
import ru.taltavia.faktura.jur.ui.fragment.MainPageFragment;
import ru.taltavia.faktura.jur.ui.fragment.PaymentsTabFragment;
import ru.taltavia.faktura.jur.ui.fragment.PinCodeFragment;
import ru.taltavia.faktura.jur.ui.fragment.SettingsFragment;
import ru.taltavia.faktura.jur.ui.fragment.TestFragment;
import ru.taltavia.faktura.jur.utils.FakturaApp;
import ru.taltavia.faktura.network.request.Request;

public class DrawerMenuHelper {

    /**
     * Returns a new fragment instance on every call, or null for a view id that is not a menu
     * item, so callers must check for null before showing the result.
     */
    @Nullable
    public static Fragment getFragmentByView(@NonNull View view) {
        switch (view.getId()) {
            case R.id.menu_main_page:
                return new MainPageFragment();
            case R.id.menu_payments:
                return new PaymentsTabFragment();
            case R.id.menu_accounts:
                return new AccountsFragment();
            case R.id.menu_deposits:
                return new DepositsFragment();
            case R.id.menu_courses:
                return new CoursesFragment();
            case R.id.menu_contacts:
                return new ContactsFragment();
            case R.id.menu_settings:
                return new SettingsFragment();
            case R.id.menu_testing:
                return new TestFragment();
            case R.id.menu_logout:
                return getEntryFragment();
            default:
                return null;
        }
    }

    /**
     * Only the main page and logout items count as leading to a top-level screen, since logout
     * opens the PIN or login screen.
     */
    public static boolean isMainFragmentByMenuItem(@NonNull View view) {
        switch (view.getId()) {
            case R.id.menu_main_page:
            case R.id.menu_logout:
                return true;
            default:
                return false;
        }
    }

    /**
     * Items in the main group are VISIBLE when mainGroup is true and GONE otherwise. Deposits also
     * need a current organization whose isShowDeposits is true, so with no organization they stay
     * GONE. The courses item ignores mainGroup and follows only the app-level flag. The testing
     * item is the reverse of the group: it shows only outside the main group, and only when
     * Request.START_WITH_TESTING_URL is set.
     */
    public static void updateItems(View view, boolean mainGroup) {
        int visibilityValue = mainGroup ? View.VISIBLE : View.GONE;
        Organization current = BanksHelper.getCurrentOrganization();
        boolean showDeposits = current != null && current.isShowDeposits();
        view.findViewById(R.id.menu_main_page).setVisibility(visibilityValue);
        view.findViewById(R.id.menu_accounts).setVisibility(visibilityValue);
        view.findViewById(R.id.menu_deposits).setVisibility(showDeposits ? visibilityValue : View.GONE);
        view.findViewById(R.id.menu_courses).setVisibility(FakturaApp.getInstance().isPochtabank() ?
                View.GONE : View.VISIBLE);
        view.findViewById(R.id.menu_payments).setVisibility(visibilityValue);
        view.findViewById(R.id.menu_settings).setVisibility(visibilityValue);
        view.findViewById(R.id.menu_testing).setVisibility(!mainGroup && Request.START_WITH_TESTING_URL ?
                View.VISIBLE : View.GONE);
        TestFragment.setSelectedUrl();
    }

    /**
     * Picks PinCodeFragment only when the preferences hold the saved login key and the PIN flag is
     * true. For example, a saved login whose flag is false or absent gives LoginFragment.
     */
    private static Fragment getEntryFragment() {
        SharedPreferences prefs = FakturaApp.getPrefs();
        boolean userSaved = prefs.contains("fragment_login");
        boolean hasPinCode = prefs.getBoolean("has_user_pin_code?", false);
        return userSaved && hasPinCode ? new PinCodeFragment() : new LoginFragment();
    }
}
