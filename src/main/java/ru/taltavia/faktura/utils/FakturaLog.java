package ru.taltavia.faktura.utils;

import android.util.Log;

import ru.taltavia.faktura.network.request.Request;

public final class FakturaLog {

	/**
	 * A way to control logs globally on the app level.
	 *
	 * @param logLevel {@link Log#VERBOSE}
	 * @return true if the app should log the {@code logLevel}
	 */
	public static boolean canLog(int logLevel) {
		return Request.START_WITH_TESTING_URL || logLevel > Log.WARN;
	}

	public static void d(String tag, String msg) {
		if (canLog(Log.DEBUG)) {
			Log.d(tag, msg);
		}
	}

	public static void v(String tag, String msg) {
		if (canLog(Log.VERBOSE)) {
			Log.v(tag, msg);
		}
	}

	public static void i(String tag, String msg) {
		if (canLog(Log.INFO)) {
			Log.i(tag, msg);
		}
	}

	public static void i(String tag, String msg, Throwable tr) {
		if (canLog(Log.INFO)) {
			Log.i(tag, msg, tr);
		}
	}

	public static void w(String tag, String msg) {
		if (canLog(Log.WARN)) {
			Log.w(tag, msg);
		}
	}

	public static void w(String tag, String msg, Throwable tr) {
		if (canLog(Log.WARN)) {
			Log.w(tag, msg, tr);
		}
	}

	public static void e(String tag, String msg) {
		if (canLog(Log.ERROR)) {
			Log.e(tag, msg);
		}
	}

	public static void e(String tag, String msg, Throwable tr) {
		if (canLog(Log.ERROR)) {
			Log.e(tag, msg, tr);
		}
	}
}
