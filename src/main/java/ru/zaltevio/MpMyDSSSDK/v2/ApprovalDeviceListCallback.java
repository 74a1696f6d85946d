/*
 * Approves the device registered during a renew. From the original user's device list it picks the
 * new device and approves it with the original user's credentials, continuing through a
 * DeviceApprovalCallback that holds this object. If no device matches or the listing fails, the
 * new user is revoked and deleted, and the caller gets the error.
 */
package ru.zaltevio.MpMyDSSSDK.v2;

import androidx.annotation.NonNull;

import java.util.Arrays;

import ru.zaltevio.MpMyDSSSDK.v2.utils.DSSDevicesNetworkCallback;
import ru.zaltevio.MpMyDSSSDK.v2.utils.DSSError;
import ru.zaltevio.MpMyDSSSDK.v2.utils.DSSNetworkError;

class ApprovalDeviceListCallback implements DSSDevicesNetworkCallback {
    final StoredUserCallback storedCallback;
    final DSSUser newUser;

    ApprovalDeviceListCallback(StoredUserCallback storedCallback, DSSUser user) {
        this.storedCallback = storedCallback;
        this.newUser = user;
    }

    @Override
    public void success(@NonNull DSSDevice[] dssDevices) {
        String deviceName = storedCallback.renewUserCallback.deviceName;
        // Picks the first device that awaits approval and whose name equals the one passed to
        // renew; devices in any other state are skipped.
        DSSDevice deviceToApprove = Arrays.stream(dssDevices)
                .filter(d -> d.status == DSSDevice.DSSDeviceStatus.ApproveRequired && d.deviceName.equals(deviceName))
                .findFirst()
                .orElse(null);
        if (deviceToApprove != null) {
            DSSDevicesManagerNonQual.approve(storedCallback.renewUserCallback.originalUser, deviceToApprove, new DeviceApprovalCallback(this));
        } else {
            Logger.error("DSSUsersManagerNonQual", "Cannot find device to approve");
            DSSUsersManagerNonQual.failAndDeleteClone(newUser, new DSSError(29), storedCallback.renewUserCallback.callback);
        }
    }

    @Override
    public void error(@NonNull DSSNetworkError dssNetworkError) {
        DSSUsersManagerNonQual.failAndDeleteClone(newUser, dssNetworkError, storedCallback.renewUserCallback.callback);
    }
}
