/*
 * Encrypts and decrypts strings. encrypt gzips the text, runs it through AES/CBC/PKCS7 in
 * BLOCK_SIZE chunks and returns Base64 without padding or line wraps; decrypt reverses each step.
 * createCipher gets the key from getKey. On encrypt it stores the cipher's fresh IV in the key
 * preferences, and decrypt reads that IV back, so decrypt uses whatever IV the latest encrypt
 * under the same saved login stored. Any exception along the way ends in a null result.
 */
package ru.taltavia.faktura.jur.utils;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Base64;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SecureRandom;
import java.security.UnrecoverableEntryException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.ShortBufferException;
import javax.crypto.spec.IvParameterSpec;

import ru.taltavia.faktura.jur.datamanager.Session;
import ru.taltavia.faktura.jur.ui.fragment.LoginFragment;
import ru.taltavia.faktura.network.Constants;
import ru.taltavia.faktura.utils.CoreApp;

public class CryptoHelper {
    /**
     * Key aliases and the IV preference key are these prefixes followed by the saved login.
     */
    private static final String K_NAME = "kn_";
    private static final String K_IV_NAME = "kiv_";
    /**
     * File name of the password-protected BKS keystore used below API 23.
     */
    private static final String KS_NAME = "bksn_";
    /**
     * Input is fed to update in pieces of this size, and the last 1 to 16384 bytes always go to
     * doFinal.
     */
    private static final int BLOCK_SIZE = 16384;

    @Nullable
    public static String encrypt(String text) {

        // Rejecting empty text here also keeps GZIPUtils.compress from returning null below.
        if (TextUtils.isEmpty(text)) return null;
        // The instance id becomes the keystore password, which only the pre-API-23 path uses.
        Cipher cipher = createCipher(Cipher.ENCRYPT_MODE, Session.getInstanceId().toCharArray());

        if (cipher != null) {

            try {
                final byte[] toEncrypt = GZIPUtils.compress(text);

                int inLength = toEncrypt.length;
                // getOutputSize is only an upper bound, so outOffset tracks how many bytes were
                // actually written.
                final byte[] result = new byte[cipher.getOutputSize(inLength)];
                int offset = 0;
                int outOffset = 0;
                // The strict < leaves the last chunk for doFinal even when it is a full block. For
                // 40000 bytes, update covers 0–16383 and 16384–32767, then doFinal gets 7232. For
                // exactly 32768 bytes there is one update and a 16384-byte doFinal.
                while (offset + BLOCK_SIZE < inLength) {
                    outOffset += cipher.update(toEncrypt, offset, BLOCK_SIZE, result, outOffset);
                    offset += BLOCK_SIZE;
                }

                // doFinal adds the PKCS7 padding, and outOffset becomes the total ciphertext
                // length.
                outOffset += cipher.doFinal(toEncrypt, offset, inLength - offset, result, outOffset);

                // Only the first outOffset bytes are encoded, dropping the unused end of the
                // buffer. The flags must match the ones decrypt decodes with.
                return new String(Base64.encode(result, 0, outOffset, Base64.NO_PADDING | Base64.NO_WRAP), Constants.UTF_8);
            } catch (IllegalBlockSizeException | BadPaddingException | ShortBufferException | IOException ignored) {
            }

        }
        // Reached when no cipher could be built or any step above threw.
        return null;
    }

    @Nullable
    public static String decrypt(String text) {

        if (TextUtils.isEmpty(text)) return null;
        Cipher cipher = createCipher(Cipher.DECRYPT_MODE, Session.getInstanceId().toCharArray());

        if (cipher != null) {

            try {
                final byte[] toDecrypt = Base64.decode(text.getBytes(Constants.UTF_8), Base64.NO_PADDING | Base64.NO_WRAP);

                int inLength = toDecrypt.length;
                // For decryption getOutputSize can exceed the plaintext, because padding is only
                // removed in doFinal.
                final byte[] result = new byte[cipher.getOutputSize(inLength)];

                int offset = 0;
                int outOffset = 0;
                while (offset + BLOCK_SIZE < inLength) {
                    outOffset += cipher.update(toDecrypt, offset, BLOCK_SIZE, result, outOffset);
                    offset += BLOCK_SIZE;
                }

                // doFinal strips the padding and returns its byte count. Added to outOffset, it
                // gives the exact plaintext length, so decompress ignores the rest of result.
                return GZIPUtils.decompress(result, outOffset + cipher.doFinal(toDecrypt, offset, inLength - offset, result, outOffset));
            } catch (IllegalBlockSizeException | BadPaddingException | ShortBufferException | IOException ignored) {
            }

        }
        return null;
    }

