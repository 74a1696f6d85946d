/*
 * Base view model that drives a DSS user's credential flow. On initialize it loads the user and
 * its stored protection item, then submits a password, PIN or activation code. The entered
 * password stays encrypted with CryptoStoreManager between its input and its use. Biometric
 * protection goes through a CryptoObject: canUseFingerprintInsteadOfPassword prepares it in
 * encrypt mode and canAccessKeyForPasswordDecryption in decrypt mode, before the matching try
 * method uses its cipher. Failed submissions are counted in encrypted fields on the user and
 * cached here; calculatePeriod turns that count into a waiting time, which startDelayTimer counts
 * down while posting state -14 on each tick.
 */
package ru.zaltevio.MpMyDSSSDK.v2;

import android.content.Context;
import android.content.Intent;

import androidx.annotation.CallSuper;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.biometric.BiometricPrompt;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

import javax.crypto.Cipher;

import ru.zaltevio.MpMyDSSSDK.v2.utils.DSSError;
import ru.zaltevio.MpMyDSSSDK.v2.utils.DSSQRCodeCallback;

public abstract class DSSViewModelWithUser extends BaseViewModel {

    /**
     * Offset in the exponent of calculatePeriod: at this many wrong attempts the Medium and Strong
     * policies wait exactly 30 seconds, and each further attempt doubles the wait.
     */
    public static final int NUMBER_OF_ATTEMPTS_BEFORE_SANCTIONS = 5;

    /**
     * Filled by tryExtractWeakPasswordDictionary; stays empty unless the policy is Medium and the
     * raw resource can be read.
     */
    private Set<String> weakPasswordDictionary = new HashSet<>();

    protected DSSUser user;
    /**
     * When set, activation in provideCredentials goes through MyDss.activate with this kInit
     * instead of user.activate, and the success callback replaces it.
     */
    protected DSSQRCodeKinit qrCodeKinit;
    /**
     * Stored password protection for user.keyName. It is null when none is found, after
     * protectWithPIN, or until tryUseFingerprintInsteadOfPassword builds a new one.
     */
    protected ProtectionItem protectionItem;
    /**
     * Shared between the check methods and the try methods: the checks create it in encrypt or
     * decrypt mode, and the try methods use its cipher.
     */
    protected BiometricPrompt.CryptoObject cryptoObject;

    /**
     * Entered password, kept encrypted between its input and its use.
     */
    protected byte[] encryptedPassword;
    /**
     * UTF-8 byte count of the string given to setEncryptedPassword, passed back to
     * CryptoStoreManager.decrypt with the ciphertext.
     */
    protected int encryptedPasswordLength;
    protected enum CredentialsType {
        PASSWORD_OR_PIN,
        ACTIVATION_REQUIRED,
        NEW_PIN_FOR_KEYS,
        REQUIRED_PIN_FOR_KEYS
    }
    /**
     * Set by checkKey; provideCredentials activates the user for ACTIVATION_REQUIRED and submits
     * the password for every other value.
     */
    protected CredentialsType credentialsType = CredentialsType.PASSWORD_OR_PIN;
    protected int attemptCounter;

    /**
     * Set by canAccessKeyForPasswordDecryption when the stored biometric protection is unusable.
     * provideCredentials then keeps the accepted password encrypted and reports state -13 instead
     * of -12.
     */
    protected boolean needsReencryption;
    protected Timer delayTimer;
    /**
     * Seconds left to wait, set by calculatePeriod or setPeriod and decremented by each delay
     * timer tick.
     */
    private int period;
    private Password.PasswordPolicy cachedPasswordPolicy;
    /**
     * -1 means unread: getWrongNumberOfAttempts then decrypts the count from the user and keeps it
     * until recordWrongAttempts or onWorkInterrupted replaces it.
     */
    private int cachedWrongAttempts = -1;
    /**
     * Same -1 sentinel for getLastWrongAttemptTime; onWorkInterrupted does not reset this one.
     */
    private long cachedLastWrongAttemptTime = -1;

    /**
     * Subclasses that return false skip the user lookup in initialize, so user and protectionItem
     * are not set there.
     */
    protected boolean isUserRequiredImmediately() { return true; }

