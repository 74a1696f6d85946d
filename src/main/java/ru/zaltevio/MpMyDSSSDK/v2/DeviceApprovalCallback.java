/*
 * Continues a renew once the old device has answered. On success, the new user goes to
 * checkApprovalStatus with a RenewApprovalCallback that wraps this object. On error, the new user,
 * the error and the stored renew callback go to failAndDeleteClone.
 */
package ru.zaltevio.MpMyDSSSDK.v2;

import androidx.annotation.NonNull;

import ru.zaltevio.MpMyDSSSDK.v2.utils.DSSNetworkCallback;
import ru.zaltevio.MpMyDSSSDK.v2.utils.DSSNetworkError;

/**
 * Renew step after the old device approved the new one: the clone's status is checked next.
 */
class DeviceApprovalCallback implements DSSNetworkCallback {
    /**
     * Both branches read from this: the new user, and the renew callback reached through
     * storedCallback.
     */
    final ApprovalDeviceListCallback listCallback;

    DeviceApprovalCallback(ApprovalDeviceListCallback listCallback) {
        this.listCallback = listCallback;
    }

    @Override
    public void success() {
        DSSUsersManagerNonQual.checkApprovalStatus(listCallback.newUser, new RenewApprovalCallback(this));
    }

    @Override
    public void error(@NonNull DSSNetworkError dssNetworkError) {
        DSSUsersManagerNonQual.failAndDeleteClone(listCallback.newUser, dssNetworkError,
                listCallback.storedCallback.renewUserCallback.callback);
    }
}
