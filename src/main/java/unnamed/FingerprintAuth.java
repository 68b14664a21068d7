/*
 * Builds an AES/CBC/PKCS7 cipher from a newly generated AndroidKeyStore key that requires user
 * authentication. It wraps the cipher in a FingerprintManager.CryptoObject and hands that, with
 * the fingerprint manager, to a FingerprintCallback. checkFingerprintAvailable tests the device,
 * permission, enrolment and lock screen, optionally toasting the first failing reason.
 * verifyFingerprintCipher repeats the key and cipher setup without calling back. The two seed
 * methods write either the password encrypted by KeyStoreCrypto or an empty string under
 * AppPreferences' randomSeedForAds key.
 */
package unnamed;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyPermanentlyInvalidatedException;
import android.security.keystore.KeyProperties;
import android.support.v4.app.ActivityCompat;
import android.util.Log;
import android.widget.Toast;

import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SecureRandom;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;

/**
 * Below API 23, authenticateFingerprint, verifyFingerprintCipher and checkFingerprintAvailable
 * return false, and the two private helpers return null, because every platform call sits behind
 * an SDK_INT check.
 */
@TargetApi(Build.VERSION_CODES.M)
public class FingerprintAuth {

    /**
     * Do fingerprint crypto related tasks and hand the crypto object to the callback.
     * @param context The context used to get the fingerprint manager.
     * @param callback Receives the fingerprint manager and the crypto object
     */
    public static boolean authenticateFingerprint(final Context context, FingerprintCallback callback){
        // Returns true once the callback has received the manager and crypto object, not when
        // authentication succeeds. Only FingerprintAuthException from key generation is caught and
        // toasted; RuntimeExceptions from createCipher reach the caller.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Set up the crypto object for later. The object will be authenticated by use
            // of the fingerprint.
            String keyName = "gunSafeFingerPrintKeyName";
            try {
                // A new key is generated under the fixed alias on every call, before the cipher is
                // built from it.
                KeyStore keyStore = createKeyStoreKey(keyName);

                Cipher cipher = createCipher(keyStore, keyName, Cipher.DECRYPT_MODE);

                FingerprintManager.CryptoObject cryptoObject = new FingerprintManager.CryptoObject(cipher);

                callback.authenticate(
                          (FingerprintManager)context.getSystemService(Context.FINGERPRINT_SERVICE),
                        cryptoObject);

                return true;
            }catch (FingerprintAuthException ex) {
                Toast.makeText(context, "Unable to authenticate fingerprint", Toast.LENGTH_LONG).show();

                return false;
            }
        }
        return false;
    }

    /**
     * Generates an AES key in AndroidKeyStore for encryption and decryption in CBC mode with PKCS7
     * padding. It returns the loaded KeyStore so createCipher can look the key up by the same
     * alias. Checked keystore and generator failures are logged and wrapped in
     * FingerprintAuthException.
     */
    private static KeyStore createKeyStoreKey(String keyName) throws FingerprintAuthException {
        KeyStore ks = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            try {
                KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
                KeyGenerator keyGenerator = KeyGenerator.getInstance(
                        KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
                // load(null) initialises the AndroidKeyStore instance, which must happen before
                // the store is used.
                keyStore.load(null);
                // setUserAuthenticationRequired(true) leaves the key unusable until the user
                // authenticates, which ties the cipher to the fingerprint check.
                keyGenerator.init(new KeyGenParameterSpec.Builder(keyName,
                        KeyProperties.PURPOSE_ENCRYPT |
                                KeyProperties.PURPOSE_DECRYPT)
                        .setBlockModes(KeyProperties.BLOCK_MODE_CBC)
                        .setUserAuthenticationRequired(true)

                        .setEncryptionPaddings(
                                KeyProperties.ENCRYPTION_PADDING_PKCS7)
                        .build());
                keyGenerator.generateKey();
                ks = keyStore;
            } catch (KeyStoreException
                    | NoSuchAlgorithmException
                    | NoSuchProviderException
                    | InvalidAlgorithmParameterException
                    | CertificateException
                    | IOException exc) {
                Log.w("GunSafe", "Key store exception", exc);
                throw new FingerprintAuthException(exc);
            }
        }

        return ks;


    }

    /**
     * Builds an AES/CBC/PKCS7Padding cipher and initialises it with the stored key and a fresh
     * random 16-byte IV, one AES block. Returns null when the key is permanently invalidated, such
     * as after a new fingerprint is enrolled or the secure lock screen is removed, or when init
     * rejects the IV parameters. Other keystore or key errors become RuntimeException.
     */
    private static Cipher createCipher(KeyStore keyStore, String keyName, int cryptMode) {
        Cipher cipher = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            try {
                cipher = Cipher.getInstance(
                        KeyProperties.KEY_ALGORITHM_AES + "/"
                                + KeyProperties.BLOCK_MODE_CBC + "/"
                                + KeyProperties.ENCRYPTION_PADDING_PKCS7);
            } catch (NoSuchAlgorithmException |
                    NoSuchPaddingException e) {
                throw new RuntimeException("Failed to get Cipher", e);
            }

            try {
                keyStore.load(null);
                // A null password is passed because AndroidKeyStore entries carry no per-entry
                // password.
                SecretKey key = (SecretKey) keyStore.getKey(keyName, null);
                SecureRandom random = new SecureRandom();
                byte[] ivBytes = new byte[16];
                random.nextBytes(ivBytes);
                IvParameterSpec ivSpec = new IvParameterSpec(ivBytes);
                   cipher.init(cryptMode, key, ivSpec);


            } catch (KeyPermanentlyInvalidatedException e) {

                cipher= null;
            } catch (KeyStoreException | CertificateException
                    | UnrecoverableKeyException | IOException
                    | NoSuchAlgorithmException | InvalidKeyException e) {
                throw new RuntimeException("Failed to init Cipher", e);
            } catch (InvalidAlgorithmParameterException e) {
                return null;
            }
        }
        return cipher;

    }
    /**
     * Runs the same key generation and cipher setup as authenticateFingerprint without starting
     * authentication, returning true when key generation raised no checked failure.
     */
    public static boolean verifyFingerprintCipher(final Context context){
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Set up the crypto object for later. The object will be authenticated by use
            // of the fingerprint.
            String keyName = "gunSafeFingerPrintKeyName";
            try {
                KeyStore keyStore = createKeyStoreKey(keyName);

                Cipher cipher = createCipher(keyStore, keyName, Cipher.DECRYPT_MODE);

                FingerprintManager.CryptoObject cryptoObject = new FingerprintManager.CryptoObject(cipher);

                return true;
            }catch (FingerprintAuthException ex) {
                Toast.makeText(context, "Unable to authentic", Toast.LENGTH_LONG).show();

                return false;
            }
        }
        return false;
    }
    /**
     * Wraps the checked keystore and key-generator exceptions so the public methods catch a single
     * type.
     */
    static class FingerprintAuthException extends Exception {

        FingerprintAuthException(Exception ex) {
            super(ex);
        }
    }
    /**
     * Checks in order that hardware is present, USE_FINGERPRINT is granted, at least one
     * fingerprint is enrolled and the keyguard is secure. The first failure returns false and
     * shows its own toast when showToastWithErrorMessages is set. Returns true only when all four
     * pass on API 23 or later.
     */
    public static boolean checkFingerprintAvailable(Context context, boolean showToastWithErrorMessages) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            KeyguardManager keyguardManager =
                    (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
            FingerprintManager fingerprintManager =
                    (FingerprintManager) context.getSystemService(Context.FINGERPRINT_SERVICE);

            // If hardware is detected, if the fingerprints are enrolled,
            // if the backup screen-lock is setup, only then we can show the
            // fingerprint UI
            if (fingerprintManager != null && fingerprintManager.isHardwareDetected()) {
                // If you do not have permission to access the Fingerprint API ...
                if (ActivityCompat.checkSelfPermission(
                        context, Manifest.permission.USE_FINGERPRINT) != PackageManager.PERMISSION_GRANTED) {
                    if (showToastWithErrorMessages)
                        Toast.makeText(context, "You must first enable fingerprint " +
                                        "permission.",
                                Toast.LENGTH_LONG).show();

                    return false;
                }

                // If fingerprints are not registered ...
                // You will have to first enroll a fingerprint.
                if (!fingerprintManager.hasEnrolledFingerprints()) {
                    if (showToastWithErrorMessages)
                        Toast.makeText(context, "You must first register at least one " +
                                "fingerprint in your Settings.", Toast.LENGTH_LONG).show();


                    return false;
                }

                // A secure screen-lock is required before fingerprint login is offered.
                if (keyguardManager == null || !keyguardManager.isKeyguardSecure()) {
                    // Show a message to the user that the fingerprint
                    // setup is incomplete and they need to setup the backup
                    // screen-lock method.
                    if (showToastWithErrorMessages)
                        Toast.makeText(context, "You must first enable lockscreen in your " +
                                "Settings.", Toast.LENGTH_LONG).show();

                    return false;
                }

                return true;
            } else {
                if (showToastWithErrorMessages)
                    Toast.makeText(context, "Your device doesn't support fingerprint " +
                            "authentication", Toast.LENGTH_LONG).show();


                return false;
            }
        }
        return false;
    }

    /**
     * Overwrites the stored value with an empty string, which getRandomSeedForAds cannot tell
     * apart from never-set; always returns true.
     */
    public static boolean clearRandomSeed(Context context) {
        AppPreferences.setRandomSeedForAds(context, "");
        return true;
    }

    /**
     * Encrypts the password held by the LockDatabase singleton with KeyStoreCrypto and stores the
     * result through setRandomSeedForAds; returns true whatever encrypt produced.
     */
    public static boolean storeRandomSeed(Context context) {

        String val = KeyStoreCrypto.encrypt(LockDatabase.getInstance().getPassword(), context);
        AppPreferences.setRandomSeedForAds(context, val);
        return  true;
    }

}