    @Override
    @CallSuper
    protected boolean initialize(Intent intent) {
        try {
            if (!isUserRequiredImmediately()) return true;
            user = ExternalCertificatesCoordinator.getInstance().getUser();
            // A missing user fails initialization; an exception during the lookup also ends in
            // false.
            if (user == null) {
                Logger.error("DSSSharedViewModel", "Failed to find target DSSUser");
                return false;
            }
            // May be null when no protection is stored for this key name;
            // isFingerprintUsedByDefault then returns false.
            protectionItem = StorageManager.getInstance().findProtectionItem(user.keyName);
            return true;
        } catch (Exception e) {
            Logger.error("DSSSharedViewModel", "Caught exception when initializing ViewModel", e);
        }

        return false;
    }

    @Override
    protected void onWorkInterrupted() {
        if (delayTimer != null) {
            Logger.info("DSSSharedViewModel", "Cancelling statusCheckupTimer");
            delayTimer.cancel();
            delayTimer = null;
        }
        // Clearing the period, the cached count and the policy makes the next reads come fresh
        // from the user.
        period = 0;
        // Set to "unset"
        cachedWrongAttempts = -1;
        cachedPasswordPolicy = null;
    }

    /**
     * Keeps the PIN encrypted for later use and drops the biometric item held by this model. If
     * encryption fails, the screen closes with error 38.
     */
    protected void protectWithPIN(@NonNull String pin) {
        if (!setEncryptedPassword(pin)) {
            closeWithError(new DSSError(38));
            return;
        }
        protectionItem = null;
    }

    /**
     * Protects the previously entered password with biometric encryption.
     *
     * @return true if all operations succeeded or false if an error occurred
     */
    protected boolean protectWithFingerprint() {
        // Needs an earlier setEncryptedPassword and a cryptoObject in encrypt mode from
        // canUseFingerprintInsteadOfPassword.
        byte[] password = getDecryptedPassword();
        if (password == null) {
            Logger.error("DSSSharedViewModel", "Failed to decrypt previously encrypted password");
            return false;
        }
        return tryUseFingerprintInsteadOfPassword(password);
    }

    /**
     * Stores the encrypted time of the last password change in the user
     */
    protected void saveUser() {
        // Records the current clock time as an encrypted 8-byte long on the in-memory user. Unlike
        // recordWrongAttempts, it does not call StorageManager.updateRecord.
        user.lastPasswordChange = CryptoStoreManager.encrypt(Base64Decoder.longToBytes(MyDssCore.getTotpClock().getTime()));
    }

    /**
     * Check the key is activated or not
     *
     * @return true if the key is ready for signing
     */
    protected boolean checkKey() {
        // Activation is checked first, so an inactive user always gets the activation path.
        if (!user.isActivated()) {
            credentialsType = CredentialsType.ACTIVATION_REQUIRED;
            setState(-11);
            return false;
        }

        if (!user.isReadyToSign()) {
            credentialsType = CredentialsType.PASSWORD_OR_PIN;
            setState(-11);
            return false;
        }

        return true;
    }

    /**
     * @return true if using fingerprint instead of password is possible
     */
    protected boolean canUseFingerprintInsteadOfPassword() {
        // The checks run in order and stop at the first failure. Only when all of them pass is
        // cryptoObject left in encrypt mode for tryUseFingerprintInsteadOfPassword.
        if (user.isDenyStoreWithOSProtection()) return false;
        Logger.info("DSSSharedViewModel", "DSSUser's flags allow using biometric protection");
        if (!CryptoManager.getInstance().isBiometricAvailable()) return false;
        Logger.info("DSSSharedViewModel", "Biometric authentication is available on the device");
        if (!CryptoManager.getInstance().prepareBiometricKey()) return false;
        Logger.info("DSSSharedViewModel", "Successfully prepared to use biometric authentication");
        if ((cryptoObject = CryptoManager.getInstance().createCryptoObject(Cipher.ENCRYPT_MODE)) == null) return false;
        Logger.info("DSSSharedViewModel", "CryptoObject is ready for ciphering");
        return true;
    }

    /**
     * Encrypts the salted password with the biometric cipher into a new protection item.
     *
     * @param password raw password bytes
     * @return true if the password was encrypted
     */
    protected boolean tryUseFingerprintInsteadOfPassword(byte[] password) {
        try {
            if (cryptoObject.getCipher() == null) {
                Logger.error("DSSSharedViewModel", "Cipher is not available for encryption");
                return false;
            }
            // tryDecryptAndSubmitPassword must use these same salt bytes, because it removes them
            // after decryption.
            byte[] salt = "12345678901234567890123456789012".getBytes(StandardCharsets.UTF_8);
            byte[] pass = CryptoManager.getInstance().addSalt(salt, password);
            byte[] encrypted = cryptoObject.getCipher().doFinal(pass);
            if (encrypted == null) Logger.error("DSSSharedViewModel", "Encryption operation failed");
            // The original password length is kept with the ciphertext so that removeSalt can cut
            // the password back out. The item is only built here;
            // finishRegisteringNewFingerprint(true) saves it.
            protectionItem = new ProtectionItem(user.keyName, encrypted, password.length);
            Logger.info("DSSSharedViewModel", "Encrypted password, new protection method must be saved");
            return true;
        } catch (Exception e) {
            Logger.error("DSSSharedViewModel", "Failed to encrypt password", e);
            return false;
        }
    }

