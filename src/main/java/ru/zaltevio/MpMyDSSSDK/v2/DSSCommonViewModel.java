/*
 * Runs one account or key action on an NFC-capable screen model, with the action named by the
 * launching intent. initialize reads the action and its flags. For InstallCertificate it also
 * loads the stored key pair. resolveNextState then picks the first state, and performAction later
 * runs the same dispatch without the readiness checks. Key PINs arrive through provideKeysPin,
 * either directly for local PIN keys or after a tag is detected for Rutoken NFC keys, and both
 * paths meet in completeActionWithPin, which installs a certificate or creates a key pair and
 * signs the request. The action, keyInfo, keysSource, certificateRequest and keyPairExists fields
 * carry state between these steps, so initialize must run before any of them.
 */
package ru.zaltevio.MpMyDSSSDK.v2;

import android.content.Intent;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.security.SecureRandom;

import ru.zaltevio.MpMyDSSSDK.v2.utils.DSSError;
import ru.zaltevio.MpMyDSSSDK.v2.utils.DSSKeyInfoCallback;
import ru.zaltevio.MpMyDSSSDK.v2.utils.DSSNetworkCallback;
import ru.zaltevio.MpMyDSSSDK.v2.utils.DSSNetworkError;
import ru.zaltevio.MpMyDSSSDK.v2.utils.DSSPolicyNetworkCallback;
import ru.zaltevio.MpMyDSSSDK.v2.utils.DSSSignCertificateRequestCallback;
import ru.zaltevio.MpMyDSSSDK.v2.utils.DSSUserCallback;

/**
 * Runs one user-level action chosen by the launching intent. The path either ends in state -1 with
 * a ExternalCertificatesCoordinator call, or it closes with an error.
 */
public final class DSSCommonViewModel extends NfcModel {
    private static final String TAG = "DSSCommonViewModel";
    /**
     * Read from the intent and false when absent; when true, applyPasswordPolicy asks for a
     * password even under NoPolicy.
     */
    private boolean isPasswordRequired;
    /**
     * Set once in initialize; it drives the switches in resolveNextState, saveUser, performAction
     * and completeActionWithPin, and isCryptoAvailable is true only for SignCertificateRequest.
     */
    private BaseCoordinator.Action action;
    /**
     * Filled only for SignCertificateRequest and InstallCertificate; every other action sets it to
     * null in initialize.
     */
    private DSSCertificate certificateRequest;
    /**
     * Set by prepareKeyPair so completeActionWithPin knows whether to skip key creation and only
     * sign.
     */
    private boolean keyPairExists;
    /**
     * Key pair the action works on: the stored pair matched in initialize for InstallCertificate,
     * or the pair found or newly built in prepareKeyPair for SignCertificateRequest.
     */
    private KeyInfo keyInfo;
    /**
     * When true, resolvePasswordPolicy fetches fresh parameters from the server before applying a
     * policy; false when the extra is absent.
     */
    private boolean shouldUpdatePolicy;
    /**
     * Set by checkRecognizedQR and cleared in checkQrVerificationRequired when no verification is
     * needed; it is passed as is to acceptAccountChanges.
     */
    private DSSQRCodeVerification qrVerification;

