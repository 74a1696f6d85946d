package ru.zaltevio.MpMyDSSSDK.v2;

import androidx.annotation.NonNull;

/**
 * {@link KeysSource} of local containers protected by the PIN the SDK keeps for the user
 * ({@link KeyInfo#getDefaultPin(String)}), so the user is never asked for one
 */
public final class KeysSourceLocalGeneric implements KeysSource {

    public KeysSourceLocalGeneric() {
    }

    @NonNull
    @Override
    public KeysSourceIdentifier getIdentifier() {
        return KeysSourceIdentifier.localGeneric;
    }
}
