/*
 * NFC layer over QrScannerViewModel that drives a PKCS#11 token session and a
 * fingerprint-protected PIN for the token's keys. init loads the native libraries and fills
 * slotHandles. waitForSlotEvent then watches the slot at index 1 on a worker thread; when a tag is
 * detected, it posts state -27 and runs actionAfterDetectedTag off the main thread. Several
 * overrides branch on the current state: at -25 the entered or fingerprint-decrypted text is the
 * keys PIN, at -27 the PIN comes from keysSource, and at -30 that PIN is encrypted for fingerprint
 * use. pinProtection carries the encrypted PIN between resolvePinProtection, encryptPin and
 * tryDecryptAndSubmitPassword.
 */
package ru.zaltevio.MpMyDSSSDK.v2;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.crypto.Cipher;

import ru.zaltevio.MpMyDSSSDK.v2.core.DSSNativePkcs11ecpLibraryWrapper;
import ru.zaltevio.MpMyDSSSDK.v2.utils.DSSError;

abstract class NfcModel extends QrScannerViewModel {

    /**
     * Encrypted PIN record: its salt field holds the ciphertext and its size holds the plain PIN's
     * byte length. It is set by resolvePinProtection from storage or by encryptPin.
     */
    protected ProtectionItem pinProtection;
    protected KeysSource keysSource;
    protected KeysSourceIdentifier keysSourceIdentifier;

    // CredentialsType that was set before requestPinForKeys() replaced it
    DSSViewModelWithUser.CredentialsType previousCredentialsType;

    @Override
    @NonNull
    protected DSSError provideCredentials(String credentials) {
        // requestPinForKeys sets state -25 and saves the type that is restored here before the PIN
        // is passed to provideKeysPin; the parent is not called and DSSError(0) is returned.
        if (getStateValue() == -25) {
            credentialsType = previousCredentialsType;
            provideKeysPin(credentials);
            return new DSSError(0);
        } else {
            return super.provideCredentials(credentials);
        }
    }

    abstract void provideKeysPin(String keysPin);

    @Override
    @Nullable
    protected String getDecryptedPasswordAsString() {
        if (getStateValue() == -27) {
            // Requires keysSource to implement KeysSourcePinAccessible in this state, otherwise
            // the cast throws ClassCastException.
            return ((KeysSourcePinAccessible) keysSource).getPin();
        } else {
            return super.getDecryptedPasswordAsString();
        }
    }

    abstract void actionAfterDetectedTag();

    @Override
    protected boolean protectWithFingerprint() {
        if (getStateValue() == -30) {
            // In state -30 the PIN already held by keysSource is encrypted, instead of a password
            // typed by the user.
            byte[] pinData = ((KeysSourcePinAccessible) keysSource).getPin().getBytes(StandardCharsets.UTF_8);

            if (pinData == null) {
                Logger.error("DSSNfcModel", "Failed to decrypt previously encrypted pin");
                return false;
            }

            return encryptPin(pinData);
        } else {
            return super.protectWithFingerprint();
        }
    }

    private boolean encryptPin(byte[] pinData) {
        try {
            // Relies on canUseFingerprintInsteadOfPassword having already created cryptoObject in
            // ENCRYPT_MODE.
            if (cryptoObject.getCipher() == null) {
                Logger.error("DSSNfcModel", "Cipher is not available for encryption");
                return false;
            }

            byte[] iv = "12345678901234567890123456789012".getBytes(StandardCharsets.UTF_8);
            // The same fixed byte string is passed to removeSalt in tryDecryptAndSubmitPassword;
            // if either side changes, PINs stored earlier can no longer be recovered.
            byte[] saltedPin = CryptoManager.getInstance().addSalt(iv, pinData);

            byte[] encrypted = cryptoObject.getCipher().doFinal(saltedPin);
            if (encrypted == null) {
                Logger.error("DSSNfcModel", "Encryption operation failed");
            }

            // The size is the UTF-8 byte count, not the character count. removeSalt later
            // receives it.
            pinProtection = new ProtectionItem(null, encrypted, pinData.length);
            Logger.debug("DSSNfcModel", "Encrypted pin, new protection method must be saved");
            return true;
        } catch (Exception e) {
            Logger.error("DSSNfcModel", "Failed to encrypt password", e);
        }

        return false;
    }