    /**
     * Distinguishes a need to use fingerprint to decrypt previously entered user's password.
     *
     * @return true if user credentials were previously protected by the fingerprint
     */
    protected boolean isFingerprintUsedByDefault() {
        if (protectionItem == null) return false;
        if (user.isDenyStoreWithOSProtection()) return false;
        return CryptoManager.getInstance().isBiometricAvailable();
    }

    /**
     * Unlike isFingerprintUsedByDefault, this also prepares the biometric key and returns false if
     * that fails.
     */
    protected boolean canRequestFingerprintForPasswordDecryption() {
        if (!CryptoManager.getInstance().isBiometricAvailable()) return false;
        return CryptoManager.getInstance().prepareBiometricKey();
    }

    /**
     * @return true if the key for decrypting the saved password is accessible
     */
    protected boolean canAccessKeyForPasswordDecryption() {
        needsReencryption = false;
        // An item with no salt and a size of zero counts as invalidated, so the password must be
        // typed and protected again.
        if (protectionItem.getSalt() == null && protectionItem.getSize() == 0) {
            Logger.warn("DSSSharedViewModel", "Protection item " + protectionItem.getName() + " is invalidated");
            needsReencryption = true;
            return false;
        }

        // Precondition: protectionItem is non-null. On success, tryDecryptAndSubmitPassword uses
        // this decrypt-mode cryptoObject.
        cryptoObject = CryptoManager.getInstance().createCryptoObject(Cipher.DECRYPT_MODE);
        if (cryptoObject == null) {
            // The key is gone: invalidate protection items and look up the user's one again
            StorageManager.getInstance().invalidateProtectionItems();
            protectionItem = StorageManager.getInstance().findProtectionItem(user.keyName);
            needsReencryption = true;
            return false;
        }

        return true;
    }

    protected void tryDecryptAndSubmitPassword() {
        // Starts as error 1, so a thrown exception still shows a failure message with that error's
        // text.
        DSSError result = new DSSError(1);
        try {
            // Reverses tryUseFingerprintInsteadOfPassword: it decrypts, then strips the salt back
            // to the stored original size.
            byte[] decryptedSalt = cryptoObject.getCipher().doFinal(protectionItem.getSalt());
            byte[] salt = "12345678901234567890123456789012".getBytes(StandardCharsets.UTF_8);
            byte[] decrypted = CryptoManager.getInstance().removeSalt(salt, decryptedSalt, protectionItem.getSize());
            String password = new String(decrypted);
            Logger.info("DSSSharedViewModel", "Successfully decrypted password");
            DSSError submitResult = DSSUsersManagerNonQual.submitPassword(user, password);
            // A rejected password falls through to the failure message with the returned error;
            // the wrong-attempt count is not touched on this path.
            if (submitResult.getType() != 0) {
                Logger.error("DSSSharedViewModel", "Submitted password with result "
                        + submitResult.getType());
            } else if (needSaveEncryptedPassword()) {
                // When a subclass needs the password later, it is kept encrypted; if that fails,
                // error 38 is shown instead of success.
                if (setEncryptedPassword(password)) {
                    recordWrongAttempts(0);
                    setState(-12);
                    return;
                } else {
                    submitResult = new DSSError(38);
                }
            } else {
                recordWrongAttempts(0);
                setState(-12);
                return;
            }
            result = submitResult;
        } catch (Exception e) {
            Logger.error("DSSSharedViewModel", "Caught exception trying to decrypt password", e);
        }
        setMessage(new UiMessage()
                .setTitleId(R.string.dsssdk_dialog_fingerprint_usage_failed)
                .setDescription(result.getMessage())
                .setPrimaryAction(getString(R.string.dsssdk_action_close), () -> {}));
    }

    /**
     * Subclasses override this to keep the decrypted password after a biometric submit.
     */
    protected boolean needSaveEncryptedPassword() {
        return false;
    }