    @Override
    protected boolean initialize(Intent intent) {
        // Base initialization runs first, and its failure is returned before any of this class's
        // extras are read.
        if (!super.initialize(intent)) {
            return false;
        }
        // Enum.valueOf throws for a name that is not an Action constant, and throws
        // NullPointerException when the extra is missing, so the intent must carry a valid action
        // name.
        this.action = BaseCoordinator.Action.valueOf(intent.getStringExtra("dsssdk_extra_desired_action"));
        this.isPasswordRequired = intent.getBooleanExtra("dsssdk_extra_is_password_required", false);
        this.shouldUpdatePolicy = intent.getBooleanExtra("dsssdk_extra_should_update_policy", false);
        // No key pair exists yet for signing, so the keys source comes from the intent;
        // prepareKeyPair later copies it into a new KeyInfo.
        if (this.action == BaseCoordinator.Action.SignCertificateRequest) {
            this.certificateRequest = (DSSCertificate)intent.getSerializableExtra("dsssdk_extra_certificate_request");
            this.keysSourceIdentifier = intent.getParcelableExtra("dsssdk_extra_keys_source_identifier");
            return true;
        }
        if (this.action != BaseCoordinator.Action.InstallCertificate) {
            this.certificateRequest = null;
            return true;
        }
        this.certificateRequest = (DSSCertificate)intent.getSerializableExtra("dsssdk_extra_certificate_request");
        // InstallCertificate needs a key pair stored for this user. The first one whose request id
        // equals the certificate's is used, and pairs without a request id never match.
        KeyInfo localKeyInfo = null;
        // Only this.user's key pairs are searched, so the user must already be set when this loop
        // runs.
        for (KeyInfo info : StorageManager.getInstance().findKeyPairsByUser(this.user.dssUserId)) {
            if (info.requestId == null || !info.requestId.equals(this.certificateRequest.requestId))
                continue;
            localKeyInfo = info;
            break;
        }
        // Returning false fails initialization when no stored pair matches the certificate's
        // request id.
        if (localKeyInfo == null) {
            Logger.error(TAG, "No key container found to perform the operation");
            return false;
        }
        this.keyInfo = localKeyInfo;
        // For installation the keys source comes from the stored pair, not from the intent.
        this.keysSourceIdentifier = this.keyInfo.keysSourceIdentifier;
        // The boolean result is not used here; canAccessKeyForPasswordDecryption calls the same
        // method again while the state is -25.
        this.resolvePinProtection(this.keyInfo);
        return true;
    }

    @Override
    protected void resolveNextState() {
        // ChangeProtectionMethod, Revoke and SignCertificateRequest go to state -11 when the user
        // is not ready to sign. InstallCertificate goes straight to a PIN request. An Action value
        // not listed here leaves the state unchanged.
        switch (this.action) {
            case SubmitPassword: {
                this.setState(-11);
                break;
            }
            case ChangeProtectionMethod: {
                if (this.user.isReadyToSign()) {
                    this.resolvePasswordPolicy();
                    break;
                }
                this.setState(-11);
                break;
            }
            case AcceptAccountChanges: {
                this.setState(2);
                break;
            }
            case Revoke: {
                if (this.user.isReadyToSign()) {
                    this.revokeUser();
                    break;
                }
                this.setState(-11);
                break;
            }
            case SignCertificateRequest: {
                if (this.user.isReadyToSign()) {
                    this.prepareKeyPair();
                    break;
                }
                this.setState(-11);
                break;
            }
            case RestoreFromBackup: {
                this.setState(4);
                break;
            }
            case InstallCertificate: {
                this.requestPinForKeys(CredentialsType.REQUIRED_PIN_FOR_KEYS);
                break;
            }
        }
    }

