/*
 * Continues a renew once the new user is stored by listing the original user's devices, so that
 * the new device can be found and approved. Store errors go straight to the caller.
 */
package ru.zaltevio.MpMyDSSSDK.v2;

import androidx.annotation.NonNull;

import ru.zaltevio.MpMyDSSSDK.v2.utils.DSSError;
import ru.zaltevio.MpMyDSSSDK.v2.utils.DSSNetworkError;
import ru.zaltevio.MpMyDSSSDK.v2.utils.DSSUserCallback;

class StoredUserCallback implements DSSUserCallback {
    final RenewUserCallback renewUserCallback;
    /**
     * The name the new user was actually stored under, possibly a random UUID; it is later
     * compared with the target name.
     */
    final String name;

    StoredUserCallback(RenewUserCallback renewUserCallback, String name) {
        this.renewUserCallback = renewUserCallback;
        this.name = name;
    }

    @Override
    public void success(@NonNull DSSUser newUser) {
        DSSDevicesManager.listDevices(renewUserCallback.originalUser, new ApprovalDeviceListCallback(this, newUser));
    }

    @Override
    public void error(@NonNull DSSError dssError) {
        CallbackInvoker.finishWithError(renewUserCallback.callback, dssError);
    }

    @Override
    public void error(@NonNull DSSNetworkError dssNetworkError) {
        CallbackInvoker.finishWithError(renewUserCallback.callback, dssNetworkError);
    }
}
