package ru.zaltevio.MpMyDSSSDK.v2;

import androidx.annotation.NonNull;

/**
 * {@link KeysSource} which protects key using pin provided by user
 */
final class PinKeysSource implements KeysSource, KeysSourcePinAccessible {
    /**
     * Held as given and exposed through KeysSourcePinAccessible.getPin.
     */
    private final String pin;

    /**
     * @param pin - pin for protecting private key
     */
    public PinKeysSource(@NonNull String pin) {
        this.pin = pin;
    }

    @NonNull
    @Override
    public KeysSourceIdentifier getIdentifier() {
        return KeysSourceIdentifier.localPin;
    }

    @NonNull
    @Override
    public String getPin() {
        return pin;
    }
}