    @Override
    protected void saveUser() {
        // The base save runs first, and the decrypted password is then needed by both action
        // branches below.
        super.saveUser();
        final String decryptedPassword = this.getDecryptedPasswordAsString();
        // A null result means decryption failed; the model closes with error 11 before any
        // action-specific work.
        if (decryptedPassword == null) {
            Logger.error(TAG, "Failed to decrypt previously encrypted password");
            this.closeWithError(new DSSError(11));
            return;
        }
        // Only ChangeProtectionMethod and RestoreFromBackup do more here; for any other action the
        // method ends after the base save without changing state.
        switch (this.action) {
            case ChangeProtectionMethod: {
                final DSSError error = DSSUsersManagerNonQual.changePassword(this.user, decryptedPassword);
                // changePassword reports success as an error of type 0; any other type closes the
                // model.
                if (error.getType() != 0) {
                    this.closeWithError(error);
                    return;
                }
                final StorageManager storageManager = StorageManager.getInstance();
                // The old protection item under the user's key name is removed before the new one
                // is saved. When protectionItem is null, as on the no-policy path of
                // applyPasswordPolicy, none is left stored.
                storageManager.removeProtectionItem(this.user.keyName);
                if (this.protectionItem != null) {
                    storageManager.saveProtectionItem(this.protectionItem);
                }
                // Protection data of PIN-protected key pairs is no longer valid
                for (KeyInfo info : storageManager.findKeyPairsByUser(this.user.dssUserId)) {
                    if (info.keysSourceIdentifier.equals(KeysSourceIdentifier.rutokenNFC) || info.keysSourceIdentifier.equals(KeysSourceIdentifier.localPin)) {
                        storageManager.removeProtectionItem(getSerialNumber(info.containerName));
                    }
                }
                this.user.reset();
                this.setState(-1);
                ExternalCertificatesCoordinator.getInstance().finishWithUser(this.user);
                return;
            }
            case RestoreFromBackup: {
                // The store is asynchronous, so finishing happens in the callbacks, and nothing
                // after this switch runs for this case.
                DSSUsersManagerNonQual.store(this.user, this.user.keyName, decryptedPassword, new DSSUserCallback() {
                    @Override
                    public void success(@NonNull final DSSUser dssUser) {
                        // The stored user returned by the callback replaces the field and is what
                        // the coordinator receives.
                        DSSCommonViewModel.this.user = dssUser;
                        if (DSSCommonViewModel.this.protectionItem != null) {
                            Logger.info(DSSCommonViewModel.TAG, "Saved protection data: " + StorageManager.getInstance().saveProtectionItem(DSSCommonViewModel.this.protectionItem));
                        }
                        DSSCommonViewModel.this.setState(-1);
                        ExternalCertificatesCoordinator.getInstance().finishWithUser(DSSCommonViewModel.this.user);
                    }

                    @Override
                    public void error(@NonNull final DSSError error) {
                        DSSCommonViewModel.this.closeWithError(error);
                    }

                    @Override
                    public void error(@NonNull final DSSNetworkError error) {
                        DSSCommonViewModel.this.closeWithError(error);
                    }

                    @Override
                    public void onTaskCreated(@NonNull final AsyncTask asyncTask) {
                        // Each asynchronous task is registered with the model through addTask.
                        DSSCommonViewModel.this.addTask(asyncTask);
                    }
                });
                break;
            }
        }
    }

    @Override
    protected void checkRecognizedQR(@NonNull final DSSQRCode qrCode) {
        // Only verification QR codes are accepted; any other recognized code closes with error 18.
        if (qrCode instanceof DSSQRCodeVerification) {
            this.qrVerification = (DSSQRCodeVerification)qrCode;
            // State 3 closes the scanner before the account changes are accepted.
            this.setState(3);
            return;
        }
        this.closeWithError(new DSSError(18));
    }

    @Override
    protected boolean canAccessKeyForPasswordDecryption() {
        Logger.info(TAG, "canAccessKeyForPasswordDecryption() getStateValue = " + this.getStateValue());
        // In state -25 access depends on the PIN protection of keyInfo instead of the base rule.
        if (this.getStateValue() == -25) {
            return this.resolvePinProtection(this.keyInfo);
        }
        return super.canAccessKeyForPasswordDecryption();
    }

    @Override
    void provideKeysPin(@NonNull final String pin) {
        // For Rutoken NFC the PIN is kept in a new keys source. The next state is -30 when no PIN
        // protection exists yet and biometrics are available, otherwise -26. completeActionWithPin
        // is reached later through actionAfterDetectedTag.
        if (this.keyInfo.keysSourceIdentifier.equals(KeysSourceIdentifier.rutokenNFC)) {
            this.keysSource = new KeysSourceRutokenNFC(pin);
            if (this.pinProtection == null && CryptoManager.getInstance().isBiometricAvailable()) {
                this.setState(-30);
                return;
            }
            this.setState(-26);
            return;
        }
        else {
            // A local PIN source needs no tag, so state -2 is set and the action completes at
            // once. For any other source identifier this method does nothing.
            if (this.keyInfo.keysSourceIdentifier.equals(KeysSourceIdentifier.localPin)) {
                this.keysSource = new PinKeysSource(pin);
                this.setState(-2);
                this.completeActionWithPin();
                return;
            }
            return;
        }
    }

    @Override
    protected void actionAfterDetectedTag() {
        this.completeActionWithPin();
    }

