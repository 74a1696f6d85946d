/*
 * Manages one AES key, named "key_for_pin", in the Android key store; the key needs user
 * authentication. It wraps a cipher for that key in a BiometricPrompt.CryptoObject. A single
 * lazily created instance holds the loaded key store and the cipher, so prepareBiometricKey must
 * succeed before createCryptoObject. prepareBiometricKey loads the store, creates the
 * AES/ECB/NoPadding cipher and generates the key if the alias is missing. A key invalidated by the
 * system is deleted; encryption then continues with a new key, while decryption fails. addSalt and
 * removeSalt pad data to the salt's length and cut it back.
 */
package ru.zaltevio.MpMyDSSSDK.v2;

import android.annotation.SuppressLint;
import android.content.Context;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyPermanentlyInvalidatedException;
import android.security.keystore.KeyProperties;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.biometric.BiometricManager;
import androidx.biometric.BiometricPrompt;

import java.security.KeyStore;
import java.security.KeyStoreException;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;

final class CryptoManager {

    private static CryptoManager instance;
    private KeyStore keyStore;

    private KeyGenerator keyGenerator;
    private Cipher cipher;

    /**
     * The instance is created on the first call and then shared, so every caller works on the same
     * keyStore and cipher.
     */
    @NonNull protected static CryptoManager getInstance() {
        if (instance == null) {
            instance = new CryptoManager();
        }
        return instance;
    }

    private CryptoManager() {}

    private boolean loadKeyStore() {
        try {
            keyStore = KeyStore.getInstance("AndroidKeyStore");
            // The Android key store is opened by loading it with null parameters; it has no file
            // or password.
            keyStore.load(null);
            return true;
        } catch (Exception e) {
            Logger.error("BiometryUtils", "Cannot access key store", e);
            return false;
        }
    }

