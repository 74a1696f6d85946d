package ru.zaltevio.MpMyDSSSDK.v2;

import androidx.annotation.Nullable;

/**
 * {@link KeysSource} on a medium that needs a PUK before its first container is created
 */
public interface KeysSourcePukInitializable {

    /**
     * @return PUK to set on the medium, or null while none is known
     */
    @Nullable
    String getPuk();
}
