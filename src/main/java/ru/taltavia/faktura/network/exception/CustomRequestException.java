package ru.taltavia.faktura.network.exception;

import android.os.Bundle;
import android.support.annotation.NonNull;

/**
 * Ошибка, которую сервер вернул в ответе с ненулевым кодом.
 */
public class CustomRequestException extends Exception {

    private static final long serialVersionUID = 3619812456230984470L;

    private final int errorCode;

    /**
     * Bundle is not Serializable, so the details are not kept when the exception is serialized.
     */
    private transient Bundle details;

    public CustomRequestException(int code, String message) {
        super(message);
        errorCode = code;
    }

    public int getErrorCode() {
        return errorCode;
    }

    /**
     * Never null: an empty bundle is returned when no details were set.
     */
    @NonNull
    public Bundle getDetails() {
        if (details == null) {
            details = new Bundle();
        }
        return details;
    }

    public CustomRequestException setDetails(Bundle details) {
        this.details = details;
        return this;
    }
}
