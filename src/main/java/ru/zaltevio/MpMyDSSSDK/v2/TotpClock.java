package ru.zaltevio.MpMyDSSSDK.v2;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Device clock corrected by the offset to a trusted time source that TimeSyncManager found. The
 * offset is kept in shared preferences, so the correction holds after a restart.
 */
final class TotpClock {

    private static final String PREFERENCES_NAME = "dsssdk_totp_clock";
    private static final String OFFSET_KEY = "offsetMillis";

    private final SharedPreferences preferences;

    TotpClock(Context context) {
        preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    /**
     * @return corrected time, milliseconds since the epoch
     */
    long getTime() {
        return System.currentTimeMillis() + getOffset();
    }

    /**
     * @return corrected time, whole seconds since the epoch
     */
    int currentTime() {
        return (int) (getTime() / 1000);
    }

    /**
     * @return milliseconds the trusted time is ahead of the device clock
     */
    long getOffset() {
        return preferences.getLong(OFFSET_KEY, 0);
    }

    void setOffset(long offsetMillis) {
        preferences.edit().putLong(OFFSET_KEY, offsetMillis).apply();
    }
}