    @NonNull
    protected DSSError provideCredentials(String password) {
        // A one-element array lets the anonymous callback write its result back into this method.
        final DSSError[] result = new DSSError[1];
        if (credentialsType == CredentialsType.ACTIVATION_REQUIRED) {
            if (qrCodeKinit == null) {
                result[0] = user.activate(password);
                Logger.info("DSSSharedViewModel", "Activated user with result: " + result[0].getType());
            } else {
                MyDss.activate(qrCodeKinit, password, new DSSQRCodeCallback() {
                    @Override
                    public void success(@NonNull DSSQRCodeKinit qrCodeKinit) {
                        DSSViewModelWithUser.this.qrCodeKinit = qrCodeKinit;
                        result[0] = new DSSError(0);
                    }

                    @Override
                    public void error(@NonNull DSSError e) {
                        result[0] = new DSSError(e.getType());
                    }
                });
                Logger.info("DSSSharedViewModel", "Activated kInit with result: " + result[0]);
            }
        } else {
            result[0] = DSSUsersManagerNonQual.submitPassword(user, password);
            Logger.info("DSSSharedViewModel", "Submitted password with result " + result[0].getType());
            // Success resets the stored count to 0, and a failure stores the previous count plus
            // one, for example 2 becomes 3. Activation attempts are not counted.
            int attempts = result[0].getType() == 0 ? 0 : getWrongNumberOfAttempts() + 1;
            recordWrongAttempts(attempts);
        }

        if (result[0].getType() == 0) {
            // After the biometric protection was invalidated, the accepted password is kept
            // encrypted for re-protection and state -13 is set; otherwise the state is -12.
            if (needsReencryption) {
                if (!setEncryptedPassword(password)) {
                    result[0] = new DSSError(38);
                } else {
                    setState(-13);
                }
            } else {
                setState(-12);
            }
        }
        return result[0];
    }

    /**
     * True saves the item built by tryUseFingerprintInsteadOfPassword, and false removes the
     * stored item for this key. Both cases end in state -12.
     */
    protected void finishRegisteringNewFingerprint(boolean result) {
        if (result) {
            Logger.info("DSSSharedViewModel", "Renewed protection item for " + user.keyName + ": " +
                    StorageManager.getInstance().saveProtectionItem(protectionItem));
        } else {
            Logger.info("DSSSharedViewModel", "Removed invalidated protection for " + user.keyName + ": " +
                    StorageManager.getInstance().removeProtectionItem(user.keyName));
        }
        setState(-12);
    }

    /**
     * On failure encryptedPassword becomes null while the previous length stays; the callers turn
     * false into error 38.
     */
    protected boolean setEncryptedPassword(@NonNull String password) {
        encryptedPassword = CryptoStoreManager.encrypt(password.getBytes(StandardCharsets.UTF_8));
        if (encryptedPassword == null) {
            return false;
        }
        encryptedPasswordLength = password.getBytes(StandardCharsets.UTF_8).length;
        return true;
    }

    @Nullable
    protected byte[] getDecryptedPassword() {
        // May return null, which protectWithFingerprint treats as a failure.
        return CryptoStoreManager.decrypt(encryptedPassword, encryptedPasswordLength);
    }

    @Nullable
    protected String getDecryptedPasswordAsString() {
        return new String(CryptoStoreManager.decrypt(encryptedPassword, encryptedPasswordLength), StandardCharsets.UTF_8);
    }

