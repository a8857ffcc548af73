package ru.taltavia.faktura.network.impl;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.ResultReceiver;
import android.support.annotation.NonNull;
import android.support.v4.util.LruCache;

import java.lang.ref.Reference;
import java.lang.ref.SoftReference;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

import ru.taltavia.faktura.network.AbstractSession;
import ru.taltavia.faktura.network.exception.ConnectionException;
import ru.taltavia.faktura.network.exception.CustomRequestException;
import ru.taltavia.faktura.network.exception.DataException;
import ru.taltavia.faktura.network.exception.ResourcesException;
import ru.taltavia.faktura.network.listener.RequestListener;
import ru.taltavia.faktura.network.request.Request;
import ru.taltavia.faktura.network.service.RequestService;
import ru.taltavia.faktura.utils.FakturaLog;

/**
 * Класс, который управляет запросами к сервису: проверяет выполняющиеся запросы, добавляет и удаляет
 * слушатели результата запроса и т.д.
 */
public class RequestManager {
	private static final String TAG = RequestManager.class.getSimpleName();

	public static final String BUNDLE_EXTRA_ERROR = "com.ftc.faktura.extra.error";
	public static final String RECEIVER_EXTRA_RESULT_TYPE = "com.ftc.faktura.extra.receiver.type";
	public static final String RECEIVER_EXTRA_PROGRESS = "com.ftc.faktura.extra.progress.bytes";
	public static final String NEW_REQUEST_TAG = "new_request_tag";

	public static final int PROGRESS_CODE = 4;

	public static final int ERROR_TYPE_CONNECTION = 1;
	public static final int ERROR_TYPE_DATA = 2;
	public static final int ERROR_TYPE_CUSTOM = 3;

	//размер кеша LRUCache
	private static final int MEMORY_CACHE_SIZE = 6;

	public static final int SUCCESS_CODE = 0;

	//Выполняющиеся запросы и их приемники
	private final HashMap<Request, RequestReceiver> mRequestReceiverMap = new HashMap<>();

	/**
	 * LruCache counts each entry as 1 by default, so at most 6 results are kept and the least
	 * recently used is evicted first.
	 */
	private final LruCache<Request, Bundle> mMemoryCache = new LruCache<>(MEMORY_CACHE_SIZE);

	protected static RequestManager sInstance;

	protected RequestManager() {
	}

	/**
	 * Lookup goes through Request.equals, which ignores reqId, so a new object with the same url,
	 * method and parameters counts as in progress.
	 */
	public final boolean isRequestInProgress(Request request) {
		return mRequestReceiverMap.containsKey(request);
	}

	/**
	 * Поиск текущих запросов по id. Считается что id запроса уникально.
	 *
	 * @param reqId id запроса
	 * @return запрос или null, если запроса с таким id нет
	 */
	public final Request getRequestInProgressById(int reqId) {
		// Linear scan; if two running requests share an id, whichever the map yields first is
		// returned.
		for (Request r : mRequestReceiverMap.keySet()) {
			if (reqId == r.getReqId())
				return r;
		}
		return null;
	}

	/**
	 * Публичный метод, выполняет запрос синхронно.
	 *
	 * @param request запрос
	 * @return bundle с данными после обработки
	 */
	public Bundle executeSync(@NonNull Request request) throws ConnectionException, DataException, CustomRequestException {
		// Runs on the calling thread and touches neither the receiver map nor the memory cache.
		AbstractSession.updateLastUpdateSessionTime();
		return RequestService.syncCall(request);
	}

