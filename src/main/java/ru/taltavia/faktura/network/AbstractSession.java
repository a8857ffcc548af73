/*
 * Keeps one process-wide login session in a static instance that subclasses create, and exposes it
 * through static methods that do nothing or answer null/false until that instance exists.
 * applyParameters stores the session id and timeout, restarts the expiry timer and saves the
 * instance id to SharedPreferences, encrypted with KeyStoreClient or as plain text if encryption
 * fails; the constructor reads it back the same way. updateLastUpdateSessionTime reposts a delayed
 * Handler message, so expire() runs only after timeout seconds pass without another update. The
 * Handler is created with the instance, so it and expire() use the creating thread's Looper.
 */
package ru.taltavia.faktura.network;

import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import ru.taltavia.faktura.network.exception.DataException;
import ru.taltavia.faktura.security.KeyStoreClient;

public abstract class AbstractSession {

    protected static AbstractSession instance;
    private static final String INSTANCE_ID_PREFS = "app_preference";

    private static final int MIN_SESSION_TIME_IN_SECONDS = 60;
    protected String instanceId;
    protected boolean expired;
    private String sessionId;
    private int timeout;
    private Handler handler = new ExpiryHandler();

    protected AbstractSession(SharedPreferences sharedPreferences) {
        String stored = sharedPreferences.getString(INSTANCE_ID_PREFS, null);
        try {
            // A DataException leaves the value as read, so an id that applyParameters saved
            // unencrypted after its own encryption failed still loads.
            stored = KeyStoreClient.decrypt(stored);
        } catch (DataException e) {
            // use the stored value as plain text
        }
        instanceId = stored;
    }

    protected static void applyParameters(SharedPreferences sharedPreferences, String plainSessionId, String plainInstanceId, int timeout) {
        if (instance == null) {
            return;
        }
        instance.sessionId = plainSessionId;
        instance.timeout = timeout;
        updateLastUpdateSessionTime();

        // A null or empty instance id keeps the stored one, while the session id and timeout above
        // are still applied.
        if (TextUtils.isEmpty(plainInstanceId)) {
            return;
        }

        String stored;
        instance.instanceId = plainInstanceId;
        try {
            stored = KeyStoreClient.encrypt(plainInstanceId);
        } catch (DataException e) {
            stored = plainInstanceId;
        }
        // apply() commits the edit in memory at once and writes it to disk asynchronously.
        sharedPreferences.edit().putString(INSTANCE_ID_PREFS, stored).apply();
    }

    protected static void clearInstanceId(SharedPreferences sharedPreferences) {
        sharedPreferences.edit().remove(INSTANCE_ID_PREFS).apply();
        if (instance != null) {
            instance.instanceId = null;
        }
    }

    public static boolean logged() {
        return instance != null && !TextUtils.isEmpty(instance.sessionId);
    }

    public static boolean expired() {
        // The expired flag counts only while a session id is set.
        return instance != null && !TextUtils.isEmpty(instance.sessionId) && instance.expired;
    }

    /**
     * @return sessionId if session is active
     */
    public static String getSessionId() {
        return instance == null ? null : instance.sessionId;
    }

    public static void resetSession() {
        if (instance == null) {
            return;
        }
        instance.sessionId = null;
        instance.timeout = 0;
        // With timeout now 0 this call only cancels a pending expiry message.
        updateLastUpdateSessionTime();
        instance.expired = false;
    }

    public static void updateLastUpdateSessionTime() {
        if (instance == null) {
            return;
        }
        instance.handler.removeMessages(ExpiryHandler.MESSAGE_CODE);
        // Only timeouts over 60 seconds arm the timer: 60 arms nothing, while 300 posts the
        // message with a 300000 ms delay.
        if (instance.timeout > MIN_SESSION_TIME_IN_SECONDS) {
            instance.handler.sendEmptyMessageDelayed(ExpiryHandler.MESSAGE_CODE, instance.timeout * 1000);
        }
    }

    protected abstract void expire();

    private static class ExpiryHandler extends Handler {
        static final int MESSAGE_CODE = 1;

        @Override
        public void handleMessage(Message msg) {
            // Messages with any other code are ignored.
            if (msg.what != MESSAGE_CODE)
                return;
            if (instance != null) {
                instance.expire();
            }
        }
    }

    public interface ResetHost {
        boolean needReset();
    }

    public interface AvailableHost {
        boolean availableWithoutSession();
    }
}
