/*
 * Keeps a static reference to the running Application so other classes can reach a context, and
 * tracks whether the current UI language is Russian, refreshing that flag on creation and on every
 * configuration change. The static accessors dereference the instance, so they only work after
 * onCreate has run.
 */
package ru.taltavia.faktura.utils;

import android.app.Application;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Build;
import android.os.LocaleList;
import android.support.annotation.Nullable;

public class CoreApp extends Application {

	protected static CoreApp instance;

	/**
	 * Nothing here assigns it; it is protected so a subclass can, and getVersionName returns null
	 * until then.
	 */
	protected static String versionName;

	private static boolean isRu;

	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;

		defineIsRu(getLanguage());
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		defineIsRu(getLanguage(newConfig));
	}

	public static String getVersionName() {
		return versionName;
	}

	protected static void defineIsRu(String language) {
		// equalsIgnoreCase returns false for null, so an empty locale list counts as not Russian.
		isRu = "ru".equalsIgnoreCase(language);
	}

	public static String getLanguage() {
		Context baseContext = instance.getBaseContext();
		// Without a base context the configuration is null, and the language then defaults to
		// "ru".
		Configuration config = baseContext == null ? null : baseContext.getResources().getConfiguration();
		return instance.getLanguage(config);
	}

	protected String getLanguage(@Nullable Configuration config) {
		if (config == null) {
			return "ru";
		}

		// Before API 24 the configuration holds one locale; from then on the first entry of the
		// locale list is used.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
			return config.locale.getLanguage();
		} else {
			LocaleList locales = config.getLocales();
			return locales.isEmpty() ? null : locales.get(0).getLanguage();
		}
	}

	public static boolean isRu() {
		return isRu;
	}

	public static Context getAppContext() {
		return instance.getApplicationContext();
	}
}
