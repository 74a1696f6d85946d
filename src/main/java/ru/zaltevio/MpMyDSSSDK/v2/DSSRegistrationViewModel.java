/*
 * Drives device user registration from Intent extras. resolveNextState acts only in state 0 and
 * chooses by registration way: it checks a KInit QR code, starts an approval check, or creates the
 * user on a background thread with RegistrationUserCallback. A created user is either stored at
 * once with a fixed default password or waits for password or activation entry, and saveUser
 * stores it later. After storing, an AnotherDevice user is polled for approval through
 * ApprovalStatusCallback and a shared Timer. Other users finish by being delivered to
 * ExternalCertificatesCoordinator. The package-visible fields user, keyName, checkingInterval and
 * delayTimer are shared with those callback classes.
 */
package ru.zaltevio.MpMyDSSSDK.v2;

import android.content.Intent;

import androidx.annotation.NonNull;

import ru.zaltevio.MpMyDSSSDK.v2.utils.DSSError;
import ru.zaltevio.MpMyDSSSDK.v2.utils.DSSNetworkError;
import ru.zaltevio.MpMyDSSSDK.v2.utils.DSSPolicyNetworkCallback;
import ru.zaltevio.MpMyDSSSDK.v2.utils.DSSUserCallback;

public final class DSSRegistrationViewModel extends QrScannerViewModel {

    private BaseCoordinator.RegistrationWay registrationWay;

    private String externalId;
    private String alias;
    /**
     * Package-visible so RegistrationUserCallback can copy it onto each newly created user.
     */
    String keyName;
    private String serviceUrl;
    private String deviceName;
    private PushNotificationData pushData;

    private boolean passwordRequired;

    private String uid;

    /**
     * Seconds between automatic approval rechecks, read by ApprovalStatusCallback.
     */
    float checkingInterval;

    /**
     * One instance shared by every createUser branch.
     */
    DSSUserCallback userCallback = new RegistrationUserCallback(this);

    @Override
    protected boolean initialize(Intent intent) {
        try {
            // valueOf throws when the extra is missing or unknown; the catch below turns that into
            // a false result.
            registrationWay = BaseCoordinator.RegistrationWay.valueOf(intent.getStringExtra("dsssdk_extra_registration_way"));

            if (!super.initialize(intent))
                return false;

            externalId = intent.getStringExtra("dsssdk_extra_external_id");
            alias = intent.getStringExtra("dsssdk_extra_alias");
            keyName = intent.getStringExtra("dsssdk_extra_key_name");
            serviceUrl = intent.getStringExtra("dsssdk_extra_service_url");
            deviceName = intent.getStringExtra("dsssdk_extra_device_name");
            pushData = (PushNotificationData) intent.getSerializableExtra("dsssdk_extra_push_notification_data");

            passwordRequired = intent.getBooleanExtra("dsssdk_extra_is_password_required", false);
            uid = intent.getStringExtra("dsssdk_extra_uid");
            checkingInterval = intent.getFloatExtra("dsssdk_extra_checking_interval", 0.0f);

            qrCodeKinit = (DSSQRCodeKinit) intent.getSerializableExtra("dsssdk_extra_dss_qr_code_kinit");

            if (checkingInterval < 0.0f)
                checkingInterval = 0.0f;

            // CheckApprovalStatus works on an existing user, so it needs none of these. serviceUrl
            // may be null only for KInit, which takes its URL from the QR code.
            if (registrationWay != BaseCoordinator.RegistrationWay.CheckApprovalStatus) {
                if (keyName == null
                    || ((serviceUrl == null) && (registrationWay != BaseCoordinator.RegistrationWay.KInit))
                    || deviceName == null) {
                    Logger.error("DSSRegistrationViewModel", "Missing required parameter(s)");
                    return false;
                }
            }

            return true;
        } catch (Exception e) {
            Logger.error("DSSRegistrationViewModel", "Caught exception while parsing intent", e);
            return false;
        }
    }

    @Override
    protected void resolveNextState() {
        if (getStateValue() == 0) {
            if (registrationWay == BaseCoordinator.RegistrationWay.KInit) {
                // A KInit registration with no QR code in the Intent stops in state -21.
                if (qrCodeKinit == null) {
                    setState(-21);
                    return;
                }

                checkRecognizedQR(qrCodeKinit);
            } else if (registrationWay == BaseCoordinator.RegistrationWay.CheckApprovalStatus) {
                setState(-2);
                checkApprovalStatus(false);
            } else {
                createUser();
            }
        }
    }

    @Override
    protected boolean isUserRequiredImmediately() {
        return registrationWay == BaseCoordinator.RegistrationWay.CheckApprovalStatus;
    }

    @Override
    protected void saveUser() {
        // The base class saves first; the user is then persisted with the password it holds.
        super.saveUser();

        setState(-2);
        storeUser();
    }

