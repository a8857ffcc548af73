/*
 * Runs a Request on a worker thread of the service and reports the outcome to a ResultReceiver as
 * a result code plus a Bundle. The Request and the receiver both come from the intent extras. If
 * the request reports pending additional actions, its preprocess step may answer locally;
 * otherwise NetworkConnection executes it with this service passed in as the handler. syncCall
 * follows the same preprocess-then-execute path on the caller's thread, with no receiver. When the
 * request's needAdditionalActions value changes during the call, the request itself is attached to
 * the result under NEW_REQUEST_TAG.
 */
package ru.taltavia.faktura.network.service;

import android.content.Intent;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import ru.taltavia.faktura.network.exception.ConnectionException;
import ru.taltavia.faktura.network.exception.CustomRequestException;
import ru.taltavia.faktura.network.exception.DataException;
import ru.taltavia.faktura.network.impl.NetworkConnection;
import ru.taltavia.faktura.network.impl.RequestManager;
import ru.taltavia.faktura.network.request.Request;
import ru.taltavia.faktura.utils.FakturaLog;

/**
 * Сервис для отправки запросов.
 * Делает запрос на сервер, обрабатывает ответ.
 * В зависимости от ошибки, рассылает её с остатком действий рецийверу.
 * Рецийвер может обрабатывать уведомления как об ошибках так и об успешных
 * запросах.
 */

public final class RequestService extends MultiThreadedIntentService
        implements NetworkConnection.Handler {

    public static final String INTENT_EXTRA_REQUEST = "com.ftc.faktura.extra.request";
    public static final String INTENT_EXTRA_RECEIVER = "com.ftc.faktura.extra.receiver";
    private static final String LOG_TAG = RequestService.class.getSimpleName();

    @Override
    protected void onHandleIntent(@NonNull Intent intent) {
        Request request = intent.getParcelableExtra(INTENT_EXTRA_REQUEST);
        ResultReceiver receiver = intent.getParcelableExtra(INTENT_EXTRA_RECEIVER);

        // Snapshot taken before any work so it can be compared afterwards: with before = 1 and 0
        // after execution, the values differ and the updated request is sent back; if they are
        // equal, null is passed and nothing is attached.
        int before = request.needAdditionalActions();
        try {
            if (before != 0) {
                // A non-null Bundle from preprocess is reported as success and ends the call with
                // no network request; null falls through to the connection.
                Bundle result = request.preprocess();
                if (result != null) {
                    sendSuccess(receiver, result, null);
                    return;
                }
            }
            Bundle result = new NetworkConnection(this, receiver, request).execute();
            sendSuccess(receiver, result,
                    before == request.needAdditionalActions() ? null : request);
        } catch (ConnectionException e) {
            FakturaLog.e(LOG_TAG, "ConnectionException", e);
            sendFailure(receiver, e, before == request.needAdditionalActions() ? null : request, RequestManager.ERROR_TYPE_CONNECTION);
        } catch (DataException e) {
            FakturaLog.e(LOG_TAG, "DataException", e);
            sendFailure(receiver, e, before == request.needAdditionalActions() ? null : request, RequestManager.ERROR_TYPE_DATA);
        } catch (CustomRequestException e) {
            FakturaLog.w(LOG_TAG, "Custom Exception", e);
            // Custom errors never carry the request back, even if its pending actions changed.
            sendFailure(receiver, e, null, RequestManager.ERROR_TYPE_CUSTOM);
        } catch (RuntimeException e) {
            FakturaLog.e(LOG_TAG, "RuntimeException", e);
            // Any other runtime error is reported as a data error with no exception object in the
            // bundle.
            sendFailure(receiver, null, null, RequestManager.ERROR_TYPE_DATA);
        }
    }

    /**
     * Unlike onHandleIntent, checked exceptions propagate to the caller and runtime exceptions are
     * not caught; the result is returned directly instead of being sent.
     */
    public static Bundle syncCall(@NonNull Request request) throws ConnectionException, DataException, CustomRequestException {
        if (request.needAdditionalActions() != 0) {
            Bundle result = request.preprocess();
            if (result != null) {
                return result;
            }
        }
        return new NetworkConnection(null, null, request).execute();
    }

    @Override
    public Bundle sendSuccess(@Nullable ResultReceiver receiver,
                              @Nullable Bundle bundle, @Nullable Request request) {
        // The request is attached only when it is non-null, creating a Bundle if execution
        // returned none.
        if (request != null) {
            if (bundle == null) {
                bundle = new Bundle();
            }
            bundle.putParcelable(RequestManager.NEW_REQUEST_TAG, request);
        }
        return sendResult(receiver, bundle, RequestManager.SUCCESS_CODE);
    }

    @Override
    public Bundle sendProgress(@Nullable ResultReceiver receiver, double progressBytes) {
        Bundle b = new Bundle();
        b.putDouble(RequestManager.RECEIVER_EXTRA_PROGRESS, progressBytes);
        // Progress, like failure, also stores its result type inside the bundle; success does not.
        b.putInt(RequestManager.RECEIVER_EXTRA_RESULT_TYPE, RequestManager.PROGRESS_CODE);
        return sendResult(receiver, b, RequestManager.PROGRESS_CODE);
    }

    @Override
    public Bundle sendFailure(@Nullable ResultReceiver receiver,
                              @Nullable Exception e, @Nullable Request request, int type) {
        Bundle extras = new Bundle();
        extras.putInt(RequestManager.RECEIVER_EXTRA_RESULT_TYPE, type);
        // The exception and request are stored even when null, so the receiver can read the keys
        // without checking for them first.
        extras.putSerializable(RequestManager.BUNDLE_EXTRA_ERROR, e);
        extras.putParcelable(RequestManager.NEW_REQUEST_TAG, request);
        return sendResult(receiver, extras, type);
    }

    private Bundle sendResult(ResultReceiver receiver, Bundle result, int resultCode) {
        FakturaLog.d(LOG_TAG, "sendResult : " + (resultCode == RequestManager.SUCCESS_CODE ? "Success" : "Failure"));
        // With no receiver, nothing is sent, and the returned bundle may still be null when
        // sendSuccess had neither a bundle nor a request.
        if (receiver != null) {
            if (result == null) {
                result = new Bundle();
            }
            receiver.send(resultCode, result);
        }
        return result;
    }
}
