package ru.taltavia.faktura.network.exception;

import android.support.annotation.StringRes;

/**
 * DataException is used for any data exceptions and errors.
 */
public final class DataException extends ResourcesException {

    private static final long serialVersionUID = -2714763392600136373L;

    /**
     * Creates new Exception with message from resources
     *
     * @param message - resource id
     */
    public DataException(@StringRes int message) {
        super(message);
    }

    /**
     * Creates new Exception with message from resources
     *
     * @param message - resource id
     * @param cause   - system exception
     */
    public DataException(@StringRes int message, Throwable cause) {
        super(message, cause);
    }

    /**
     * Creates new Exception with a text message
     *
     * @param message - message
     */
    public DataException(String message) {
        // The resource id stays 0, so getMessage(Context) returns this text even without a
        // Context.
        super(message);
    }
}
