package ru.zaltevio.MpMyDSSSDK.v2;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import ru.zaltevio.MpMyDSSSDK.v2.utils.DSSDevicesNetworkCallback;
import ru.zaltevio.MpMyDSSSDK.v2.utils.DSSUserCallback;

/**
 * The devices of a user as the server knows them.
 */
public class DSSDevicesManager extends CallbackInvoker {

    /**
     * What was done with another device of the user.
     */
    public enum Action {
        Approve,
        Reject
    }

    DSSDevicesManager() {
    }

    /**
     * Lists every device of the user.
     */
    public static void listDevices(@NonNull DSSUser user, @Nullable DSSDevicesNetworkCallback callback) {
        NetworkManager.getInstance().getDevices(user, callback);
    }

    /**
     * Lists the devices of the user's key id.
     */
    public static void listDevicesByKid(@NonNull DSSUser user, @Nullable DSSDevicesNetworkCallback callback) {
        NetworkManager.getInstance().getDevicesByKid(user, callback);
    }

    /**
     * Sends the device's push data and name to the server.
     */
    public static void updateDeviceInfo(@NonNull DSSUser user, @Nullable PushNotificationData pushData,
                                        @Nullable String deviceName, @Nullable DSSUserCallback callback) {
        NetworkManager.getInstance().updateDeviceInfo(user, pushData, deviceName, callback);
    }
}