    @Override
    boolean isCryptoAvailable() {
        return this.action == BaseCoordinator.Action.SignCertificateRequest;
    }

    void checkQrVerificationRequired() {
        // State -21 waits for a verification QR code. Otherwise any earlier code is dropped and
        // the changes are accepted with a null verification.
        if (this.user.qRVerificationRequired()) {
            this.setState(-21);
        }
        else {
            this.qrVerification = null;
            this.acceptAccountChanges();
        }
    }

    private void revokeUser() {
        // State -2 holds while the revoke request runs.
        this.setState(-2);
        DSSUsersManagerNonQual.revoke(this.user, new DSSNetworkCallback() {
            @Override
            public void success() {
                DSSCommonViewModel.this.user.reset();
                DSSCommonViewModel.this.setState(-1);
                ExternalCertificatesCoordinator.getInstance().finishWithUser(DSSCommonViewModel.this.user);
            }

            @Override
            public void error(@NonNull final DSSNetworkError dssNetworkError) {
                // The user is reset on failure as well as on success, before the error closes the
                // model.
                DSSCommonViewModel.this.user.reset();
                DSSCommonViewModel.this.closeWithError(dssNetworkError);
            }

            @Override
            public void onTaskCreated(@NonNull final AsyncTask asyncTask) {
                DSSCommonViewModel.this.addTask(asyncTask);
            }
        });
    }

    void acceptAccountChanges() {
        // When checkKey returns false, the method stops without changing state or sending
        // anything.
        if (!this.checkKey()) {
            return;
        }
        this.setState(-2);
        DSSUsersManagerNonQual.acceptAccountChanges(this.user, this.qrVerification, new DSSUserCallback() {
            @Override
            public void success(@NonNull final DSSUser dssUser) {
                DSSCommonViewModel.this.setState(-1);
                ExternalCertificatesCoordinator.getInstance().finishWithUser(dssUser);
            }

            @Override
            public void error(@NonNull final DSSError error) {
                DSSCommonViewModel.this.closeWithError(error);
            }

            @Override
            public void error(@NonNull final DSSNetworkError error) {
                DSSCommonViewModel.this.closeWithError(error);
            }

            @Override
            public void onTaskCreated(@NonNull final AsyncTask asyncTask) {
                DSSCommonViewModel.this.addTask(asyncTask);
            }
        });
    }

    /**
     * Mirrors resolveNextState without the readiness checks. SubmitPassword finishes at once with
     * the current user. RestoreFromBackup and InstallCertificate are not handled here.
     */
    void performAction() {
        switch (this.action) {
            case SubmitPassword: {
                this.setState(-1);
                ExternalCertificatesCoordinator.getInstance().finishWithUser(this.user);
                break;
            }
            case ChangeProtectionMethod: {
                this.resolvePasswordPolicy();
                break;
            }
            case AcceptAccountChanges: {
                this.acceptAccountChanges();
                break;
            }
            case Revoke: {
                this.revokeUser();
                break;
            }
            case SignCertificateRequest: {
                this.prepareKeyPair();
                break;
            }
        }
    }

    @Override
    protected boolean isFingerprintForPin() {
        Logger.debug(TAG, "isFingerprintForPin()");
        final StorageManager storageManager = StorageManager.getInstance();
        // Without a key pair the answer is false and biometrics are not checked.
        if (this.keyInfo == null) {
            Logger.warn(TAG, "Key pair does not exist");
            return false;
        }
        // True only when biometrics are available and a protection item is stored under the serial
        // number derived from the key pair's container name.
        return CryptoManager.getInstance().isBiometricAvailable() && storageManager.findProtectionItem(this.getSerialNumber(this.keyInfo.containerName)) != null;
    }

