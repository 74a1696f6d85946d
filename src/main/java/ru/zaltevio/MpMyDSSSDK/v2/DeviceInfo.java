package ru.zaltevio.MpMyDSSSDK.v2;

import android.content.Context;

/**
 * Holder of the application context that device information is read with. It is dropped when the
 * SDK is destroyed.
 */
final class DeviceInfo {
    private static DeviceInfo instance;

    Context context;

    private DeviceInfo() {}

    static synchronized DeviceInfo getInstance() {
        if (instance == null) instance = new DeviceInfo();
        return instance;
    }

    static synchronized void reset() {
        instance = null;
    }
}