    private void storeUser() {
        String decryptedPassword = getDecryptedPasswordAsString();

        // A null decrypted password ends registration with error 11 before anything is stored.
        if (decryptedPassword == null) {
            Logger.error("DSSRegistrationViewModel", "Failed to decrypt previously encrypted password");
            closeWithError(new DSSError(11));
            return;
        }

        DSSUsersManagerNonQual.store(user, keyName, decryptedPassword, new DSSUserCallback() {
            @Override public void success(@NonNull DSSUser newuser) {
                user = newuser;

                // storeWithDefaultPassword clears protectionItem, so the default-password path
                // saves no protection data.
                if (protectionItem != null)
                    Logger.debug("DSSRegistrationViewModel", "Saved protection data: "
                            + StorageManager.getInstance().saveProtectionItem(protectionItem));

                // AnotherDevice users wait for approval. Online and KInit users are reset before
                // finishing, and any other way finishes directly.
                if (registrationWay == BaseCoordinator.RegistrationWay.AnotherDevice)
                    checkApprovalStatus(false);
                else {
                    if (registrationWay == BaseCoordinator.RegistrationWay.Online
                            || registrationWay == BaseCoordinator.RegistrationWay.KInit) {
                        user.reset();
                    }

                    finishRegistration();
                }
            }

            @Override public void error(@NonNull DSSError error) {
                closeWithError(error);
            }

            @Override public void error(@NonNull DSSNetworkError error) {
                closeWithError(error);
            }

            @Override public void onTaskCreated(@NonNull AsyncTask task) {
                addTask(task);
            }
        });
    }

    @Override
    protected void checkRecognizedQR(@NonNull DSSQRCode qrCode) {
        // Only KInit codes are accepted; any other QR code closes with error 18.
        if (qrCode instanceof DSSQRCodeKinit) {
            qrCodeKinit = (DSSQRCodeKinit) qrCode;
            setState(-22);

            if (qrCodeKinit.isActivated()) {
                createUser();
            } else {
                credentialsType = CredentialsType.ACTIVATION_REQUIRED;
                setState(-2);

                DSSPolicyManager.getDSSParams(qrCodeKinit.serviceURL, new DSSPolicyNetworkCallback() {
                    @Override public void success(@NonNull DSSParams p) {
                        // The activation code length becomes the attempt counter before state -11
                        // is set.
                        attemptCounter = p.getActivationCodeLength();
                        setState(-11);
                    }

                    @Override public void error(@NonNull DSSNetworkError error) {
                        closeWithError(error);
                    }

                    @Override public void onTaskCreated(@NonNull AsyncTask task) {
                        addTask(task);
                    }
                });
            }
        } else
            closeWithError(new DSSError(18));
    }

    void createUser() {
        Logger.debug("DSSRegistrationViewModel", "Creating DSSUser: " + registrationWay);
        setState(-2);

        // No case covers CheckApprovalStatus, so for that way the thread calls nothing.
        new Thread(() -> {
            switch (registrationWay) {
                case Online:
                    DSSUsersManagerNonQual.createDSSUser(externalId, alias, serviceUrl, deviceName, pushData,
                            userCallback);
                    break;

                case KInit:
                    // KInit uses the QR code's serviceURL, not the serviceUrl extra.
                    DSSUsersManagerNonQual.createDSSUserWithInitQR(externalId, alias, qrCodeKinit, qrCodeKinit.serviceURL,
                            deviceName, pushData, userCallback);
                    break;

                case AnotherDevice:
                    DSSUsersManagerNonQual.createDSSUserWithApproval(externalId, alias, serviceUrl, deviceName,
                            pushData, uid, userCallback);
                    break;
            }
        }).start();
    }

    /** @param manually Whether user attempts to start status check manually or not (by app demand) */
    void checkApprovalStatus(boolean manually) {
        Logger.debug("DSSRegistrationViewModel", "Checking approval status " + (manually ? "manually" : "automatically"));

        // If user started task manually, cancel automatic checking
        if (manually && delayTimer != null) {
            Logger.debug("DSSRegistrationViewModel", "Cancelling last auto checking");

            // The cancelled timer is nulled so ApprovalStatusCallback creates a new one for later
            // rechecks.
            delayTimer.cancel();
            delayTimer = null;
        }

        // State 3 is what ApprovalStatusCallback looks for to choose state 4 or 5. This method
        // also runs from ApprovalRecheckTask on the Timer thread.
        if (getStateValue() != -2)
            postState(3);

        // Each check gets a new callback carrying its own manual flag.
        DSSUsersManagerNonQual.checkApprovalStatus(user, new ApprovalStatusCallback(this, manually));
    }

    void finishRegistration() {
        setState(-1);
        ExternalCertificatesCoordinator.getInstance().deliverUser(user);
    }

    final void storeWithDefaultPassword() {
        // The default password is used only when there is no password policy and the Intent did
        // not require one. Otherwise state 1 follows, after the weak password dictionary is
        // loaded.
        if (getPasswordPolicy() == Password.PasswordPolicy.NoPolicy && !passwordRequired) {
            // Failing to encrypt the default password ends registration with error 38.
            if (!setEncryptedPassword("KrB+DDJh,.),7R5V")) {
                closeWithError(new DSSError(38));
                return;
            }

            protectionItem = null;

            // The check avoids setting -2 again when it is already current.
            if (getStateValue() != -2)
                setState(-2);

            storeUser();
        } else {
            tryExtractWeakPasswordDictionary();
            setState(1);
        }
    }
}
