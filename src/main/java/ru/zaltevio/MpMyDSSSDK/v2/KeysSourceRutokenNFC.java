package ru.zaltevio.MpMyDSSSDK.v2;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.Arrays;

import ru.zaltevio.MpMyDSSSDK.v2.core.DSSNativeLibraryWrapper;

/**
 * {@link KeysSource} of containers on a Rutoken card read over NFC, opened with the card's PIN.
 * A card without a PUK gets the one set by {@link #setPuk(String)} when its first container is
 * created.
 */
public final class KeysSourceRutokenNFC implements KeysSource, KeysSourcePinAccessible,
        KeysSourcePukInitializable, KeysSourceMediaQuerable {

    private static final String TAG = "KeysSourceRutokenNFC";

    /** Part of the reader name that the NFC card's containers are found under */
    static final String MEDIA_FILTER = "RutokenNFC";

    private final String pin;

    private String puk;

    /**
     * @param pin PIN of the card
     */
    public KeysSourceRutokenNFC(@NonNull String pin) {
        this.pin = pin;
    }

    /**
     * Full names of the containers on the card now presented, in the order the card gives them.
     * @return the names, or null when the card cannot be read
     */
    @Nullable
    public static ArrayList<String> listCardContainers() {
        int[] error = new int[1];
        String[] names = DSSNativeLibraryWrapper.listContainers(null, 80, MEDIA_FILTER, error);
        if (names == null) {
            Logger.error(TAG, "Failed to list containers on the card, result is " + error[0]);
            return null;
        }
        Logger.debug(TAG, "Found " + names.length + " containers on the card");
        return new ArrayList<>(Arrays.asList(names));
    }

    @NonNull
    @Override
    public KeysSourceIdentifier getIdentifier() {
        return KeysSourceIdentifier.rutokenNFC;
    }

    @NonNull
    @Override
    public String getPin() {
        return pin;
    }

    @Nullable
    @Override
    public String getPuk() {
        return puk;
    }

    public void setPuk(@Nullable String puk) {
        this.puk = puk;
    }

    @NonNull
    @Override
    public String getMediaFilter() {
        return MEDIA_FILTER;
    }
}