	/**
	 * Запускает выполнение запроса в отдельном сервисе. После завершения запроса автоматически будет выполнен метод this.processData().
	 *
	 * @param request запрос
	 * @param ctx     Context
	 */
	protected void execute(@NonNull Request request, Context ctx) {
		final RequestListener listener = request.getListener();
		// An equal request is already running: the new object is never sent, only its listener
		// joins the running one.
		if (mRequestReceiverMap.containsKey(request)) {
			FakturaLog.d(TAG, "This request is already in progress. Adding the new listener to it.");

			//этот запрос выполняется, добавляем лисенера к запросу
			addRequestListener(listener, request);

			return;
		}

		FakturaLog.d(TAG, "Creating a new request and adding the listener to it.");

		final RequestReceiver receiver = new RequestReceiver(request);

		// Must come before addRequestListener, which drops listeners of requests that are not in
		// the map.
		mRequestReceiverMap.put(request, receiver);
		addRequestListener(listener, request);

		if (request.isCacheEnabled()) {
			Bundle b = checkRequestInCache(request);

			if (b != null) {
				// Delivered synchronously on the caller's thread; this also removes the request
				// from the map and caches the bundle.
				receiver.onReceiveResult(SUCCESS_CODE, b);
				return;
			}
		}

		Intent intent = new Intent(ctx, RequestService.class);
		// The receiver is parcelled with the intent, so the service reports its results back
		// through it.
		intent.putExtra(RequestService.INTENT_EXTRA_RECEIVER, receiver);
		intent.putExtra(RequestService.INTENT_EXTRA_REQUEST, request);

		//сервис запросов
		ctx.startService(intent);

		// Reached only when the service is started; a cache hit returns before this.
		AbstractSession.updateLastUpdateSessionTime();
	}

	/**
	 * Публичный метод, добавляет listener в список слушателей выполняющегося запроса.
	 *
	 * @param listener listener
	 * @param request  выполняющийся запрос
	 */
	public final void addRequestListener(RequestListener listener, Request request) {
		// A null listener is ignored before the request is checked, so a null request throws only
		// when a listener is given.
		if (listener == null)
			return;

		if (request == null)
			throw new IllegalArgumentException("Request cannot be null.");

		final RequestReceiver requestReceiver = mRequestReceiverMap.get(request);

		if (requestReceiver == null) {
			FakturaLog.w(TAG, "You tried to add a listener to a non-existing request.");
			return;
		}

		// Holders compare by the listener's hash code, so adding the same listener twice keeps one
		// entry.
		requestReceiver.addListenerHolder(new ListenerHolder(listener));
	}

	//Удаление listener из списка для запроса.
	public final void removeRequestListener(RequestListener listener) {
		// A null request removes the listener from every running request.
		removeRequestListener(listener, null);
	}

	//Удаление listener из сипска для запроса.
	public final void removeRequestListener(RequestListener listener, Request request) {
		if (listener == null)
			return;

		// Matches the stored holder because equality uses only the listener's hash code.
		final ListenerHolder holder = new ListenerHolder(listener);

		if (request != null) {
			final RequestReceiver requestReceiver = mRequestReceiverMap.get(request);
			if (requestReceiver != null)
				requestReceiver.removeListenerHolder(holder);
		} else {
			for (RequestReceiver receiver : mRequestReceiverMap.values()) {
				receiver.removeListenerHolder(holder);
			}
		}

	}

	public final void callListenerWithCachedData(RequestListener listener, Request request) {
		// Null when the result was evicted, never cached, or the request was restarted;
		// processData then reports "No data returned".
		Bundle bundle = mMemoryCache.get(request);

		processData(listener, request, bundle);
	}

	protected final void processData(RequestListener listener, Request request, Bundle bundle) {
		if (request == null)
			return;

		// Also reached when a holder's soft reference has been cleared.
		if (listener == null) {
			FakturaLog.w(TAG, "listener == null, request =" + request.getUrl());
			return;
		}

		if (bundle == null) {
			listener.onRequestConnectionError(request, "No data returned");
			return;
		}

		// A missing type reads as 0, the same as SUCCESS_CODE.
		int resultType = bundle.getInt(RECEIVER_EXTRA_RESULT_TYPE);
		Exception exception = (Exception) bundle.getSerializable(RequestManager.BUNDLE_EXTRA_ERROR);

		// Error codes must carry an exception; past this check the error branches get a non-null
		// one.
		if (resultType != SUCCESS_CODE && resultType != PROGRESS_CODE && exception == null) {
			listener.onRequestConnectionError(request, "No data returned");
			return;
		}

		switch (resultType) {
			case ERROR_TYPE_CONNECTION:
				// Equals compares this flag, so the request no longer equals a fresh one without
				// it.
				request.setReturnWithError(true);
				listener.onRequestConnectionError(request, getMessage(exception, listener));
				break;
			case ERROR_TYPE_DATA:
				request.setReturnWithError(true);
				listener.onRequestConnectionError(request, getMessage(exception, listener));
				break;
			case ERROR_TYPE_CUSTOM:
				// ERROR_TYPE_CUSTOM results must carry a CustomRequestException, or the cast
				// fails.
				listener.onRequestCustomError(request, (CustomRequestException) exception);
				break;
			case PROGRESS_CODE:
				listener.onProgress(bundle.getDouble(RECEIVER_EXTRA_PROGRESS));
				break;
			default:
				// Runs for SUCCESS_CODE and any code not listed above, before the listener sees
				// the data.
				checkCache(bundle);
				listener.onRequestFinished(request, bundle);
				break;
		}
	}

