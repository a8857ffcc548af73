package ru.taltavia.faktura.jur;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.app.Application;
import android.app.KeyguardManager;
import android.hardware.fingerprint.FingerprintManager;
import android.security.keystore.KeyGenParameterSpec;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.Key;
import java.security.KeyStoreSpi;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowFingerprintManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import ru.taltavia.stubs.Host;

/**
 * Robolectric has a fingerprint manager but no Android key store: a stand-in provider named
 * "AndroidKeyStore" keeps the generated AES keys in memory for the test.
 */
public class EntryFingerprintTest extends EntryTest {

	@Before
	public void fingerprintDevice() {
		Application app = RuntimeEnvironment.getApplication();
		Shadows.shadowOf(app).grantPermissions(Manifest.permission.USE_FINGERPRINT);
		ShadowFingerprintManager fingerprints = Shadow.extract(app.getSystemService(FingerprintManager.class));
		fingerprints.setIsHardwareDetected(true);
		fingerprints.setDefaultFingerprints(1);
		Shadows.shadowOf(app.getSystemService(KeyguardManager.class)).setIsKeyguardSecure(true);
		KeyStore.KEYS.clear();
		Security.addProvider(new KeyStore.Vendor());
	}

	@After
	public void removeKeyStore() {
		Security.removeProvider("AndroidKeyStore");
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
		assertTrue(view(R.id.fingerprint_cancel).isShown());
		touch();
		assertEquals(string(R.string.fingerprint_success), ShadowToast.getTextOfLatestToast());
		assertTrue(view(R.id.totals_view).isShown());
		restart();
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
		click(R.id.fingerprint_cancel);
		assertEquals(string(R.string.fingerprint_skip_toast), ShadowToast.getTextOfLatestToast());
		click(R.id.menu_settings);
		assertEquals(string(R.string.fingerprint_enable), text(R.id.fingerprint_block));
		click(R.id.fingerprint_block);
		assertEquals(string(R.string.fingerprint_enter_pin), text(R.id.pin_text_warning));
		pin("1112");
		assertEquals("Неверный PIN-код. Осталось попыток: 2", message());
		pin(DEVICE_PIN);
		touch();
		assertEquals(string(R.string.fingerprint_success), ShadowToast.getTextOfLatestToast());
		assertEquals(string(R.string.fingerprint_disable), text(R.id.fingerprint_block));
	}

	/** In-memory "AndroidKeyStore": AES keys made by its KeyGenerator under the spec's alias. */
	public static final class KeyStore extends KeyStoreSpi {
		static final Map<String, Key> KEYS = new HashMap<>();

		public static final class Vendor extends Provider {
			Vendor() {
				super("AndroidKeyStore", 1, "test key store");
				put("KeyStore.AndroidKeyStore", KeyStore.class.getName());
				put("KeyGenerator.AES", Generator.class.getName());
			}
		}

		public static final class Generator extends KeyGeneratorSpi {
			private String alias;

			@Override protected void engineInit(AlgorithmParameterSpec spec, SecureRandom random) {
				alias = ((KeyGenParameterSpec) spec).getKeystoreAlias();
			}

			@Override protected void engineInit(SecureRandom random) {
			}

			@Override protected void engineInit(int size, SecureRandom random) {
			}

			@Override protected SecretKey engineGenerateKey() {
				byte[] bytes = new byte[16];
				new SecureRandom().nextBytes(bytes);
				SecretKey key = new SecretKeySpec(bytes, "AES");
				KEYS.put(alias, key);
				return key;
			}
		}

		@Override public Key engineGetKey(String alias, char[] password) {
			return KEYS.get(alias);
		}

		@Override public void engineLoad(InputStream stream, char[] password) {
		}

		@Override public boolean engineContainsAlias(String alias) {
			return KEYS.containsKey(alias);
		}

		@Override public Enumeration<String> engineAliases() {
			return Collections.enumeration(KEYS.keySet());
		}

		@Override public int engineSize() {
			return KEYS.size();
		}

		@Override public boolean engineIsKeyEntry(String alias) {
			return KEYS.containsKey(alias);
		}

		@Override public void engineDeleteEntry(String alias) {
			KEYS.remove(alias);
		}

		@Override public Certificate[] engineGetCertificateChain(String alias) {
			return null;
		}

		@Override public Certificate engineGetCertificate(String alias) {
			return null;
		}

		@Override public Date engineGetCreationDate(String alias) {
			return null;
		}

		@Override public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) {
			throw new UnsupportedOperationException();
		}

		@Override public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) {
			throw new UnsupportedOperationException();
		}

		@Override public void engineSetCertificateEntry(String alias, Certificate cert) {
			throw new UnsupportedOperationException();
		}

		@Override public boolean engineIsCertificateEntry(String alias) {
			return false;
		}

		@Override public String engineGetCertificateAlias(Certificate cert) {
			return null;
		}

		@Override public void engineStore(OutputStream stream, char[] password) {
		}
	}
}