    private boolean createKeyGenerator() {
        try {
            keyGenerator = KeyGenerator.getInstance(
                    KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
            return true;
        } catch (Exception e) {
            Logger.error("BiometryUtils", "Cannot access key pair generator", e);
            return false;
        }
    }

    /**
     * With no padding, the cipher accepts only inputs whose length is a multiple of the 16-byte
     * AES block. Salted buffers must meet that rule.
     */
    @SuppressLint("GetInstance") private boolean createCipher() {
        try {
            cipher = Cipher.getInstance(KeyProperties.KEY_ALGORITHM_AES + "/"
                    + KeyProperties.BLOCK_MODE_ECB + "/"
                    + KeyProperties.ENCRYPTION_PADDING_NONE);
            return true;
        } catch (Exception e) {
            Logger.error("BiometryUtils", "Cannot access cipher", e);
            return false;
        }
    }

    /**
     * Needs keyStore loaded first. An existing key is kept, so the same key serves later sessions.
     */
    private boolean ensureKeyExists() {
        try {
            if (!keyStore.containsAlias("key_for_pin")) {
                if (!generateKey()) {
                    return false;
                }
            }
        } catch (KeyStoreException e) {
            Logger.error("BiometryUtils", "Cannot access key", e);
            return false;
        }

        return true;
    }

    private boolean generateKey() {
        Logger.info("BiometryUtils",
                "No key available yet, generating a new one");
        if (createKeyGenerator()) {
            try {
                // setUserAuthenticationRequired makes the key usable only after the user
                // authenticates, here through the BiometricPrompt crypto object. Randomized
                // encryption is turned off because ECB uses no IV, and the key store would
                // otherwise refuse encryption in that mode.
                KeyGenParameterSpec.Builder builder =
                        new KeyGenParameterSpec.Builder("key_for_pin",
                                KeyProperties.PURPOSE_ENCRYPT
                                        | KeyProperties.PURPOSE_DECRYPT)
                                .setBlockModes(KeyProperties.BLOCK_MODE_ECB)
                                .setRandomizedEncryptionRequired(false)
                                .setUserAuthenticationRequired(true)
                                .setEncryptionPaddings(
                                        KeyProperties.ENCRYPTION_PADDING_NONE);

                keyGenerator.init(builder.build());
                keyGenerator.generateKey();
                return true;
            } catch (Exception e) {
                Logger.error("BiometryUtils",
                        "Caught exception while generating new key", e);
                return false;
            }
        }
        return false;
    }

    private boolean initCipher(int opmode) {
        try {
            // Reloading the store picks up any key generated or deleted since prepareBiometricKey
            // ran. If prepareBiometricKey never ran, keyStore or cipher is null; the resulting
            // exception is caught below and the method returns false.
            keyStore.load(null);
            SecretKey key = (SecretKey) keyStore.getKey("key_for_pin", null);
            cipher.init(opmode, key);
            return true;
        } catch (KeyPermanentlyInvalidatedException e) {
            Logger.error("BiometryUtils", "Key was invalidated, deleting it");

            deleteKey();

            if (opmode == Cipher.ENCRYPT_MODE) {
                Logger.info("BiometryUtils",
                        "Trying to get a new key for encryption");
                if (generateKey()) {
                    try {
                        SecretKey key =
                                (SecretKey) keyStore.getKey("key_for_pin",
                                        null);
                        cipher.init(Cipher.ENCRYPT_MODE, key);
                        return true;
                    } catch (Exception ex) {
                        Logger.error("BiometryUtils",
                                "Cannot use a newly generated key for " +
                                        "encryption", ex);
                        return false;
                    }
                }
                return false;
            }

            return false;
        } catch (Exception e) {
            Logger.error("BiometryUtils",
                    "Caught exception while initializing cipher", e);
            return false;
        }
    }

    /**
     * True only when a context is available and strong biometrics can authenticate now. Weaker
     * biometric classes count as unavailable.
     */
    protected boolean isBiometricAvailable() {
        Context context = MyDssCore.getContext();
        if (context != null) {
            BiometricManager biometricManager =
                    BiometricManager.from(context);
            return biometricManager
                    .canAuthenticate(BiometricManager.Authenticators.BIOMETRIC_STRONG)
                    == BiometricManager.BIOMETRIC_SUCCESS;
        }

        return false;
    }

    protected boolean prepareBiometricKey() {
        return loadKeyStore() && createCipher() && ensureKeyExists();
    }

    protected void deleteKey() {
        if (loadKeyStore()) {
            try {
                keyStore.deleteEntry("key_for_pin");
            } catch (Exception e) {
                Logger.error("BiometryUtils", "Failed to delete key", e);
            }
        }
    }

    @Nullable
    protected BiometricPrompt.CryptoObject createCryptoObject(int opmode) {
        if (initCipher(opmode)) {
            return new BiometricPrompt.CryptoObject(cipher);
        }
        return null;
    }

    /**
     * Requires data no longer than salt. saltLength = salt.length - data.length, so the result is
     * exactly salt.length bytes: data first, then the first saltLength salt bytes. Example: a
     * 16-byte salt and 10-byte data give 6 salt bytes and a 16-byte result.
     */
    protected byte[] addSalt(byte[] salt, byte[] data) {
        int saltLength = salt.length - data.length;

        byte[] result = new byte[data.length + saltLength];

        System.arraycopy(data, 0, result, 0, data.length);
        System.arraycopy(salt, 0, result, data.length, saltLength);

        return result;
    }

    /**
     * Reverses addSalt: the result length is saltedData.length - (salt.length - dataLength). With
     * the example above, 16 - (16 - 10) = 10, so the first 10 bytes come back. Only the salt's
     * length is used.
     */
    protected byte[] removeSalt(byte[] salt, byte[] saltedData, int dataLength) {
        byte[] result = new byte[saltedData.length - (salt.length - dataLength)];

        System.arraycopy(saltedData, 0, result, 0, result.length);

        return result;
    }
}
