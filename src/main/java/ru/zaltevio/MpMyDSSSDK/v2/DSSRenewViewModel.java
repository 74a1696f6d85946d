/*
 * Renews the key of a user held by the base view model. After the base initialize it requires key
 * name and device name extras, then moves from state 0 to state -11. provideCredentials checks the
 * password with DSSUsersManagerNonQual.submitPassword and, when the result type is 0, keeps it
 * encrypted and moves to state -12. renewUser relies on that stored password, decrypting it and
 * passing it with both names to renew, whose success delivers the renewed user to
 * ExternalCertificatesCoordinator.
 */
package ru.zaltevio.MpMyDSSSDK.v2;

import android.content.Intent;

import androidx.annotation.NonNull;

import ru.zaltevio.MpMyDSSSDK.v2.utils.DSSError;
import ru.zaltevio.MpMyDSSSDK.v2.utils.DSSNetworkError;
import ru.zaltevio.MpMyDSSSDK.v2.utils.DSSUserCallback;

public class DSSRenewViewModel extends DSSViewModelWithUser {

    private String keyName;
    private String deviceName;

    @Override
    protected boolean initialize(Intent intent) {
        // super.initialize runs outside the try, so an exception it throws is not caught here.
        if(!super.initialize(intent))
            return false;

        try {
            keyName = intent.getStringExtra("dsssdk_extra_key_name");
            deviceName = intent.getStringExtra("dsssdk_extra_device_name");

            // Both extras are required, so a missing one fails initialize without throwing.
            if (keyName == null || deviceName == null) {
                Logger.error("DSSRenewViewModel", "Missing required parameter(s)");
                return false;
            }

            return true;
        } catch (Exception e) {
            Logger.error("DSSRenewViewModel", "Failed to parse given intent", e);
        }

        // Reached only after a caught exception, so a parsing failure also fails initialize.
        return false;
    }

    @Override
    protected void resolveNextState() {
        // Any state other than 0 is left unchanged.
        if (getStateValue() == 0)
            setState(-11);
    }

    @Override
    @NonNull
    protected DSSError provideCredentials(String credentials) {
        // A result type of 0 means the password was accepted. Any other result is returned as it
        // is and the state does not change.
        DSSError outError = DSSUsersManagerNonQual.submitPassword(user, credentials);

        Logger.debug("DSSRenewViewModel", "Submitted password with result " + outError.getType());

        if (outError.getType() == 0) {
            // If encrypting the accepted password fails, error 38 replaces the result and the
            // state never reaches -12.
            if (!setEncryptedPassword(credentials))
                outError = new DSSError(38);
            else setState(-12);
        }

        return outError;
    }

    @Override
    protected boolean needSaveEncryptedPassword() { return true; }

    public void renewUser() {
        // State -2 is set before decryption, so a decryption failure closes from that state with
        // error 11.
        setState(-2);

        String decryptedPassword = getDecryptedPasswordAsString();

        if (decryptedPassword == null) {
            Logger.error("DSSRenewViewModel", "Failed to decrypt previously encrypted password");
            closeWithError(new DSSError(11));
            return;
        }

        DSSUsersManagerNonQual.renew(user, keyName, deviceName, decryptedPassword, new DSSUserCallback() {
            @Override public void success(@NonNull DSSUser newuser) {
                // State -1 is set before the renewed user is delivered.
                setState(-1);
                ExternalCertificatesCoordinator.getInstance().deliverRenewedUser(newuser);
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
}
