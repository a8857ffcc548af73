/*
 * Main screen that adds a navigation drawer to the base fragment stack. A drawer item maps to a
 * fragment; selecting it trims the stack back to the main fragment, then either replaces the frame
 * or pushes the new fragment on top. The toolbar navigation button either opens the drawer
 * (hamburger) or acts as Back (arrow); pushes switch to the arrow, and returning to the root or
 * choosing a menu item switches back to the hamburger. Payment drafts are saved on stop and on
 * state save, and are reset on logout or when the client changes. A fresh start clicks the
 * unlogged drawer item and routes an intent that has an action to onNewIntent.
 */
package ru.taltavia.faktura.jur.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.IdRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarDrawerToggle;
import android.view.View;

import ru.taltavia.faktura.jur.R;
import ru.taltavia.faktura.jur.datamanager.BanksHelper;
import ru.taltavia.faktura.jur.datamanager.PaymentDraftStorage;
import ru.taltavia.faktura.jur.ui.DrawerMenuHelper;
import ru.taltavia.faktura.jur.ui.FragmentHelper;
import ru.taltavia.faktura.jur.ui.TitleInterface;
import ru.taltavia.faktura.jur.ui.animation.AnimUtils;
import ru.taltavia.faktura.jur.ui.view.DrawerItem;
import ru.taltavia.faktura.jur.ui.view.DrawerMenuView;

