package ru.zaltevio.MpMyDSSSDK.v2;

import android.content.Context;

/**
 * Holder of the application context that device information is read with. It is dropped when the
 * SDK is destroyed.
 */
final class _DeviceInfo {
    private static _DeviceInfo instance;

    Context context;

    private _DeviceInfo() {}

    static synchronized _DeviceInfo getInstance() {
        if (instance == null) instance = new _DeviceInfo();
        return instance;
    }

    static synchronized void reset() {
        instance = null;
    }
}