    /**
     * Loads a set of commonly used passwords from the raw resource "weak_pass".
     * Does nothing unless the password policy is {@link Password.PasswordPolicy#Medium}.
     */
    public void tryExtractWeakPasswordDictionary() {
        if (getPasswordPolicy() != Password.PasswordPolicy.Medium) return;
        Context context = getContext();
        // getIdentifier returns 0 when the app package has no raw resource with this name.
        int weakPasswordDictionaryId = context.getResources().getIdentifier("weak_pass",
                "raw", context.getPackageName());
        if (weakPasswordDictionaryId == 0) {
            Logger.warn("DSSSharedViewModel", "No resource ID extracted for weak password dictionary");
            return;
        }
        // Each line becomes one entry, so duplicate lines collapse into one. On a read error the
        // previous set stays in place.
        try (InputStream inputStream = context.getResources().openRawResource(weakPasswordDictionaryId);
             BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream))) {
            List<String> fileLines = new ArrayList<>();
            String line;
            while ((line = bufferedReader.readLine()) != null) {
                fileLines.add(line);
            }
            weakPasswordDictionary = new HashSet<>(fileLines);
        } catch (Exception e) {
            Logger.error("DSSSharedViewModel", "Cannot read content of raw resource for weak password dictionary " + weakPasswordDictionaryId, e);
        }
    }

    public Set<String> getWeakPasswordDictionary() {
        return weakPasswordDictionary;
    }

    public Password.PasswordPolicy getPasswordPolicy() {
        // Read from the user once and cached until resetPasswordPolicy or onWorkInterrupted clears
        // it.
        if (cachedPasswordPolicy == null) cachedPasswordPolicy = Password.getPolicy(user.getPasswordPolicy());
        return cachedPasswordPolicy;
    }

    public void resetPasswordPolicy() { cachedPasswordPolicy = null; }

    /**
     * @param attemptCounter previous value of wrong attempts count
     * @return number of seconds the user have to wait implied from its previous inputs
     */
    public int calculatePeriod(int attemptCounter) {
        // The parameter shadows the attemptCounter field. NoPolicy returns 0 without changing
        // period, and an unlisted policy returns the current period unchanged.
        switch (getPasswordPolicy()) {
            case NoPolicy:
                return 0;
            case Weak:
                period = 30;
                break;
            case Medium:
            case Strong:
                // Equivalent of C's 1 << (n-5)
                double multiplier = Math.pow(2, attemptCounter - NUMBER_OF_ATTEMPTS_BEFORE_SANCTIONS);
                // A huge count overflows to infinity, which is capped at Integer.MAX_VALUE.
                if (multiplier == Double.POSITIVE_INFINITY || multiplier == Double.NEGATIVE_INFINITY) {
                    period = Integer.MAX_VALUE;
                    break;
                }
                double rawPeriod = 30 * multiplier;
                // Caps the value before the int cast. For example, 32 attempts give 30 * 2^27,
                // about 4.0e9, which is above Integer.MAX_VALUE.
                if (rawPeriod > (double) Integer.MAX_VALUE) {
                    period = Integer.MAX_VALUE;
                    break;
                }
                period = (int) rawPeriod;
                break;
            default:
                break;
        }
        return period;
    }

    /**
     * Persists the count and the current clock time as encrypted 4- and 8-byte values through
     * updateRecord, then refreshes both caches so the getters skip decryption.
     */
    private void recordWrongAttempts(int wrongAttemptsCount) {
        long time = MyDssCore.getTotpClock().getTime();
        user.wrongAttemptsCount = CryptoStoreManager.encrypt(Base64Decoder.intToBytes(wrongAttemptsCount));
        user.lastWrongAttemptTime = CryptoStoreManager.encrypt(Base64Decoder.longToBytes(time));
        StorageManager.getInstance().updateRecord(user);
        cachedWrongAttempts = wrongAttemptsCount;
        cachedLastWrongAttemptTime = time;
    }

    public int getWrongNumberOfAttempts() {
        // Decrypts 4 bytes, matching the int written by recordWrongAttempts.
        if (cachedWrongAttempts == -1) cachedWrongAttempts =
                Base64Decoder.bytesToInt(CryptoStoreManager.decrypt(user.wrongAttemptsCount, 4));
        return cachedWrongAttempts;
    }

    public long getLastWrongAttemptTime() {
        // Decrypts 8 bytes, matching the long written by recordWrongAttempts.
        if (cachedLastWrongAttemptTime == -1) cachedLastWrongAttemptTime =
                Base64Decoder.bytesToLong(CryptoStoreManager.decrypt(user.lastWrongAttemptTime, 8));
        return cachedLastWrongAttemptTime;
    }

    /**
     * Schedules a single tick one second later on the existing timer or a new one; each call adds
     * one more tick.
     */
    public void startDelayTimer() {
        if (delayTimer == null) {
            delayTimer = new Timer();
        }
        // The tick cancels its own timer, which the main thread may have dropped meanwhile
        final Timer timer = delayTimer;
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                // Runs on the Timer's background thread. Once period drops below zero, the timer
                // is cancelled and cleared.
                period--;
                if (period < 0) {
                    timer.cancel();
                    delayTimer = null;
                }
                postState(-14);
            }
        }, 1000);
    }

    public void stopDelayTimer() {
        if (delayTimer != null) {
            delayTimer.cancel();
            delayTimer = null;
        }
    }

    public int getPeriod() {
        return period;
    }

    public void setPeriod(int period) {
        this.period = period;
    }

}