    @Override
    protected void finishRegisteringNewFingerprint(boolean success) {
        Logger.verbose("DSSNfcModel", "finishRegisteringNewFingerprint() with state "+ getStateValue());

        if (getStateValue() == -30) {
            // Finishing fingerprint registration while the PIN is being re-encrypted moves to
            // state -26 instead of using the parent's handling, and the success flag is not
            // consulted.
            setState(-26);
        } else {
            super.finishRegisteringNewFingerprint(success);
        }
    }

    @Override
    protected boolean isFingerprintUsedByDefault() {
        Logger.verbose("DSSNfcModel", "isFingerprintUsedByDefault() with state "+ getStateValue());

        if (getStateValue() == -25) {
            // While the keys PIN is being requested, the subclass decides through
            // isFingerprintForPin.
            return isFingerprintForPin();
        } else {
            return super.isFingerprintUsedByDefault();
        }
    }

    abstract boolean isFingerprintForPin();

    abstract boolean isCryptoAvailable();

    @Override
    protected boolean canUseFingerprintInsteadOfPassword() {
        Logger.verbose("DSSNfcModel", "canUseFingerprintInsteadOfPassword() with state "+ getStateValue());

        // While re-encrypting the pin, or when OS-protected storage is allowed, check biometrics directly
        if (getStateValue() == -30
                || !user.isDenyStoreWithOSProtection()) {

            // All three steps must succeed: biometrics available, biometric key prepared, and an
            // encrypt-mode crypto object created. Any failure returns false without falling back
            // to the parent.
            if (CryptoManager.getInstance().isBiometricAvailable()) {
                Logger.debug("DSSNfcModel", "Biometric authentication is available on the device");

                if (CryptoManager.getInstance().prepareBiometricKey()) {
                    Logger.debug("DSSNfcModel", "Successfully prepared to use biometric authentication");

                    // Created for encryption here, whereas resolvePinProtection creates one for
                    // decrypting.
                    cryptoObject = CryptoManager.getInstance().createCryptoObject(Cipher.ENCRYPT_MODE);
                    if (cryptoObject != null) {
                        Logger.debug("DSSNfcModel", "CryptoObject is ready for ciphering");

                        return true;
                    }
                }
            }

            return false;
        } else {
            return super.canUseFingerprintInsteadOfPassword();
        }
    }

    @Override
    protected void tryDecryptAndSubmitPassword() {
        Logger.verbose("DSSNfcModel", "tryDecryptAndSubmitPassword() with state "+ getStateValue());

        if (getStateValue() == -25) {
            try {
                // Reverses encryptPin. The cipher, created in DECRYPT_MODE by
                // resolvePinProtection, decrypts the stored ciphertext, and removeSalt uses the
                // same fixed bytes and the stored byte size to recover the PIN bytes.
                byte[] decryptedSalt = cryptoObject.getCipher().doFinal(pinProtection.getSalt());
                byte[] iv = "12345678901234567890123456789012".getBytes(StandardCharsets.UTF_8);
                byte[] decryptedPin = CryptoManager.getInstance().removeSalt(iv, decryptedSalt, pinProtection.getSize());

                // Decoded with the platform default charset, which is UTF-8 on Android and matches
                // the UTF-8 encoding used in protectWithFingerprint.
                String pin = new String(decryptedPin);

                Logger.debug("DSSNfcModel", "Successfully decrypted password");
                // The state is still -25, so provideCredentials routes the PIN to provideKeysPin.
                provideCredentials(pin);
            } catch (Exception e) {
                Logger.error("DSSNfcModel", "Caught exception trying to decrypt password", e);

                // On failure only a dialog is shown, and its close action does nothing; the state
                // and pinProtection stay unchanged.
                setMessage(new UiMessage()
                        .setTitleId(R.string.dsssdk_dialog_fingerprint_usage_failed)
                        .setDescription(new DSSError(1).getMessage())
                        .setPrimaryAction(getString(R.string.dsssdk_action_close),
                                () -> {
                                    // nothing to do
                                }));
            }
        } else {
            super.tryDecryptAndSubmitPassword();
        }
    }

