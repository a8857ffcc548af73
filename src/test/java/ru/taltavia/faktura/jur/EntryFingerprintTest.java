/*
 * Tests fingerprint login. The @Before step makes Robolectric report fingerprint hardware, one
 * enrolled finger, USE_FINGERPRINT granted and a secure keyguard before anything launches. touch()
 * makes the shadow manager report a successful scan, then advances the main looper one second and
 * settles so the app's follow-up runs. The tests cover the offer after a PIN login, fingerprint
 * entry on the next start, and enrolment from settings after a PIN check.
 */
package ru.taltavia.faktura.jur;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.app.Application;
import android.app.KeyguardManager;
import android.hardware.fingerprint.FingerprintManager;

import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowFingerprintManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import ru.taltavia.stubs.Host;

public class EntryFingerprintTest extends EntryTest {

	@Before
	public void fingerprintDevice() {
		Application app = RuntimeEnvironment.getApplication();
		Shadows.shadowOf(app).grantPermissions(Manifest.permission.USE_FINGERPRINT);
		ShadowFingerprintManager fingerprints = Shadow.extract(app.getSystemService(FingerprintManager.class));
		fingerprints.setIsHardwareDetected(true);
		fingerprints.setDefaultFingerprints(1);
		Shadows.shadowOf(app.getSystemService(KeyguardManager.class)).setIsKeyguardSecure(true);
	}

	private void touch() {
		((ShadowFingerprintManager) Shadow.extract(activity.getSystemService(FingerprintManager.class))).authenticationSucceeds();
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		Host.settle();
	}

	@Test
	public void fingerprintOfferedAfterPinLoginLogsInOnNextStart() {
		pinDevice();
		launch();
		pin(DEVICE_PIN);
		// After a PIN login the fingerprint offer appears, with its cancel control shown.
		assertTrue(view(R.id.fingerprint_cancel).isShown());
		touch();
		assertEquals(string(R.string.fingerprint_success), ShadowToast.getTextOfLatestToast());
		assertTrue(view(R.id.totals_view).isShown());
		restart();
		// After enrolment a new start shows the fingerprint prompt, and one touch logs in.
		assertTrue(view(R.id.fingerprint).isShown());
		touch();
		assertTrue(view(R.id.totals_view).isShown());
		assertEquals("Иванов Иван Иванович", text(R.id.user));
	}

	@Test
	public void verifyPinInSettingsEnrolsFingerprint() {
		pinDevice();
		launch();
		pin(DEVICE_PIN);
		// Skipping the offer gives a toast; settings then offers to enable it.
		click(R.id.fingerprint_cancel);
		assertEquals(string(R.string.fingerprint_skip_toast), ShadowToast.getTextOfLatestToast());
		click(R.id.menu_settings);
		assertEquals(string(R.string.fingerprint_enable), text(R.id.fingerprint_block));
		click(R.id.fingerprint_block);
		assertEquals(string(R.string.fingerprint_enter_pin), text(R.id.pin_text_warning));
		// "1112" is not DEVICE_PIN "1111": the settings check counts attempts like the entry
		// screen, 2 of 3 left.
		pin("1112");
		assertEquals("Неверный PIN-код. Осталось попыток: 2", message());
		pin(DEVICE_PIN);
		touch();
		assertEquals(string(R.string.fingerprint_success), ShadowToast.getTextOfLatestToast());
		// Once enrolled, the settings entry offers disabling instead.
		assertEquals(string(R.string.fingerprint_disable), text(R.id.fingerprint_block));
	}
}
