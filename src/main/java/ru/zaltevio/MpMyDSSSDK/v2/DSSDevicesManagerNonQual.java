package ru.zaltevio.MpMyDSSSDK.v2;

import android.app.Activity;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import ru.zaltevio.MpMyDSSSDK.v2.utils.DSSDeviceApprovalCallback;
import ru.zaltevio.MpMyDSSSDK.v2.utils.DSSNetworkCallback;

/**
 * Approves or rejects another device of an active user.
 */
public final class DSSDevicesManagerNonQual extends DSSDevicesManager {

    private DSSDevicesManagerNonQual() {
    }

    public static void approve(@NonNull DSSUser user, @NonNull DSSDevice device, @Nullable DSSNetworkCallback callback) {
        NetworkManager.getInstance().approveDevice(user, device.kid, true, callback);
    }

    public static void reject(@NonNull DSSUser user, @NonNull DSSDevice device, @Nullable DSSNetworkCallback callback) {
        NetworkManager.getInstance().approveDevice(user, device.kid, false, callback);
    }

    /**
     * Opens the screen that reads the new device's QR code, shows its data and approves or rejects it.
     */
    public static void approve(@Nullable Activity parentActivity, @NonNull DSSUser user,
                               @Nullable DSSDeviceApprovalCallback callback) {
        ExternalCertificatesCoordinator.getInstance().saveCallback(callback);
        ExternalCertificatesCoordinator.getInstance().startAwaitingDevice(parentActivity, user);
    }
}
