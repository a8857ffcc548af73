/*
 * Base for login screens that run before a session exists. onCreate prepares a LoginViewState, the
 * app's shared preferences and the full-screen flag for subclasses. As a permission host, the
 * class asks for the phone-state permission and supplies the message shown when it is denied.
 */
package ru.taltavia.faktura.jur.ui.fragment;

import android.Manifest;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import ru.taltavia.faktura.jur.R;
import ru.taltavia.faktura.jur.ui.FullScreen;
import ru.taltavia.faktura.jur.ui.view.LoginViewState;
import ru.taltavia.faktura.jur.ui.view.ViewStateInterface;
import ru.taltavia.faktura.jur.utils.FakturaApp;
import ru.taltavia.faktura.jur.utils.PermissionUtils;
import ru.taltavia.faktura.network.AbstractSession;

public abstract class EntryFragment extends BeforeLoginDataDroidFragment
        implements FullScreen, PermissionUtils.Host, AbstractSession.ResetHost {

    public static final String HAS_PIN_CODE = "has_user_pin_code?";

    protected SharedPreferences prefs;
    protected boolean fullScreenBg;
    protected LoginViewState viewState;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        viewState = new LoginViewState(getActivity());
        prefs = FakturaApp.getPrefs();
        // Cached at creation. It is true here unless a subclass overrides isFullScreen.
        fullScreenBg = isFullScreen();
    }

    @Override
    public boolean availableWithoutSession() {
        return needReset();
    }

    @Override
    public void setTitle() {
        setTitle(R.string.empty);
    }

    @Override
    public ViewStateInterface getViewState() {
        return viewState;
    }

    @Override
    public boolean isFullScreen() {
        return true;
    }

    @Override
    public int getDeniedText() {
        return R.string.perm_enter;
    }

    @Override
    public Fragment getFragment() {
        // The permission host is this fragment itself, so permission requests and their results go
        // through it.
        return this;
    }

    @Override
    public String getPermission() {
        // The single permission requested; when it is denied, the text from getDeniedText is used.
        return Manifest.permission.READ_PHONE_STATE;
    }
}
