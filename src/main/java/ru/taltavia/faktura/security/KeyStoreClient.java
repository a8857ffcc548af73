/*
 * Loads a key store from an app-private file and uses the key pair stored under one alias to
 * RSA-decrypt and RSA-encrypt Base64 strings, and to unwrap a Triple-DES key that then decrypts a
 * CBC message. Every key lookup reopens and reloads the file, so the file must already exist in
 * internal storage and CoreApp must have been created, since the file is opened through its
 * context. Failures in the cipher methods are rethrown as DataException carrying a string resource
 * id.
 */
package ru.taltavia.faktura.security;

import android.text.TextUtils;
import android.util.Base64;

import java.io.FileInputStream;
import java.io.IOException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESedeKeySpec;
import javax.crypto.spec.IvParameterSpec;

import ru.taltavia.faktura.R;
import ru.taltavia.faktura.network.Constants;
import ru.taltavia.faktura.network.exception.DataException;
import ru.taltavia.faktura.utils.CoreApp;

public class KeyStoreClient {

	private static final String ASYMM_CIPHER_ALGORITHM = "RSA/NONE/PKCS1Padding";

	public static final String ASYMM_ALGORITHM = "RSA";

	private static final String SYMM_CIPHER_ALGORITHM = "DESede/CBC/PKCS5Padding";

	private static final String SYMM_ALGORITHM = "DESede";

	public static final String APP_KEY_NAME = "app.key";

	public static final String APP_PASSWORD = "12345";

	public static final String APP_ALIAS = "public";

	public static final int KEY_GENERATION_ERROR = R.string.error_key_generation;

	private static final int DECRYPT_ERROR = R.string.error_decrypt_message;

	private static final int ENCRYPT_ERROR = R.string.error_encrypt_message;

	/**
	 * Reads the file with the platform's default key store type, so the file must have been
	 * written in that format or load throws; the same password opens the store and its key entry.
	 */
	private static KeyStore getAppTrustStore() throws KeyStoreException, IOException, CertificateException, NoSuchAlgorithmException {
		KeyStore ts = KeyStore.getInstance(KeyStore.getDefaultType());
		FileInputStream stream = CoreApp.getAppContext().openFileInput(APP_KEY_NAME);
		ts.load(stream, APP_PASSWORD.toCharArray());
		stream.close();
		return ts;
	}

	public static PrivateKey getAppPrivateKey() throws DataException, CertificateException, NoSuchAlgorithmException, KeyStoreException, IOException, UnrecoverableKeyException {
		// getKey returns null when the alias is absent, so callers can receive null here.
		return (PrivateKey) getAppTrustStore().getKey(APP_ALIAS, APP_PASSWORD.toCharArray());
	}

	public static PublicKey getAppPublicKey() throws CertificateException, NoSuchAlgorithmException, KeyStoreException, IOException {
		// The public key is taken from the certificate stored under the alias; if the alias is
		// absent, getCertificate returns null and this line throws NullPointerException.
		return getAppTrustStore().getCertificate(APP_ALIAS).getPublicKey();
	}

	public static String decrypt(String message) throws DataException {

		String result = null;

		// Null or empty input returns null before the key store is touched, so callers must handle
		// a null result.
		if (TextUtils.isEmpty(message)) {
			return null;
		}

		byte[] messageByte = Base64.decode(message, Base64.DEFAULT);

		try {
			Cipher cipher = Cipher.getInstance(ASYMM_CIPHER_ALGORITHM);
			cipher.init(Cipher.DECRYPT_MODE, getAppPrivateKey());
			byte[] buff = cipher.doFinal(messageByte);

			if (buff == null) {
				return "";
			}

			result = new String(buff, Constants.UTF_8);

		} catch(Exception e) {
			e.printStackTrace();
			// Any failure, from bad Base64 to a missing key file, is reported with the same
			// decryption error resource.
			throw new DataException(DECRYPT_ERROR, e);
		}

		return result;
	}

	public static String encrypt(String message) throws DataException {

		try {
			Cipher cipher = Cipher.getInstance(ASYMM_CIPHER_ALGORITHM);
			cipher.init(Cipher.ENCRYPT_MODE, getAppPublicKey());
			byte[] buff = cipher.doFinal(message.getBytes(Constants.UTF_8));
			// Base64.DEFAULT breaks output every 76 characters, so line breaks are stripped to
			// give one line; a 2048-bit key yields 256 bytes, or 344 characters. PKCS1 padding
			// limits input to the key size minus 11 bytes, 245 for that key, and longer text
			// throws.
			return Base64.encodeToString(buff, Base64.DEFAULT).replaceAll("[\r\n]","");
		} catch(Exception e) {
			e.printStackTrace();
			throw new DataException(ENCRYPT_ERROR, e);
		}
	}

	/**
	 * keyBase64 is a Triple-DES key encrypted with the app's RSA public key; messageBase64 is the
	 * payload encrypted with that key in CBC mode.
	 */
	public static String decryptMessage(String ivStr, String keyBase64, String messageBase64) throws DataException {

		try {
			Cipher cipher = Cipher.getInstance(ASYMM_CIPHER_ALGORITHM);
			cipher.init(Cipher.DECRYPT_MODE, getAppPrivateKey());
			byte[] keyBytes = cipher.doFinal(Base64.decode(keyBase64, Base64.DEFAULT));

			// DESedeKeySpec uses the first 24 bytes of the unwrapped key and throws if fewer are
			// present.
			SecretKey key = SecretKeyFactory.getInstance(SYMM_ALGORITHM).generateSecret(new DESedeKeySpec(keyBytes));

			// The IV is taken from the first 8 bytes of the raw string
			IvParameterSpec iv = new IvParameterSpec(ivStr.getBytes(Constants.UTF_8), 0, 8);

			// ivStr must encode to at least 8 UTF-8 bytes, or the IV constructor throws before the
			// cipher is set up.
			Cipher desCipher = Cipher.getInstance(SYMM_CIPHER_ALGORITHM);
			desCipher.init(Cipher.DECRYPT_MODE, key, iv);

			byte[] encrypted = Base64.decode(messageBase64, Base64.DEFAULT);
			byte[] decrypted = desCipher.doFinal(encrypted);

			return new String(decrypted, Constants.UTF_8);

		} catch (Exception e) {
			// Unlike the other methods, the stack trace is not printed before wrapping.
			throw new DataException(DECRYPT_ERROR, e);
		}
	}
}