    @Nullable
    private static Cipher createCipher(int cryptoMode, char[] password) {

        try {
            SecretKey k = getKey(password);
            if (k != null) {
                // The transformation must match the CBC mode and PKCS7 padding that getKeyM
                // restricts the keystore key to.
                Cipher c = Cipher.getInstance("AES/CBC/PKCS7Padding");
                if (cryptoMode == Cipher.ENCRYPT_MODE) {
                  /*
                   Init for encrypt
                  */
                    c.init(cryptoMode, k);
                    // Initialising without an IV makes the cipher pick a random one, which is
                    // stored Base64-encoded so decrypt can rebuild it. AndroidKeyStore keys
                    // require randomized encryption by default, so supplying an IV here would fail
                    // on that path.
                    FakturaApp.getKeysPrefs().edit()
                            .putString(getKeyIvName(), Base64.encodeToString(c.getIV(), Base64.DEFAULT)).apply();
                } else {
                   /*
                    Init for decrypt
                   */
                    final byte[] ivBytes = Base64.decode(FakturaApp.getKeysPrefs().getString(getKeyIvName(), ""), Base64.DEFAULT);
                    // The ciphertext decrypts correctly only if this IV comes from the same
                    // encryption that produced it.
                    final IvParameterSpec iv = new IvParameterSpec(ivBytes);
                    c.init(cryptoMode, k, iv);
                }
                return c;
            }
        } catch (NoSuchAlgorithmException | NoSuchPaddingException |
                InvalidKeyException | InvalidAlgorithmParameterException ignored) {
        }

        return null;
    }

    @Nullable
    private static SecretKey getKey(char[] password) {
        try {
            // API 23 and up keep the key in AndroidKeyStore and ignore password. Older releases
            // keep it in a BKS file opened with password.
            return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? getKeyM() : getKeyIcs(password);
        } catch (IOException | CertificateException | NoSuchAlgorithmException |
                NoSuchProviderException | KeyStoreException | UnrecoverableEntryException | InvalidAlgorithmParameterException ignored) {
        }

        return null;
    }

    @Nullable
    private static SecretKey getKeyIcs(char[] password)
            throws IOException, KeyStoreException, CertificateException, NoSuchAlgorithmException, UnrecoverableEntryException {
        KeyStore ks = KeyStore.getInstance("BKS");
        final Context ctx = CoreApp.getAppContext();
        // On first use the file does not exist, and an empty store is created in memory instead.
        final File ksFile = ctx.getFileStreamPath(KS_NAME);
        if (ksFile != null && ksFile.exists()) {
            FileInputStream in = ctx.openFileInput(KS_NAME);
            try {
                ks.load(in, password);
            } finally {
                in.close();
            }
        } else {
            ks.load(null, password);
        }

        SecretKey k = null;

        // The same password protects both the key entry and the store file written below.
        KeyStore.PasswordProtection kSPP = new KeyStore.PasswordProtection(password);

        KeyStore.Entry keyStoreEntry = ks.getEntry(getKeyName(), kSPP);
        if (keyStoreEntry != null) {
            k = ((KeyStore.SecretKeyEntry) keyStoreEntry).getSecretKey();
        }

        // When the entry is missing, a new 128-bit AES key is added and the whole store is written
        // back. Later calls with the same password then load this key.
        if (k == null) {
            final KeyGenerator kg = KeyGenerator.getInstance("AES");

            kg.init(128, new SecureRandom());
            k = kg.generateKey();
            ks.setEntry(getKeyName(), new KeyStore.SecretKeyEntry(k), kSPP);

            FileOutputStream out = ctx.openFileOutput(KS_NAME, Context.MODE_PRIVATE);
            try {
                ks.store(out, password);
            } finally {
                out.close();
            }
        }

        return k;
    }

    @TargetApi(Build.VERSION_CODES.M)
    @Nullable
    private static SecretKey getKeyM()
            throws KeyStoreException, InvalidAlgorithmParameterException, CertificateException, NoSuchAlgorithmException,
            UnrecoverableKeyException, IOException, NoSuchProviderException {
        final KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
        // AndroidKeyStore must be loaded with null parameters before its entries can be read.
        keyStore.load(null, null);

        SecretKey key = (SecretKey) keyStore.getKey(getKeyName(), null);

        if (key == null) {
            final KeyGenerator keyGenerator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
            keyGenerator.init(
                    new KeyGenParameterSpec.Builder(getKeyName(),
                            KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                            .setBlockModes(KeyProperties.BLOCK_MODE_CBC)
                            .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_PKCS7)
                            .setKeySize(128)
                            .build());
            // The generated key is kept inside AndroidKeyStore under the alias, so it is fetched
            // through the keystore.
            keyGenerator.generateKey();

            key = (SecretKey) keyStore.getKey(getKeyName(), null);
        }

        return key;
    }

    private static String getKeyName() {
        // Each saved login gets its own alias, and therefore its own key and its own stored IV.
        return K_NAME + LoginFragment.getSavedLogin();
    }

    private static String getKeyIvName() {
        return K_IV_NAME + LoginFragment.getSavedLogin();
    }

}
