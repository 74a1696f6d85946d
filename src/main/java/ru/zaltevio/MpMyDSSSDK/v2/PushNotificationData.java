package ru.zaltevio.MpMyDSSSDK.v2;

import androidx.annotation.Nullable;

import java.io.Serializable;

/**
 * Push token sent to the service at registration and on device updates. An MFM token, when set,
 * is the token in use; otherwise the device token is.
 */
public class PushNotificationData implements Serializable {
    @Nullable final String deviceToken;
    @Nullable final String mfmToken;

    public PushNotificationData(@Nullable String deviceToken) {
        this(deviceToken, null);
    }

    public PushNotificationData(@Nullable String deviceToken, @Nullable String mfmToken) {
        this.deviceToken = deviceToken;
        this.mfmToken = mfmToken;
    }

    /**
     * The token in use: the MFM token when set, else the device token.
     */
    @Nullable
    public String getDeviceToken() {
        return mfmToken != null ? mfmToken : deviceToken;
    }
}
