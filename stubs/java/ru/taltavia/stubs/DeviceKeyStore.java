/*
 * DeviceKeyStore: the device's "AndroidKeyStore", which Robolectric lacks. It keeps the AES keys
 * made by its KeyGenerator in memory under the alias of the KeyGenParameterSpec, as the app's
 * FingerprintModule and CryptoHelper use them. Host registers it.
 */
package ru.taltavia.stubs;

import android.security.keystore.KeyGenParameterSpec;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.Key;
import java.security.KeyStoreSpi;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

public final class DeviceKeyStore extends KeyStoreSpi {
	static final Map<String, Key> KEYS = new HashMap<>();

	public static final class Vendor extends Provider {
		public Vendor() {
			super("AndroidKeyStore", 1, "device key store stand-in");
			put("KeyStore.AndroidKeyStore", DeviceKeyStore.class.getName());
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
			// Always makes a 128-bit key here, ignoring the spec's key size, purposes and
			// authentication rules that AndroidKeyStore enforces; getEncoded also returns its
			// bytes, where device keys give none.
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

	/**
	 * Gives null in this stub, unlike the device key store, which returns the date the entry was
	 * made.
	 */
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
