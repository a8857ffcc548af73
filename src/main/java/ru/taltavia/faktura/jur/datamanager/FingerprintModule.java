/*
 * Keeps the user's PIN encrypted with an AES/CBC/PKCS7 key in the Android Keystore that requires
 * user authentication, so the cipher works only after fingerprint authentication of its
 * CryptoObject. For saving, getCryptoObject(Cipher.ENCRYPT_MODE) generates the key; after
 * authentication encryptPin stores the ciphertext and IV in the keys preferences. For entry,
 * getCryptoObject in decrypt mode starts the cipher with the stored IV, and decryptPin runs after
 * authentication. The cipher is cached until resetCipher, and key, cipher or decrypt failures
 * clear the saved PIN.
 */
package ru.taltavia.faktura.jur.datamanager;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Base64;

import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;

import ru.taltavia.faktura.jur.utils.FakturaApp;
import ru.taltavia.faktura.jur.utils.PermissionUtils;
import ru.taltavia.faktura.network.Constants;

public class FingerprintModule {

    private static final String PIN_KEY = "pkpr";
    private static final String ENC_IV_KEY = "encryptionIv";
    private static final String F_KEY_NAME = "nm_ykfe";

    /**
     * Shared by initCipher, encryptPin and decryptPin; it must be set up through getCryptoObject
     * and authenticated before doFinal is called.
     */
    private Cipher mCipher;
    private SharedPreferences mSharedPreferences;
    private FingerprintManager.CryptoObject mCryptoObject;

    public FingerprintModule() {
        mSharedPreferences = FakturaApp.getKeysPrefs();
    }

    /**
     * Changes only preferences: ciphertext, IV and the fingerprint switch in the general
     * preferences.
     */
    public static void clearSavedPin() {
        FakturaApp.getKeysPrefs().edit().remove(PIN_KEY).remove(ENC_IV_KEY).apply();
        FakturaApp.getPrefs().edit().remove("turn_on_fingerprint").apply();
    }

    public static boolean hasSavedPin() {
        return FakturaApp.getKeysPrefs().contains(PIN_KEY);
    }

    /**
     * Needs API 23 or higher, the fingerprint permission, sensor hardware, at least one enrolled
     * fingerprint and a secure lock screen.
     */
    public boolean available(Context context) {
        if (context != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            FingerprintManager fingerprintManager = context.getSystemService(FingerprintManager.class);
            KeyguardManager keyguardManager = context.getSystemService(KeyguardManager.class);
            return !(PermissionUtils.checkSelfPermission(context, Manifest.permission.USE_FINGERPRINT)
                != PackageManager.PERMISSION_GRANTED) &&
                fingerprintManager.isHardwareDetected() &&
                fingerprintManager.hasEnrolledFingerprints() &&
                keyguardManager.isKeyguardSecure();
        }
        return false;
    }

    public boolean availableForEnter(Context context) {
        return hasSavedPin() && available(context);
    }

    /**
     * Once cached, the object is reused whatever mode is passed, so callers switching between
     * encrypt and decrypt must call resetCipher first. Returns null when initCipher fails.
     */
    @Nullable
    @TargetApi(Build.VERSION_CODES.M)
    public FingerprintManager.CryptoObject getCryptoObject(int initCipherMode) {
        if (mCipher == null || mCryptoObject == null) {
            if (initCipher(initCipherMode)) {
                mCryptoObject = new FingerprintManager.CryptoObject(mCipher);
            }
        }
        return mCryptoObject;
    }

    public void resetCipher() {
        mCipher = null;
        mCryptoObject = null;
    }

    @TargetApi(Build.VERSION_CODES.M)
    private boolean initCipher(int initCipherMode) {
        try {
            mCipher = Cipher.getInstance(KeyProperties.KEY_ALGORITHM_AES + "/"
                + KeyProperties.BLOCK_MODE_CBC + "/"
                + KeyProperties.ENCRYPTION_PADDING_PKCS7);
            KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");

            keyStore.load(null);

            // Any mode other than ENCRYPT_MODE takes the decrypt branch.
            if (initCipherMode == Cipher.ENCRYPT_MODE) {

                KeyGenerator keyGenerator = KeyGenerator
                    .getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
                // setUserAuthenticationRequired(true) makes the key usable only after
                // authentication, which is why the cipher goes to FingerprintManager inside a
                // CryptoObject.
                keyGenerator.init(new KeyGenParameterSpec.Builder(F_KEY_NAME,
                    KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                    .setBlockModes(KeyProperties.BLOCK_MODE_CBC)
                    .setUserAuthenticationRequired(true)
                    .setEncryptionPaddings(
                        KeyProperties.ENCRYPTION_PADDING_PKCS7)
                    .build());
                keyGenerator.generateKey();
                SecretKey key = (SecretKey) keyStore.getKey(F_KEY_NAME, null);
                // No IV is given, so the cipher creates one; encryptPin reads it back with getIV.
                mCipher.init(initCipherMode, key);
            } else {

                // CBC decryption needs the same IV that encryptPin saved with the ciphertext.
                byte[] iv = Base64.decode(mSharedPreferences.getString(ENC_IV_KEY, ""), Base64.DEFAULT);
                IvParameterSpec ivParams = new IvParameterSpec(iv);
                SecretKey key = (SecretKey) keyStore.getKey(F_KEY_NAME, null);
                mCipher.init(Cipher.DECRYPT_MODE, key, ivParams);
            }
            return true;
        } catch (IOException | CertificateException | NoSuchAlgorithmException | InvalidKeyException
            | UnrecoverableKeyException | KeyStoreException | NoSuchProviderException
            | NoSuchPaddingException | InvalidAlgorithmParameterException e) {
            e.printStackTrace();
            clearSavedPin();
            return false;
        }
    }

    @TargetApi(Build.VERSION_CODES.M)
    public boolean encryptPin(@NonNull String pin) {
        byte[] pinEnc;
        try {
            pinEnc = mCipher.doFinal(pin.getBytes(Constants.UTF_8));
        } catch (IllegalBlockSizeException | BadPaddingException e) {
            e.printStackTrace();
            return false;
        }
        mSharedPreferences.edit()
            .putString(PIN_KEY, Base64.encodeToString(pinEnc, Base64.DEFAULT))
            .putString(ENC_IV_KEY, Base64.encodeToString(mCipher.getIV(), Base64.DEFAULT))
            .apply();
        return true;
    }

    @TargetApi(Build.VERSION_CODES.M)
    @Nullable
    public String decryptPin() {
        String pinEnc = mSharedPreferences.getString(PIN_KEY, null);
        if (!TextUtils.isEmpty(pinEnc)) {
            try {
                return new String(mCipher.doFinal(Base64.decode(pinEnc.getBytes(), Base64.DEFAULT)));
            } catch (IllegalBlockSizeException | BadPaddingException e) {
                e.printStackTrace();
                clearSavedPin();
            }
        }
        return null;
    }

}
