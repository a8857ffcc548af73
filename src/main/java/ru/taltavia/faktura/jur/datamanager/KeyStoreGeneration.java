/*
 * Builds a password-protected BKS key store holding one freshly generated key pair with a
 * self-signed X.509 certificate, and writes it into the app's private files directory. generate
 * creates an empty store, makes the key pair, asks generateSelfSignedCertificate for a certificate
 * over that pair, and stores the private key with a one-element chain under the given alias. It
 * then hands the store to persistKeyStore, which writes it to a file. No state is kept between
 * calls, and a later call with the same name replaces the earlier file.
 */
package ru.taltavia.faktura.jur.datamanager;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SecureRandom;
import java.security.SignatureException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Calendar;
import java.util.Date;
import java.util.Random;

import javax.security.auth.x500.X500Principal;

import org.bouncycastle.x509.X509V3CertificateGenerator;

/**
 * Данный класс генерирует хранилище ключей с self-sign сертификатом.
 */
public class KeyStoreGeneration {

    /**
     * Key length in bits passed to the generator for whatever algorithm keyAlg names.
     */
    private static final int RSA_KEY_SIZE = 2048;

    public static void generate(Context context, String name, String nick, String pass, String keyAlg) throws KeyStoreException,
            CertificateException, NoSuchAlgorithmException, IOException, NoSuchProviderException, InvalidKeyException,
            SignatureException {
        // Target file is name inside the app's private files directory.
        String path = context.getFilesDir().getAbsolutePath() + File.separator + name;
        KeyStore keyStore = KeyStore.getInstance("BKS");
        // load(null, null) initializes an empty store; without it setKeyEntry would throw
        // KeyStoreException on an unloaded store.
        keyStore.load(null, null);

        KeyPairGenerator keyGen = KeyPairGenerator.getInstance(keyAlg);
        keyGen.initialize(RSA_KEY_SIZE);
        KeyPair keyPair = keyGen.generateKeyPair();
        X509Certificate selfSignedCert = generateSelfSignedCertificate(keyPair);
        // The same password protects both this key entry and, in persistKeyStore, the whole store.
        keyStore.setKeyEntry(nick, keyPair.getPrivate(), pass.toCharArray(), new X509Certificate[]{selfSignedCert});
        persistKeyStore(path, keyStore, pass);
    }

    /**
     * Сохраняет хранилище в файл.
     *
     * @param name путь к файлу хранилища.
     * @param store хранилище.
     * @param password пароль для хранилища.
     */
    private static File persistKeyStore(String name, KeyStore store, String password)
            throws CertificateException, NoSuchAlgorithmException, KeyStoreException, IOException {
        File keyStoreFile = new File(name);
        // FileOutputStream truncates an existing file, so a previous store at this path is
        // replaced.
        FileOutputStream out = new FileOutputStream(keyStoreFile);
        try {
            store.store(out, password == null ? null : password.toCharArray());
        } finally {
            // Closing in finally releases the file handle even when store() throws.
            out.close();
        }
        return keyStoreFile;
    }

    public static X509Certificate generateSelfSignedCertificate(KeyPair kp)
            throws CertificateException, NoSuchAlgorithmException, NoSuchProviderException, InvalidKeyException,
            SignatureException {
        // BigInteger(64, rnd) yields a non-negative serial in the range 0 to 2^64 - 1.
        BigInteger serialNumber = new BigInteger(64, new Random());
        Calendar c = Calendar.getInstance();
        Date startDate = new Date();
        c.setTime(startDate);
        // Validity runs from now until the same moment fifty years later.
        c.add(Calendar.YEAR, 50);
        Date expiryDate = c.getTime();
        X509V3CertificateGenerator v3CertGen = new X509V3CertificateGenerator();
        v3CertGen.setSerialNumber(serialNumber);
        // Issuer and subject carry the same name, which together with signing by the pair's own
        // key makes the certificate self-signed.
        v3CertGen.setIssuerDN(new X500Principal("CN=Faktura-MS-LOCAL"));
        v3CertGen.setSubjectDN(new X500Principal("CN=Faktura-MS-LOCAL"));
        v3CertGen.setNotBefore(startDate);
        v3CertGen.setNotAfter(expiryDate);
        v3CertGen.setPublicKey(kp.getPublic());
        v3CertGen.setSignatureAlgorithm("SHA1WithRSA");
        // Signed through the provider registered as BC; if that provider is absent,
        // NoSuchProviderException is thrown.
        return v3CertGen.generate(kp.getPrivate(), "BC");
    }

    private static BigInteger generateSerial() {
        SecureRandom random = new SecureRandom();
        return BigInteger.valueOf(Math.abs(random.nextLong()));
    }
}