    @Override
    protected void onWorkInterrupted() {
        // Clearing the volatile flag stops the waitForSlotEvent loop at its next check; a native
        // wait already in progress is not interrupted by it.
        pkcs11Ready = false;
    }

    public boolean isRutokenAppIsInstalled() {
        // Only packages that request permissions are compared. The first package whose name
        // matches decides, and it must have versionCode 86 or higher.
        List<PackageInfo> allInstalledPackages = getContext().getPackageManager()
                .getInstalledPackages(PackageManager.GET_PERMISSIONS | PackageManager.GET_PROVIDERS);
        String originalPackage = "ru.rutoken";
        for (PackageInfo thisPackageInfo : allInstalledPackages) {
            if (thisPackageInfo != null && thisPackageInfo.requestedPermissions != null) {
                if (originalPackage.equals(thisPackageInfo.packageName)) {
                    return thisPackageInfo.versionCode >= 86;
                }
            }
        }
        return false;
    }
    /*================================= PKCS#11 module ========================================*/

    /** Флаг, означающий что модуль инициализирован */
    private volatile boolean pkcs11Ready;

    /** Список со слотами */
    private final long[] slotHandles = new long[2];

    /**
     * Инициализация библиотек PKCS#11 и получение слота.
     */
    public boolean init() {
        try {
            // Libraries are loaded before initPkcs11ecp, which fills slotHandles and returns 0 on
            // success. Catching Throwable also covers linkage errors raised by native loading.
            pkcs11Ready = DSSNativePkcs11ecpLibraryWrapper.loadLibraries();
            if (!pkcs11Ready) {
                Logger.error("DSSNfcModel", "Failed to load Pkcs11 library");

                return pkcs11Ready;
            }

            pkcs11Ready = DSSNativePkcs11ecpLibraryWrapper.initPkcs11ecp(slotHandles) == 0;
        } catch (Throwable e) {
            Logger.error("DSSNfcModel", "Failed to init Pkcs11 Module", e);
            pkcs11Ready = false;
        }

        return pkcs11Ready;
    }

    /**
     * Ожидание события слота в фоновом потоке.
     */
    public void waitForSlotEvent() {
        // A single-thread executor runs the one watch task. shutdown() right after lets that task
        // finish but refuses new ones, so each call starts its own thread.
        ExecutorService executorService = Executors.newFixedThreadPool(1);
        executorService.execute(() -> {
            Handler handler = new Handler(Looper.getMainLooper());
            int status = -1;
            try {
                // Status 0 loops back to waiting, and any other value ends the loop. A status of
                // -1 is reported to the main thread as a detected tag; any other value, or an
                // exception, is reported as a slot error.
                while (pkcs11Ready) {
                    status = DSSNativePkcs11ecpLibraryWrapper.waitForSlotEvent(slotHandles[1]);
                    if (status != 0) {
                        break;
                    }
                }
                if (-1 == status) {
                    Logger.debug("DSSNfcModel", "Slot is discovered");

                    Logger.info("DSSNfcModel", "Calling SlotEventListener");

                    handler.post(this::onTagDetected);
                } else {
                    handler.post(this::onSlotError);
                }
            } catch (Throwable e) {
                Logger.error("DSSNfcModel", "Caught exception", e);

                handler.post(this::onSlotError);
            }
        });
        executorService.shutdown();
    }

    private void onSlotError() {
        notifyAboutError(new DSSError(6));
        // Reports DSSError(6) through notifyAboutError, which leaves the state unchanged, and then
        // posts -1 separately.
        postState(-1);
    }

    private void onTagDetected() {
        // Posts -27 so that getDecryptedPasswordAsString serves the PIN from keysSource, then
        // starts actionAfterDetectedTag on a new thread so it runs off the main thread.
        postState(-27);

        new Thread(this::actionAfterDetectedTag).start();
    }

