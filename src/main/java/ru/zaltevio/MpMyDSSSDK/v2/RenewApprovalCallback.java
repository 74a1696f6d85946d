/*
 * Ends a renew when the approval request returns the new user. Only an active new user replaces
 * the original: revokeOldAndRename revokes and deletes the original, renames the new user and
 * reports success. Any other outcome revokes and deletes the new user and reports failure to the
 * caller.
 */
package ru.zaltevio.MpMyDSSSDK.v2;

import androidx.annotation.NonNull;

import ru.zaltevio.MpMyDSSSDK.v2.utils.DSSError;
import ru.zaltevio.MpMyDSSSDK.v2.utils.DSSNetworkError;
import ru.zaltevio.MpMyDSSSDK.v2.utils.DSSUserCallback;

class RenewApprovalCallback implements DSSUserCallback {
    final DeviceApprovalCallback approvalCallback;

    RenewApprovalCallback(DeviceApprovalCallback deviceApprovalCallback) {
        this.approvalCallback = deviceApprovalCallback;
    }

    @Override
    public void success(@NonNull DSSUser clonedUser) {
        // proceed only if the cloned user was approved
        if (clonedUser.status == DSSDevice.DSSDeviceStatus.Active) {
            StoredUserCallback storedCallback = approvalCallback.listCallback.storedCallback;
            RenewUserCallback renewCallback = storedCallback.renewUserCallback;
            // Passes both names: storedCallback.name is the name the new user was stored under and
            // renewCallback.name is the target, so the new user is renamed only when they differ.
            DSSUsersManagerNonQual.revokeOldAndRename(
                    renewCallback.originalUser,
                    clonedUser, storedCallback.name, renewCallback.name, renewCallback.callback);
        } else {
            Logger.error("DSSUsersManagerNonQual", "Cloned user not active");
            DSSUsersManagerNonQual.failAndDeleteClone(clonedUser, new DSSError(9), approvalCallback.listCallback.storedCallback.renewUserCallback.callback);
        }
    }

    @Override
    public void error(@NonNull DSSError dssError) {
        ApprovalDeviceListCallback listCallback = approvalCallback.listCallback;
        // Deletes the user held by the list callback, because this path receives no user.
        DSSUsersManagerNonQual.failAndDeleteClone(listCallback.newUser, dssError, listCallback.storedCallback.renewUserCallback.callback);
    }

    @Override
    public void error(@NonNull DSSNetworkError dssNetworkError) {
        ApprovalDeviceListCallback listCallback = approvalCallback.listCallback;
        DSSUsersManagerNonQual.failAndDeleteClone(listCallback.newUser, dssNetworkError, listCallback.storedCallback.renewUserCallback.callback);
    }
}
