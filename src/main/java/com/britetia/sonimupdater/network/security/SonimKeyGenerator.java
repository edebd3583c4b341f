package com.britetia.sonimupdater.network.security;

import android.content.Context;
import android.content.SharedPreferences;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import com.britetia.sonimupdater.AppUpdater;
import com.britetia.sonimupdater.R;
import com.britetia.sonimupdater.utils.LogUtils;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.math.BigInteger;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.UnrecoverableEntryException;
import java.security.cert.CertificateException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;
import java.util.Calendar;
import java.util.GregorianCalendar;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.security.auth.x500.X500Principal;

/**
 * This class provides all the functionality needed to generate a Certificate and a Key pair. Also it provides functionality to encrypt and decrypt the
 * contents
 */

public class SonimKeyGenerator {
    private static final String TAG = "SonimKeyGenerator";
    private static final String ANDROID_KEY_STORE = "AndroidKeyStore";
    private static final String CRYPTO_METHOD = "RSA";
    private static final int CERTIFICATION_VALIDITY_YEARS = 25;
    private String TRANS = "RSA/ECB/PKCS1Padding";

    /**
     * Alias of the key pair in the Android Key Store.
     */
    private String alias = "sonim_app_upd_keys";
    private KeyPairGenerator kpg;
    private boolean DEBUG = true;

    /**
     * Generates the key pair only once per install, as tracked by a flag in private preferences.
     */
    public SonimKeyGenerator() {
        final SharedPreferences pref = AppUpdater.getAppContext().getSharedPreferences(
                "MyPref", Context.MODE_PRIVATE);

        /**
         * we need to check if the keys are generated here .
         */
        boolean generated = pref.getBoolean("its_generated", false);

        if (!generated) {
            try {
                LogUtils.LOGD(TAG, "SonimKeyGen : Generating pk as its not generated");
                // The flag is written only after generation returns, so a failure leaves it false
                // and the next construction tries again.
                generateKeyPair();
                final SharedPreferences.Editor editor = pref.edit();
                editor.putBoolean("its_generated", true);
                // commit() writes synchronously, so the flag is stored before the constructor
                // returns.
                editor.commit();
            } catch (NoSuchAlgorithmException e) {
                LogUtils.LOGD(TAG, "Error While Generation of the key" + e);
            } catch (InvalidAlgorithmParameterException e) {
                LogUtils.LOGD(TAG, "Error While Generation of the key" + e);
            } catch (NoSuchProviderException e) {
                LogUtils.LOGD(TAG, "Error While Generation of the key" + e);
            } catch (Exception e) {
                LogUtils.LOGD(TAG, "Error While Generation of the key" + e);
            }
        }
    }

    /**
     * Generates the server Public Key from the key stored in the raw resources
     *
     * @return PublicKey public key, or null if it cannot be created
     */
    public static PublicKey generatePublicKey() {

        // Empty when the resource could not be read; that case returns null without trying to
        // parse.
        String publicKey = getPublicKeyString();
        if (!publicKey.isEmpty()) {
            try {
                // strip the PEM header and footer
                if (publicKey.contains("-----BEGIN PUBLIC KEY-----")
                                                                || publicKey
                                                                                .contains("-----END PUBLIC KEY-----")) {
                    publicKey = publicKey.replace("-----BEGIN PUBLIC KEY-----", "").replace(
                                    "-----END PUBLIC KEY-----", "");
                }
                // Line breaks are already gone because lines were joined on reading; Base64
                // DEFAULT also tolerates whitespace.
                byte[] data = Base64.decode(publicKey, Base64.DEFAULT);

                X509EncodedKeySpec spec = new X509EncodedKeySpec(data);
                KeyFactory fact = KeyFactory.getInstance(CRYPTO_METHOD);
                // Expects an X.509 SubjectPublicKeyInfo RSA key; other formats raise
                // InvalidKeySpecException and yield null.
                return fact.generatePublic(spec);
            } catch (NoSuchAlgorithmException e) {
                LogUtils.LOGD(TAG, "generatePublicKey: NoSuchAlgorithmException"+ e.getMessage());
            } catch (InvalidKeySpecException e) {
                LogUtils.LOGD(TAG, "generatePublicKey: InvalidKeySpecException"+ e.getMessage());
            }
        }
        return null;
    }

