package ru.zaltevio.MpMyDSSSDK.v2;

import androidx.annotation.NonNull;

/**
 * {@link KeysSource} whose container is opened with a PIN given by the user
 */
public interface KeysSourcePinAccessible {

    @NonNull
    String getPin();
}
