/*
 * An exception that carries either a string resource id or a plain text message;
 * getMessage(Context) resolves a non-zero id through the context and otherwise returns the plain
 * message.
 */
package ru.taltavia.faktura.network.exception;

import android.content.Context;
import android.support.annotation.Nullable;

public class ResourcesException extends Exception {

    private int message;

    public ResourcesException(int message) {
        this.message = message;
    }

    public ResourcesException(int message, Throwable cause) {
        super(cause);
        this.message = message;
    }

    public ResourcesException(String detailMessage) {
        super(detailMessage);
    }

    @Nullable
    public String getMessage(@Nullable Context context) {
        if (message == 0) {
            return super.getMessage();
        }
        // A resource id can't be resolved without a context, so null is returned.
        if (context == null) {
            return null;
        }
        return context.getString(message);
    }
}