public class MainActivity extends BaseActivity
        implements DrawerMenuView.OnMenuItemSelectedListener, View.OnClickListener {
    public static final String PUSH_FOR_CONFIRM = "p_c_d";
    private DrawerLayout drawer;
    private ActionBarDrawerToggle drawerToggle;
    private DrawerMenuView drawerMenuView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The base has already called finish(); returning here keeps the drawer fields null.
        if (isActivityNotCreated()) {
            return;
        }

        drawer = (DrawerLayout) findViewById(R.id.drawer_layout);

        drawerToggle = new ActionBarDrawerToggle(this, drawer,
                toolBar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        // The toggle and the menu view are both registered, so both receive every drawer open and
        // close event.
        drawer.addDrawerListener(drawerToggle);
        // Sync the toggle state with the drawer.
        drawerToggle.syncState();

        drawerMenuView = (DrawerMenuView) findViewById(R.id.drawer_menu_view);
        drawerMenuView.setListener(this);
        drawer.addDrawerListener(drawerMenuView);

        // Replaces the toggle's default handling so the button can either open the drawer or act
        // as Back, as decided in onClick.
        toolBar.setNavigationOnClickListener(this);
        // Only on a fresh start; after re-creation the FragmentManager restores the stack itself.
        if (savedInstanceState == null) {
            drawerMenuView.unlogged().callOnClick();
            Intent intent = getIntent();
            if (intent != null && intent.getAction() != null) {
                onNewIntent(intent);
            }
        }

    }

    @Override
    public void loggedAndShowFirstPage() {
        super.loggedAndShowFirstPage();
        drawerMenuView.logged();
        // Called only for its side effect once the user is logged in.
        PaymentDraftStorage.getInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        PaymentDraftStorage.save();
    }

    @Override
    public void onStop() {
        super.onStop();
        PaymentDraftStorage.save();
    }

    @Override
    public void onLogout(final boolean showFirstPage, boolean silent) {
        super.onLogout(showFirstPage, silent);

        PaymentDraftStorage.onLogout();

        DrawerItem unloggedItem = drawerMenuView.unlogged();
        // unlogged() is fetched in every case, but its item is clicked only when showFirstPage is
        // true.
        if (showFirstPage) {
            unloggedItem.callOnClick();
        }
    }

    @Override
    protected void showFirstPageAfterLogin() {
        drawerMenuView.findItem(R.id.menu_main_page).callOnClick();
    }

    @Override
    public void setUserName(String userName) {
        drawerMenuView.setUserName(userName);
    }

    @Override
    public void onBackPressed() {
        // An open drawer takes Back first; the fragment stack is popped only while it is closed.
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void returnToPrevious(FragmentManager fm) {
        super.returnToPrevious(fm);
        // Example: after Back with 0 entries left, the main item is selected and the hamburger
        // shown; with 1 entry and the main item not selected, the hamburger shows; with 1 entry
        // and the main item selected, the arrow stays.
        boolean empty = fm.getBackStackEntryCount() == 0;
        if (empty) {
            drawerMenuView.selectMainItem();
        }
        if (empty
                || !drawerMenuView.isSelectMainItem()
                && fm.getBackStackEntryCount() == 1) {
            showHamburgerIcon();
        }
    }

    @Override
    public void addToBackStack(@Nullable String tag, @NonNull Fragment fragment, @Nullable Fragment prevFragment, boolean checkFragmentBehaviour) {
        // The base's shorter overloads call this method too, so every successful push shows the
        // arrow; a push skipped by the duplicate-tag guard leaves the icon unchanged.
        super.addToBackStack(tag, fragment, prevFragment, checkFragmentBehaviour);
        showArrowIcon();
    }

    @Override
    public void onClick(View v) {
        // An enabled drawer indicator means the hamburger is showing; otherwise the arrow is
        // showing and the button acts as Back.
        if (drawerToggle.isDrawerIndicatorEnabled()) {
            drawer.openDrawer(GravityCompat.START);
        } else {
            onBackPressed();
        }
    }

    @Override
    public void onOrganizationChanged() {
        // удалим все фрагменты, кроме главного
        FragmentManager fm = getSupportFragmentManager();
        // Unlike the base, this trims the stack and notifies only the fragment that
        // removeAllExceptMain returns, not every attached fragment.
        Fragment fragment = FragmentHelper.removeAllExceptMain(fm);
        if (fragment != null) {
            fm.beginTransaction().show(fragment).commit();
            checkFragmentBehaviour(fragment);
        }
        showHamburgerIcon();
        if (fragment instanceof BanksHelper.Changed) {
            ((BanksHelper.Changed) fragment).onOrganizationChanged();
        }
        if (fragment instanceof TitleInterface) {
            ((TitleInterface) fragment).setTitle();
        }
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        }
        drawerMenuView.onOrganizationChanged();
        PaymentDraftStorage.onClientChanged();
    }

    @Override
    public void onMenuItemSelected(@NonNull DrawerItem drawerItem) {

        // Checking an item happens only when it is not already checked.
        if (!drawerItem.isChecked()) {
            drawerMenuView.setChecked(drawerItem);
        }

        Fragment fragment = DrawerMenuHelper.getFragmentByView(drawerItem);
        if (fragment != null) {
            // Whether the item maps to the main fragment decides between replacing the frame and
            // pushing over the trimmed stack.
            boolean replace = DrawerMenuHelper.isMainFragmentByMenuItem(drawerItem);
            onNavigationFragmentSelected(fragment, replace);
        }
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        }
        showHamburgerIcon();
    }

    public void menuItemClick(@IdRes int id) {
        drawerMenuView.findItem(id).callOnClick();
    }

    public void onNavigationFragmentSelected(@NonNull Fragment fragment, boolean replace) {
        String tag = FragmentHelper.getTag(fragment);
        FragmentManager fm = getSupportFragmentManager();
        // The fragment left after trimming is the one hidden on a push; on a replace, nothing goes
        // on the back stack and everything in the frame is swapped out.
        Fragment prevFragment = FragmentHelper.removeAllExceptMain(fm);
        if (replace) {
            fm.beginTransaction().replace(R.id.content_frame, fragment, tag).commit();
        } else {
            FragmentTransaction ft = fm.beginTransaction();
            ft.add(R.id.content_frame, fragment, tag);
            if (prevFragment != null) {
                ft.hide(prevFragment);
            }
            ft.addToBackStack(null).commit();
        }
        checkFragmentBehaviour(fragment);
    }

    public void showHamburgerIcon() {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            // The icon is animated only when its state would change: the hamburger when
            // DISPLAY_HOME_AS_UP is set, the arrow below when it is clear, so repeated calls do
            // nothing.
            if ((actionBar.getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0) {
                AnimUtils.changeMenuIcon(true, drawer, drawerToggle, actionBar, false);
            }
        }

    }

    public void showArrowIcon() {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            if ((actionBar.getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) == 0) {
                AnimUtils.changeMenuIcon(false, drawer, drawerToggle, actionBar, false);
            }
        }
    }

    public DrawerMenuView getDrawerMenuView() {
        return drawerMenuView;
    }
}