    private void prepareKeyPair() {
        // Both are cleared so a result from an earlier call does not carry over into this search.
        this.keyInfo = null;
        this.keyPairExists = false;
        for (KeyInfo keyInfo : StorageManager.getInstance().findKeyPairsByUser(this.user.dssUserId)) {
            // A pair matches when its container name equals the request's and it has no key handle
            // yet. The first matching pair that is not Rutoken NFC is reused.
            if (keyInfo.containerName != null && keyInfo.containerName.equals(this.certificateRequest.containerName) && keyInfo.keyHandle == null) {
                // A leftover Rutoken key pair for this container is dropped
                if (keyInfo.keysSourceIdentifier.equals(KeysSourceIdentifier.rutokenNFC)) {
                    StorageManager.getInstance().deleteKeyPair(keyInfo);
                }
                else {
                    this.keyInfo = keyInfo;
                    break;
                }
            }
        }
        if (this.keyInfo != null) {
            Logger.info(TAG, "Key pair already exists");
            this.keyPairExists = true;
            // A reused pair that is not localGeneric needs a new PIN; completeActionWithPin then
            // only signs, because keyPairExists is true. A localGeneric pair is signed at once
            // without a PIN.
            if (!this.keyInfo.keysSourceIdentifier.equals(KeysSourceIdentifier.localGeneric)) {
                this.requestPinForKeys(CredentialsType.NEW_PIN_FOR_KEYS);
            }
            else {
                this.keysSource = new KeysSourceLocalGeneric();
                this.setState(-2);
                this.signCertificateRequest();
            }
        }
        else {
            // No reusable pair was found, so a new KeyInfo is built for the user with the keys
            // source taken from the intent in initialize.
            this.keyInfo = new KeyInfo(this.user.dssUserId);
            this.keyInfo.keysSourceIdentifier = this.keysSourceIdentifier;
            if (this.keyInfo.keysSourceIdentifier.equals(KeysSourceIdentifier.rutokenNFC)) {
                this.keyInfo.pinRequired = false;
            }
            Logger.info(TAG, "Generated keyInfo:" + this.keyInfo);
            if (!this.keyInfo.keysSourceIdentifier.equals(KeysSourceIdentifier.localGeneric)) {
                this.requestPinForKeys(CredentialsType.NEW_PIN_FOR_KEYS);
            }
            else {
                this.keysSource = new KeysSourceLocalGeneric();
                this.setState(-2);
                // A localGeneric pair is created right away with no PIN and signed in the success
                // callback; a creation error ends in state -1 through finishWithError.
                DSSKeysManagerNonQual.createKeyPair(this.user, this.keyInfo, this.keysSource, new DSSKeyInfoCallback() {
                    @Override
                    public void success(@NonNull final DSSUser dssUser, @NonNull final KeyInfo keyInfo) {
                        Logger.info(DSSCommonViewModel.TAG, "Key pair created successfully, signing a request");
                        DSSCommonViewModel.this.signCertificateRequest();
                    }

                    @Override
                    public void error(@NonNull final DSSError error) {
                        DSSCommonViewModel.this.finishWithError(error, DSSCommonViewModel.this.keysSource);
                    }
                });
            }
        }
    }

    private void signCertificateRequest() {
        CertificateManager.signCertificateRequest(this.user, this.certificateRequest, this.keyInfo, this.keysSource, new DSSSignCertificateRequestCallback() {
            @Override
            public void success(@NonNull final DSSUser dssUser, @NonNull final DSSCertificate dssCertificate, @NonNull final KeysSource keysSource) {
                Logger.info(DSSCommonViewModel.TAG, "Successfully signed a request");
                // A PIN protection is stored under the container's serial number; when no serial
                // number can be derived, it is skipped with a warning and signing still finishes.
                if (DSSCommonViewModel.this.pinProtection != null) {
                    final String serialNumber = getSerialNumber(DSSCommonViewModel.this.keyInfo.containerName);
                    if (serialNumber != null) {
                        DSSCommonViewModel.this.pinProtection.setName(serialNumber);
                        StorageManager.getInstance().saveProtectionItem(DSSCommonViewModel.this.pinProtection);
                    }
                    else {
                        Logger.warn(TAG, "Failed to get serial number for " + DSSCommonViewModel.this.keyInfo.containerName);
                    }
                }
                setState(-1);
                // The coordinator receives the signed certificate and the keys source returned by
                // the callback, not the field.
                ExternalCertificatesCoordinator.getInstance().finishWithSignedRequest(dssUser, dssCertificate, keysSource);
            }

            @Override
            public void error(@NonNull final DSSError error, @Nullable final KeysSource keysSource) {
                // On either error a Rutoken NFC key pair is removed from storage before the
                // failure is reported.
                if (DSSCommonViewModel.this.keyInfo.keysSourceIdentifier.equals(KeysSourceIdentifier.rutokenNFC)) {
                    StorageManager.getInstance().deleteKeyPair(DSSCommonViewModel.this.keyInfo);
                }
                DSSCommonViewModel.this.finishWithError(error, keysSource);
            }

            @Override
            public void error(@NonNull final DSSNetworkError dssNetworkError, @Nullable final KeysSource keysSource) {
                if (DSSCommonViewModel.this.keyInfo.keysSourceIdentifier.equals(KeysSourceIdentifier.rutokenNFC)) {
                    StorageManager.getInstance().deleteKeyPair(DSSCommonViewModel.this.keyInfo);
                }
                DSSCommonViewModel.this.finishWithNetworkError(dssNetworkError, keysSource);
            }
        });
    }

