package ru.taltavia.faktura.network.listener;

import android.content.Context;
import android.os.Bundle;

import ru.taltavia.faktura.network.exception.CustomRequestException;
import ru.taltavia.faktura.network.request.Request;

/**
 * Слушатель результата запроса. Вызывается в главном потоке.
 */
public interface RequestListener {

	void onRequestFinished(Request request, Bundle resultData);

	void onRequestConnectionError(Request request, String textError);

	void onRequestCustomError(Request request, CustomRequestException exception);

	void onProgress(double percentsDone);

	Context getContext();

	/**
	 * Kind of listener; a retry from an error dialog picks the failed request whose listener has
	 * the dialog's request code as its type.
	 */
	int getType();
}
