/*
 * Stand-in for the NFC card's PC/SC layer (an outside library that can't be had here). Once it has the app
 * context, its NFC reader runs and the stand-in card (DSSNativePkcs11ecpLibraryWrapper) is on it.
 */
package ru.rutoken.rtpcsc;

import android.content.Context;

public final class RtPcsc {

    private static volatile Context appContext;

    private RtPcsc() {}

    public static void setAppContext(Context context) {
        appContext = context;
    }

    /** Whether the reader runs, that is whether it was given the app context. */
    public static boolean isReaderRunning() {
        return appContext != null;
    }
}