    private void completeActionWithPin() {
        Logger.debug(TAG, "completeActionWithCorrectPinForKeys() with action " + this.action);
        switch (this.action) {
            // Installation uses the key pair matched in initialize and the keys source built in
            // provideKeysPin.
            case InstallCertificate: {
                CertificateManager.installCertificate(this.user, this.certificateRequest, this.keyInfo, this.keysSource, new DSSUserCallback() {
                    @Override
                    public void success(@NonNull final DSSUser dssUser) {
                        Logger.info(DSSCommonViewModel.TAG, "Successfully install \u0441ertificate");
                        // The PIN kept under the fingerprint is stored under the card's serial number, as after signing.
                        if (DSSCommonViewModel.this.pinProtection != null) {
                            DSSCommonViewModel.this.pinProtection.setName(getSerialNumber(DSSCommonViewModel.this.keyInfo.containerName));
                            StorageManager.getInstance().saveProtectionItem(DSSCommonViewModel.this.pinProtection);
                        }
                        DSSCommonViewModel.this.setState(-1);
                        ExternalCertificatesCoordinator.getInstance().finishWithUser(dssUser);
                    }

                    @Override
                    public void error(@NonNull final DSSError error) {
                        DSSCommonViewModel.this.closeWithError(error);
                    }

                    @Override
                    public void error(@NonNull final DSSNetworkError error) {
                        DSSCommonViewModel.this.closeWithError(error);
                    }
                });
                break;
            }
            case SignCertificateRequest: {
                // An existing pair, as set by prepareKeyPair, only needs signing.
                if (this.keyPairExists) {
                    this.signCertificateRequest();
                    break;
                }
                DSSKeysManagerNonQual.createKeyPair(this.user, this.keyInfo, this.keysSource, new DSSKeyInfoCallback() {
                    @Override
                    public void success(@NonNull final DSSUser dssUser, @NonNull final KeyInfo keyInfo) {
                        Logger.info(DSSCommonViewModel.TAG, "Key pair created successfully, signing a request");
                        DSSCommonViewModel.this.signCertificateRequest();
                    }

                    @Override
                    public void error(@NonNull final DSSError error) {
                        // When the token has no PUK-code yet, one is generated and key creation is retried
                        if (error.getType() == 51) {
                            Logger.info(DSSCommonViewModel.TAG, "PUK-code not set");
                            if (DSSCommonViewModel.this.keysSource instanceof KeysSourcePukInitializable) {
                                // A PUK is generated only while the source has none. Creation is
                                // then retried through completeActionWithPin. If error 51 comes
                                // again, the PUK is already set, so the flow falls through to
                                // finishWithError, which allows at most one retry.
                                if (((KeysSourceRutokenNFC)DSSCommonViewModel.this.keysSource).getPuk() == null) {
                                    final String puk = DSSCommonViewModel.this.generatePukCode();
                                    Logger.info(DSSCommonViewModel.TAG, "Setting PUK-code...");
                                    ((KeysSourceRutokenNFC)DSSCommonViewModel.this.keysSource).setPuk(puk);
                                    DSSCommonViewModel.this.completeActionWithPin();
                                    return;
                                }
                                Logger.error(DSSCommonViewModel.TAG, "PUK-code already set");
                            }
                            else {
                                Logger.error(DSSCommonViewModel.TAG, "Key source not implement KeysSourcePukInitializable");
                            }
                        }
                        else {
                            // Any other creation error is logged with its native code and ends the
                            // action below.
                            Logger.info(DSSCommonViewModel.TAG, "createKeyPair error: " + error + " with native code: " + error.getNativeErrorCode());
                        }
                        DSSCommonViewModel.this.finishWithError(error, DSSCommonViewModel.this.keysSource);
                    }
                });
                break;
            }
        }
    }

