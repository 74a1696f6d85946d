/*
 * Receives the user registered by renew and stores it with the password, under the requested key
 * name unless a stored user already has that name. The fields carry the renew arguments down the
 * callback chain. Errors at this stage go straight to the caller, since nothing is stored locally
 * yet.
 */
package ru.zaltevio.MpMyDSSSDK.v2;

import androidx.annotation.NonNull;

import java.util.UUID;

import ru.zaltevio.MpMyDSSSDK.v2.utils.DSSError;
import ru.zaltevio.MpMyDSSSDK.v2.utils.DSSNetworkError;
import ru.zaltevio.MpMyDSSSDK.v2.utils.DSSUserCallback;

class RenewUserCallback implements DSSUserCallback {
    final String name;
    final String password;
    final DSSUser originalUser;
    final String deviceName;
    final DSSUserCallback callback;

    RenewUserCallback(String name, String password, DSSUser user, String deviceName, DSSUserCallback callback) {
        this.name = name;
        this.password = password;
        this.originalUser = user;
        this.deviceName = deviceName;
        this.callback = callback;
    }

    @Override
    public void success(@NonNull DSSUser newUser) {
        newUser.keyName = name;
        // a random name is used while a stored user already has this key name
        String availableName = DSSUsersManager.listStorage()
                .stream()
                .filter(u -> u.keyName.equals(newUser.keyName))
                .findFirst()
                .orElse(null) != null
                ? UUID.randomUUID().toString()
                : name;
        DSSUsersManagerNonQual.store(newUser, availableName, password, new StoredUserCallback(this, availableName));
    }

    @Override
    public void error(@NonNull DSSError dssError) {
        CallbackInvoker.finishWithError(callback, dssError);
    }

    @Override
    public void error(@NonNull DSSNetworkError dssNetworkError) {
        CallbackInvoker.finishWithError(callback, dssNetworkError);
    }
}
