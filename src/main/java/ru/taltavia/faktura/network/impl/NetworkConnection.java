package ru.taltavia.faktura.network.impl;

import android.os.Bundle;
import android.os.ResultReceiver;

import ru.taltavia.faktura.network.exception.ConnectionException;
import ru.taltavia.faktura.network.exception.CustomRequestException;
import ru.taltavia.faktura.network.exception.DataException;
import ru.taltavia.faktura.network.request.Request;

/**
 * Выполняет один запрос. Вся работа делается в NetworkConnectionImpl.
 */
public final class NetworkConnection {

    /**
     * The constant names are sent as the HTTP method.
     */
    public enum Method {
        GET, POST, PUT, DELETE
    }

    /**
     * Receives the outcome of a request; progress is reported for file uploads.
     */
    public interface Handler {
        Bundle sendSuccess(ResultReceiver receiver, Bundle bundle, Request request);

        Bundle sendProgress(ResultReceiver receiver, double progressBytes);

        Bundle sendFailure(ResultReceiver receiver, Exception e, Request request, int type);
    }

    private final Handler handler;
    private final ResultReceiver receiver;
    private final Request request;

    public NetworkConnection(Handler handler, ResultReceiver receiver, Request request) {
        this.handler = handler;
        this.receiver = receiver;
        this.request = request;
    }

    public Bundle execute() throws ConnectionException, DataException, CustomRequestException {
        return NetworkConnectionImpl.execute(handler, receiver, request);
    }
}
