/*
 * Application class that creates the Session at startup, records the version name and application
 * code, and registers a lifecycle handler that tracks the current BaseActivity. getContext, and
 * through it both preference accessors, use that activity's base context when there is one and the
 * application context otherwise.
 */
package ru.taltavia.faktura.jur.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentActivity;
import android.support.v4.util.Pair;

import ru.taltavia.faktura.jur.BuildConfig;
import ru.taltavia.faktura.jur.R;
import ru.taltavia.faktura.jur.datamanager.Session;
import ru.taltavia.faktura.jur.model.Bank;
import ru.taltavia.faktura.jur.model.LoginInfo;
import ru.taltavia.faktura.jur.model.Organization;
import ru.taltavia.faktura.jur.ui.activity.BaseActivity;
import ru.taltavia.faktura.utils.CoreApp;

public class FakturaApp extends CoreApp {
    /**
     * Registered in onCreate. getCurrentBaseActivity and getContext read the activity it tracks.
     */
    private ActivityLifecycleHandler callbacks = new ActivityLifecycleHandler();

    private static String applicationCode;

    public static final String APP_PREFS = "app_preference";
    public static final String KEY_PREFS = "key_preference";

    @Override
    public void onCreate() {
        super.onCreate();

        // Instantiate session
        Session.getInstance();

        versionName = BuildConfig.VERSION_NAME;
        // The field is static, so getApplicationCode returns null until onCreate has run.
        applicationCode = getString(R.string.applicationCode);

        registerActivityLifecycleCallbacks(callbacks);
    }

    @Nullable
    public BaseActivity getCurrentBaseActivity() {
        return callbacks.getBaseActivity();
    }

    public ActivityLifecycleHandler getCallbacks() {
        return callbacks;
    }

    public boolean isPochtabank() {
        // Returns false here. The hook methods below also do nothing, so any behaviour must come
        // from an override.
        return false;
    }

    public void onClientChanged(Pair<Organization, Bank> clientInfoPair) {
        // hook
    }

    public void onNewSession(String sessionId) {
        // hook
    }

    public void onLogin(LoginInfo loginInfo) {
        // hook
    }

    public static FakturaApp getInstance() {
        return (FakturaApp) instance;
    }

    public static SharedPreferences getPrefs() {
        return getContext().getSharedPreferences(APP_PREFS, Context.MODE_PRIVATE);
    }

    /**
     * Separate preferences file where CryptoHelper keeps the Base64 IVs.
     */
    public static SharedPreferences getKeysPrefs() {
        return getContext().getSharedPreferences(KEY_PREFS, Context.MODE_PRIVATE);
    }

    public static String getApplicationCode() {
        return applicationCode;
    }

    public static Context getContext() {
        final FragmentActivity baseActivity = ((FakturaApp)instance).getCurrentBaseActivity();
        return (baseActivity == null ) ? instance.getApplicationContext() : baseActivity.getBaseContext();
    }
}