    protected void requestPinForKeys(DSSViewModelWithUser.CredentialsType pinType) {
        // Must run on the main thread because it uses setState. provideCredentials restores the
        // type saved here when the PIN arrives in state -25.
        previousCredentialsType = credentialsType;
        credentialsType = pinType;
        setState(-25);
    }

    protected KeyInfo findKeyInfo(String certIdentifier) {
        KeyInfo targetKey = null;

        // Returns the first of the user's key pairs whose certificateId equals certIdentifier, or
        // null if none matches; a null certIdentifier never matches.
        List<KeyInfo> allKeys = StorageManager.getInstance().findKeyPairsByUser(user.dssUserId);

        for (KeyInfo ki : allKeys) {
            Logger.info("DSSNfcModel", "Found key info with certificate " + ki.certificateId);

            String certId = ki.certificateId;
            if (certId != null && certId.equals(certIdentifier)) {
                targetKey = ki;
                break;
            }
        }

        return targetKey;
    }

    protected boolean resolvePinProtection(KeyInfo targetKeyInfo) {
        // Returns true only when a stored item with data exists and a decrypt-mode crypto object
        // was created; needsReencryption is reset first, so only the outcome of this call counts.
        needsReencryption = false;

        String keySn = getSerialNumber(targetKeyInfo.containerName);
        if (keySn != null) {
            pinProtection = StorageManager.getInstance().findProtectionItem(keySn);
            Logger.debug("DSSNfcModel", "pinProtection = "+ pinProtection);
        } else {
            Logger.warn("DSSNfcModel", "Failed to get serial number for "+ targetKeyInfo.containerName);
        }

        if (pinProtection == null) {
            Logger.debug("DSSNfcModel", "Pin protection not found");
            return false;
        } else if (pinProtection.getSalt() == null && pinProtection.getSize() == 0) {
            // An item without salt and size is an invalidated one; re-encryption is required
            Logger.warn("DSSNfcModel", "Protection item "+ pinProtection.getName() +" is invalidated");
            needsReencryption = true;
            return false;
        }

        cryptoObject = CryptoManager.getInstance().createCryptoObject(Cipher.DECRYPT_MODE);

        if (cryptoObject == null) {
            // Without a usable crypto object the stored items are invalidated and re-encryption is required
            StorageManager.getInstance().invalidateProtectionItems();
            // pinProtection is reloaded after invalidation so that it reflects what storage now
            // holds for the key.
            pinProtection = StorageManager.getInstance().findProtectionItem(keySn);
            needsReencryption = true;
            return false;
        }

        return true;
    }

    protected String getSerialNumber(String containerName) {
        // Example: "abc_1A2B\xyz" keeps "abc_1A2B" before the last backslash, takes "1A2B" after
        // the last underscore and parses it as hex to "6699". If there is no backslash or no
        // underscore, the whole container name is returned.
        int suffixIndex = containerName.lastIndexOf('\\');
        if (suffixIndex == -1) {
            Logger.error("DSSNfcModel", "Failed parse container name: " + containerName + ",  not found suffix s/n");

            return containerName;
        }

        String serialNumber = containerName.substring(0, suffixIndex);
        int prefixIndex = serialNumber.lastIndexOf('_');
        if (prefixIndex == -1) {
            Logger.error("DSSNfcModel", "Failed parse container name: " + containerName + ", not found prefix s/n");
            return containerName;
        }

        try {
            // Hex values above 7FFFFFFF do not fit in an int and throw, as does non-hex text, so
            // for "80000000" or "zz" the raw text is returned.
            long decSn = Integer.parseInt(serialNumber.substring(prefixIndex + 1), 16);

            Logger.debug("DSSNfcModel", "Got serialnumber: " + decSn);

            return String.valueOf(decSn);
        } catch (NumberFormatException e) {
            Logger.error("DSSNfcModel", "Failed convert serial number to DEC", e);

            return serialNumber.substring(prefixIndex + 1);
        }
    }
}