	protected final String getMessage(Exception exception, RequestListener listener) {
		// ResourcesException needs the listener's context to build its text.
		return exception instanceof ResourcesException ? ((ResourcesException) exception).getMessage(listener.getContext()) : exception.getMessage();
	}

	protected void checkCache(Bundle bundle) {
	}


	/**
	 * By default nothing is found, so execute always starts the service unless a subclass
	 * overrides this.
	 */
	protected Bundle checkRequestInCache(Request request) {
		return null;
	}

	/**
	 * Holds the listener softly, so a pending request does not keep it alive; two listeners with
	 * the same hash code are treated as one.
	 */
	protected final class ListenerHolder {
		private final int mHashCode;
		private final Reference<RequestListener> mListenerRef;

		ListenerHolder(RequestListener listener) {
			mListenerRef = new SoftReference<>(listener);
			mHashCode = 31 + listener.hashCode();
		}

		void onRequestFinished(boolean removeFromManager, Request request, Bundle bundle) {
			// Removing an absent key does nothing, so it is fine for every holder to repeat it.
			if (removeFromManager)
				mRequestReceiverMap.remove(request);

			processData(mListenerRef.get(), request, bundle);
		}

		@Override
		public boolean equals(Object o) {
			if (o instanceof ListenerHolder) {
				ListenerHolder holder = (ListenerHolder) o;
				return mHashCode == holder.mHashCode;
			}
			return false;
		}

		@Override
		public int hashCode() {
			return mHashCode;
		}
	}

	/**
	 * Приемник для обработки данных в запросе.
	 */
	protected final class RequestReceiver extends ResultReceiver {

		private final Request mRequest;

		private final Set<ListenerHolder> mListenerHolderSet;

		RequestReceiver(Request request) {

			// Results sent by the service through this receiver are handled on the main thread.
			super(new Handler(Looper.getMainLooper()));

			mRequest = request;

			// Iterating a synchronized set still needs the explicit lock taken in onReceiveResult.
			mListenerHolderSet = Collections.synchronizedSet(new HashSet<ListenerHolder>());

			//remove current request from the cache
			mMemoryCache.remove(request);
		}

		/**
		 * Добавляет listener в список слушателей запроса.
		 *
		 * @param listenerHolder {@link ListenerHolder} of listener
		 */
		void addListenerHolder(ListenerHolder listenerHolder) {
			synchronized (mListenerHolderSet) {
				mListenerHolderSet.add(listenerHolder);
			}
		}

		/**
		 * Удаляет listener из списка слушателей запроса.
		 *
		 * @param listenerHolder {@link ListenerHolder} of listener
		 */
		void removeListenerHolder(ListenerHolder listenerHolder) {
			synchronized (mListenerHolderSet) {
				mListenerHolderSet.remove(listenerHolder);
			}
		}

		@Override
		public void onReceiveResult(int resultCode, Bundle resultData) {
			// Progress leaves the request in the map and the cache untouched; only a final result
			// ends it.
			boolean isProgress = resultCode == PROGRESS_CODE;
			if (!isProgress) {
				Request newRequest = resultData.getParcelable(NEW_REQUEST_TAG);
				// Must happen before the parameters are replaced below, because equals compares
				// them and the key would no longer be found.
				mRequestReceiverMap.remove(mRequest);

				if (newRequest != null) {
					mRequest.addActions(newRequest.needAdditionalActions());
					mRequest.setParametersFromNewRequest(newRequest);
				}

				// Cached under the request after it has taken the parameters from the service's
				// copy.
				mMemoryCache.put(mRequest, resultData);
			}

			synchronized (mListenerHolderSet) {
				// Listeners are called under the lock, over a copy of the set, so a callback may add
				// or remove a listener of this same request.
				for (ListenerHolder holder : mListenerHolderSet.toArray(new ListenerHolder[0])) {
					// The request already left the map above; a listener may have restarted it since,
					// and its new receiver stays.
					holder.onRequestFinished(false, mRequest, resultData);
				}
			}
		}
	}
}