    /**
     * Ends in state -1 and passes the network error and keys source to the coordinator; it differs
     * from finishWithError only in the error type.
     */
    private void finishWithNetworkError(@NonNull final DSSNetworkError error, @Nullable final KeysSource keysSource) {
        this.setState(-1);
        ExternalCertificatesCoordinator.getInstance().finishWithError(error, keysSource);
    }

    private void finishWithError(@NonNull final DSSError error, @Nullable final KeysSource keysSource) {
        this.setState(-1);
        ExternalCertificatesCoordinator.getInstance().finishWithError(error, keysSource);
    }

    /**
     * Builds an 8-digit code. Each digit comes from SecureRandom.nextInt(10) over the ten digits,
     * which gives 10^8 possible codes, for example "04817265".
     */
    private String generatePukCode() {
        Logger.info(TAG, "Generate PUK-code");
        final char[] charArray = "0123456789".toCharArray();
        final SecureRandom random = new SecureRandom();
        final StringBuilder sb = new StringBuilder();
        for (int i = 0; i < 8; ++i) {
            sb.append(charArray[random.nextInt(charArray.length)]);
        }
        return sb.toString();
    }

    private void resolvePasswordPolicy() {
        // With the flag set, the state is -2 while the server parameters load and -3 once they
        // arrive. Otherwise the current policy is reapplied.
        if (this.shouldUpdatePolicy) {
            this.setState(-2);
            DSSPolicyManager.getDSSParams(this.user, new DSSPolicyNetworkCallback() {
                @Override
                public void success(@NonNull final DSSParams dssParams) {
                    DSSCommonViewModel.this.setState(-3);
                    DSSCommonViewModel.this.applyPasswordPolicy(Password.getPolicy(dssParams.getKeyProtectionFlags().passwordPolicy));
                }

                @Override
                public void error(@NonNull final DSSNetworkError dssNetworkError) {
                    DSSCommonViewModel.this.closeWithError(dssNetworkError);
                }
            });
            return;
        }
        this.applyPasswordPolicy(this.getPasswordPolicy());
    }

    private void applyPasswordPolicy(final Password.PasswordPolicy passwordPolicy) {
        // A new policy resets the stored one. Its ordinal becomes the code given to
        // DSSPasswordPolicy.fromCode, so the two enums must keep matching orders.
        if (this.getPasswordPolicy() != passwordPolicy) {
            Logger.info(TAG, "Change password policy to " + passwordPolicy);
            this.resetPasswordPolicy();
            this.user.passwordPolicy = DSSPasswordPolicy.fromCode(passwordPolicy.ordinal());
        }
        // A password is asked for in state 1 when it is required or the policy is not NoPolicy,
        // and the weak-password dictionary is prepared first. For example, NoPolicy with
        // isPasswordRequired false skips this and goes on below.
        if (this.isPasswordRequired || passwordPolicy != Password.PasswordPolicy.NoPolicy) {
            this.tryExtractWeakPasswordDictionary();
            this.setState(1);
            return;
        }
        // Without a password policy a fixed password is used and no password is asked for
        if (!this.setEncryptedPassword("KrB+DDJh,.),7R5V")) {
            // If the password cannot be stored in encrypted form, the model closes with error 38.
            this.closeWithError(new DSSError(38));
            return;
        }
        // No protection item is kept, and saveUser then runs the branch for the current action.
        this.protectionItem = null;
        this.saveUser();
    }
}
