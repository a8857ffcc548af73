/*
 * Host: the part of an Android device that Robolectric leaves out. Robolectric records
 * startService without running the service, so this runs the app's RequestService for each
 * intent the app started, as the device would, and runs the main looper until the requests have
 * come back. Used by AppStart and the tests.
 */
package ru.taltavia.stubs;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import java.security.Security;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.util.ReflectionHelpers;

import ru.taltavia.faktura.network.service.RequestService;

public final class Host {

	private static ServiceController<RequestService> service;
	private static Application application;
	private static int startId;

	static {
		// Android's default key store type, which the app's KeyStoreClient reads with.
		Security.setProperty("keystore.type", "BKS");
		// The device's key store; one sandbox's class replaces another's.
		Security.removeProvider("AndroidKeyStore");
		Security.addProvider(new DeviceKeyStore.Vendor());
	}

	private Host() {
	}

	/** Runs started services and the main looper until no request is pending. */
	public static void settle() {
		Application app = RuntimeEnvironment.getApplication();
		if (app != application) {
			application = app;
			service = null;
		}
		ShadowApplication shadow = Shadows.shadowOf(app);
		long deadline = System.currentTimeMillis() + 15000;
		int quiet = 0;
		while (quiet < 3 && System.currentTimeMillis() < deadline) {
			Shadows.shadowOf(Looper.getMainLooper()).idle();
			Intent intent = shadow.getNextStartedService();
			if (intent != null) {
				if (service == null) {
					service = Robolectric.buildService(RequestService.class, intent).create();
				}
				service.withIntent(intent).startCommand(0, ++startId);
				quiet = 0;
			} else if (service != null && (Integer) ReflectionHelpers.getField(service.get(), "pending") > 0) {
				quiet = 0;
				sleep();
			} else {
				quiet++;
			}
		}
	}

	private static void sleep() {
		try {
			Thread.sleep(5);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}
}
