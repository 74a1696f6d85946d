package ru.zaltevio.MpMyDSSSDK.v2;

import androidx.annotation.Nullable;

/**
 * {@link KeysSource} that selects the medium (reader) the container is created on
 */
public interface KeysSourceMediaQuerable {

    /**
     * @return filter of reader names the medium is looked up by, null for any
     */
    @Nullable
    String getMediaFilter();
}
