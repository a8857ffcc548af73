/*
 * Holds the user's session data as a singleton over AbstractSession, backed by the keys
 * preferences. parse reads sessionId, instanceId and timeout from a server response, hands them to
 * applyParameters and then tells the application about the new session. checkSession and
 * containsFragmentRequiredSession let an activity decide, from the fragments it shows, whether to
 * log out or whether a session is needed. expire logs out at once while the app is in the
 * foreground and otherwise only marks the session expired.
 */
package ru.taltavia.faktura.jur.datamanager;

import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.util.List;

import ru.taltavia.faktura.jur.ui.activity.BaseActivity;
import ru.taltavia.faktura.jur.utils.FakturaApp;
import ru.taltavia.faktura.network.AbstractSession;
import ru.taltavia.faktura.utils.FakturaLog;

/**
 * Класс для работы с данными сессии пользователя.
 */
public class Session extends AbstractSession {

    private Session() {
        super(FakturaApp.getKeysPrefs());
    }

    public static Session getInstance() {
        if (instance == null) {
            instance = new Session();
        }
        return (Session) instance;
    }

    public static String getInstanceId() {
        return getInstance().instanceId;
    }

    public static void parse(JsonElement response) {
        // Responses that are not JSON objects are ignored and leave the session unchanged.
        if (!(response instanceof JsonObject)) return;
        JsonObject jResponse = ((JsonObject) response);
        JsonElement sessionJson = jResponse.get("sessionId");
        JsonElement instanceJson = jResponse.get("instanceId");
        JsonElement timeoutJson = jResponse.get("timeout");
        // All three keys must be present, since get returns null for a missing key; a present
        // non-primitive value yields a null id, and a timeout that is not a number becomes 0.
        String newSession = sessionJson.isJsonPrimitive() ? sessionJson.getAsString() : null;
        String newInstance = instanceJson.isJsonPrimitive() ? instanceJson.getAsString() : null;
        int newTimeout = (timeoutJson.isJsonPrimitive() && ((JsonPrimitive) timeoutJson).isNumber()) ? timeoutJson.getAsInt() : 0;
        applyParameters(FakturaApp.getKeysPrefs(), newSession, newInstance, newTimeout);
        // The app is notified only after the parameters are applied, and the session id it
        // receives may be null.
        FakturaApp.getInstance().onNewSession(newSession);
    }

    public static void checkSession(@NonNull BaseActivity activity, @NonNull Fragment fragment) {
        boolean sessionReset = false;
        // Only a fragment implementing ResetHost that reports needReset leads to a logout, and
        // only while logged() is true.
        if (fragment instanceof ResetHost && ((ResetHost) fragment).needReset()) {
            sessionReset = true;
        }
        if (sessionReset && logged()) {
            activity.onLogout(false, true);
        }
    }

    public static boolean containsFragmentRequiredSession(@NonNull BaseActivity activity) {
        FragmentManager fm = activity.getSupportFragmentManager();
        List<Fragment> fragments = fm.getFragments();
        if (fragments != null) {
            for (Fragment fragment : fragments) {
                // Null and not-added entries are skipped; the first added AvailableHost not
                // available without a session yields true, and other fragments never count.
                if (fragment != null && fragment.isAdded() && fragment instanceof AvailableHost) {
                    if (!((AvailableHost) fragment).availableWithoutSession()) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    @Override
    protected void expire() {
        FakturaApp app = FakturaApp.getInstance();
        /* Если приложение в фокусе */
        if (app.getCallbacks().isApplicationInForeground()) {
            BaseActivity activity = app.getCurrentBaseActivity();
            if (activity != null) {
                activity.onLogout(true, false);
                FakturaLog.d("Session:", "expire in foreground");
            }
        } else {
            // In the background only the expired flag is set; no logout happens here.
            expired = true;
            FakturaLog.d("Session:", "expire in background");
        }
    }

    public static void clearInstanceId() {
        // Clears the instance id in the same keys preferences that parse writes to.
        clearInstanceId(FakturaApp.getKeysPrefs());
    }
}