    /**
     * Reads the server Public key from the raw resources and returns it as a string, or an empty string on failure
     */
    private static String getPublicKeyString() {
        // Stays empty on any read failure, which callers treat as "no key".
        String serverPubKey = "";
        StringBuffer fileContent;
        try {
            fileContent = new StringBuffer();
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(AppUpdater
                                                .getAppContext().getResources()
                                                .openRawResource(R.raw.spublic)))) {
                String s;
                while ((s = reader.readLine()) != null) {
                    // readLine strips line endings, so the PEM lines are concatenated with no
                    // separators.
                    fileContent.append(s);
                }
                serverPubKey = fileContent.toString();
            } catch (IOException e) {
                LogUtils.LOGE(TAG, "Error at readimg mServerPublicKey " + e);
            }
        } catch (IllegalStateException e) {
            LogUtils.LOGE(TAG, "IllegalStateException Error at readimg mServerPublicKey " + e);
        } catch (Exception e) {
            LogUtils.LOGE(TAG, "Error at readimg mServerPublicKey " + e);
        }

        return serverPubKey;
    }


    private void log(String message) {
        if (DEBUG) {
            LogUtils.LOGD(TAG, message);
        }
    }

    /**
     * Decrypt the Content using private key , which shall be present in the Android Key Store
     *
     * @param data URL-encoded, Base64 encoded cipher text
     * @return the decrypted text, or an empty string if no private key entry is present
     * @throws IOException
     * @throws InvalidKeyException
     * @throws KeyStoreException
     * @throws NoSuchAlgorithmException
     * @throws UnrecoverableEntryException
     * @throws CertificateException
     * @throws BadPaddingException
     * @throws IllegalBlockSizeException
     * @throws NoSuchPaddingException
     */
    public String decrypt(String data) throws IOException, InvalidKeyException,
                                              KeyStoreException, NoSuchAlgorithmException,
                                              UnrecoverableEntryException, CertificateException,
                                              BadPaddingException, IllegalBlockSizeException,
                                              NoSuchPaddingException {
        String content = "";
        // undo the url encoding
        String encoded = URLDecoder.decode(data, "utf-8");
        PrivateKey privateKey;
        KeyStore keyStore = KeyStore.getInstance(ANDROID_KEY_STORE);
        // The Android Key Store must be loaded with a null parameter before any entry can be read.
        keyStore.load(null);
        KeyStore.Entry privateKeyEntry = keyStore.getEntry(alias, null);
        // A missing or non-private-key entry is not an error here; the method returns an empty
        // string.
        if (!(privateKeyEntry instanceof KeyStore.PrivateKeyEntry)) {
            LogUtils.LOGD(TAG, " Not an instance of a PrivateKeyEntry");

        } else {
            LogUtils.LOGD(TAG, " Its an instance of a PrivateKeyEntry ");
            privateKey = ((KeyStore.PrivateKeyEntry) privateKeyEntry).getPrivateKey();

            Cipher cipher = Cipher.getInstance(TRANS);
            cipher.init(Cipher.DECRYPT_MODE, privateKey);
            int index = 0;
            // The cipher text length is expected to be a multiple of 256, one RSA-2048 block per
            // chunk, as produced by encrypt.
            byte[] dec_content = Base64.decode(encoded, Base64.DEFAULT);
            LogUtils.LOGD(TAG, " Decrypted size" + dec_content.length);
            ByteArrayOutputStream decrypted = new ByteArrayOutputStream();

            // decrypt in 256 byte blocks (one RSA-2048 block each)
            while (index < dec_content.length) {

                int end = Math.min(dec_content.length - index, 256);

                // doFinal is called per block, so each 256 byte block decrypts independently; a
                // short last block fails with a padding or block size error.
                byte[] decd = cipher.doFinal(dec_content, index, end);
                // The blocks' bytes are joined first and turned into text once, with the platform
                // default charset, so a character split between blocks stays whole.
                decrypted.write(decd, 0, decd.length);
                index += end;

            }
            content = new String(decrypted.toByteArray());
        }
        return content;
    }

    /**
     * Destroys the Key and Certificate entry from Android Key Store
     *
     * @throws IOException
     * @throws KeyStoreException
     * @throws NoSuchAlgorithmException
     * @throws CertificateException
     */
    public void destroyKeyStore() throws IOException, KeyStoreException,
                                         NoSuchAlgorithmException, CertificateException {
        KeyStore keyStore = KeyStore.getInstance(ANDROID_KEY_STORE);
        keyStore.load(null);
        // Removes both the key pair and its certificate under the alias, and clears the flag set
        // in the constructor, so the next construction generates a new pair.
        keyStore.deleteEntry(alias);
        AppUpdater.getAppContext().getSharedPreferences("MyPref", Context.MODE_PRIVATE).edit()
                .putBoolean("its_generated", false).commit();
    }

    /**
     * This will encrypt the data given with a public key provided by the Server, this is an RSA encryption
     *
     * @param data plain text to encrypt
     * @param pk public key to encrypt with
     * @return the Base64 encoded cipher text
     * @throws InvalidKeyException
     * @throws NoSuchAlgorithmException
     * @throws BadPaddingException
     * @throws IllegalBlockSizeException
     * @throws NoSuchPaddingException
     */
    public String encrypt(String data, PublicKey pk) throws InvalidKeyException,
                                                            NoSuchAlgorithmException,
                                                            BadPaddingException,
                                                            IllegalBlockSizeException,
                                                            NoSuchPaddingException {

        // Every call rebuilds the cipher; doFinal below re-arms it for the next chunk.
        Cipher cipher = Cipher.getInstance(TRANS);
        cipher.init(Cipher.ENCRYPT_MODE, pk);

        // each 245 byte chunk of input becomes one 256 byte block
        int outputSize = (int) (256 * Math.ceil((double) data.getBytes().length / (double) 245));

        ByteBuffer byteBuffer = ByteBuffer.allocate(outputSize);


        int index = 0;
        while (index < data.getBytes().length) {
            // The last chunk may be shorter than 245 bytes; it still encrypts to a full 256 byte
            // block.
            int end = Math.min(data.getBytes().length - index, 245);
            byte[] enc = cipher.doFinal(data.getBytes(), index, end);
            byteBuffer.put(enc);
            index += end;
        }

        // Base64 DEFAULT inserts line breaks; decrypt's decoder accepts them.
        return Base64.encodeToString(byteBuffer.array(), Base64.DEFAULT);
    }

    /**
     * Key Pair is generated in this , the Public Key is wrapped in a X509 certificate , which is stored in the #AndroidKeyStore along with the private
     * key All the PublicKeys and Certificates shall be in the DER format
     */
    public void generateKeyPair() throws InvalidAlgorithmParameterException,
                                         NoSuchAlgorithmException,
                                         NoSuchProviderException {

        // The certificate is valid from now for CERTIFICATION_VALIDITY_YEARS years, 25 as set.
        Calendar not_before = new GregorianCalendar();
        Calendar not_after = new GregorianCalendar();
        not_after.add(Calendar.YEAR, CERTIFICATION_VALIDITY_YEARS);

        // The purposes and padding must match the cipher used in decrypt, RSA with PKCS#1 padding,
        // or the key store refuses the key for that use.
        KeyGenParameterSpec spec = new KeyGenParameterSpec.Builder(alias, KeyProperties.PURPOSE_ENCRYPT
                | KeyProperties.PURPOSE_DECRYPT | KeyProperties.PURPOSE_SIGN)
                .setCertificateSubject(new X500Principal("CN=" + alias))
                .setCertificateSerialNumber(BigInteger.valueOf(1337))
                .setCertificateNotBefore(not_before.getTime())
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_RSA_PKCS1)
                .setRandomizedEncryptionRequired(false)
                .setCertificateNotAfter(not_after.getTime())
                .setKeySize(2048)
                .build();

        // Using the AndroidKeyStore provider stores the pair under the alias, replacing any
        // existing entry with the same alias.
        kpg = KeyPairGenerator.getInstance(KeyProperties.KEY_ALGORITHM_RSA, ANDROID_KEY_STORE);
        kpg.initialize(spec);
        kpg.generateKeyPair();

    }


    /**
     * This method will return the public key present in the keystore as a PEM style string.
     *
     * @return the Base64 encoded public key between PEM header and footer
     * @throws IOException
     * @throws KeyStoreException
     * @throws NoSuchAlgorithmException
     * @throws UnrecoverableEntryException
     * @throws CertificateException
     */
    public String getPublicKey() throws IOException, KeyStoreException, NoSuchAlgorithmException,
                                        UnrecoverableEntryException, CertificateException {

        KeyStore keyStore = KeyStore.getInstance(ANDROID_KEY_STORE);
        // The store must be loaded before reading; the entry is cast directly, so this assumes
        // generateKeyPair has already succeeded.
        keyStore.load(null);
        KeyStore.Entry privateKeyEntry = keyStore.getEntry(alias, null);
        PublicKey publicKey = ((KeyStore.PrivateKeyEntry) privateKeyEntry).getCertificate()
                        .getPublicKey();

        String pem = "-----BEGIN PUBLIC KEY-----\n";
        // Base64 DEFAULT ends its output with a newline, so the footer starts on its own line.
        pem += Base64.encodeToString(publicKey.getEncoded(), Base64.DEFAULT);
        pem += "-----END PUBLIC KEY-----";
        return pem;
    }
}
