package ru.taltavia.faktura.network.exception;

import android.support.annotation.StringRes;

import java.net.HttpURLConnection;

/**
 * ConnectionException is used for any network and server connection exceptions and errors.
 */
public final class ConnectionException extends ResourcesException {

    private static final long serialVersionUID = 8332239194179834181L;

    private String mRedirectionUrl;

    /**
     * -1 means no HTTP status is known, as with the resource-only and cause constructors.
     */
    private int mStatusCode = -1;

    /**
     * Creates new Exception with message from resources
     *
     * @param message - resource id
     */
    public ConnectionException(@StringRes int message) {
        super(message);
    }

    /**
     * Creates new Exception with message from resources
     *
     * @param message    - resource id
     * @param statusCode - http status code
     */
    public ConnectionException(@StringRes int message, int statusCode) {
        super(message);
        mStatusCode = statusCode;
    }

    /**
     * Creates new Exception with message from resources
     *
     * @param message - resource id
     * @param cause   - system exception
     */
    public ConnectionException(@StringRes int message, Throwable cause) {
        super(message, cause);
    }

    /**
     * Special exception for sending redirection url
     */
    public ConnectionException(String message, String url) {
        // Takes a text message, not a resource id. The status is fixed at 301, so callers can
        // detect a redirect by getStatusCode and read the target from getRedirectionUrl.
        super(message);
        mRedirectionUrl = url;
        mStatusCode = HttpURLConnection.HTTP_MOVED_PERM;
    }

    public String getRedirectionUrl() {
        return mRedirectionUrl;
    }

    /**
     * @return http status code
     */
    public int getStatusCode() {
        return mStatusCode;
    }
}
