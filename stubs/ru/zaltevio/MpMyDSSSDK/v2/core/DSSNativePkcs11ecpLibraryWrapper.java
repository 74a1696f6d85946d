/*
 * Stand-in for the PKCS#11 library of the NFC card (a JNI library and a device that can't be had here). The card is
 * the one KeyContainers keeps under cprocsp/nfc, with its own reader name, PIN and containers; it is on the reader
 * while the PC/SC stand-in (RtPcsc) runs. Slot 1 is the NFC slot, slot 2 the card's contact slot, which stays empty.
 */
package ru.zaltevio.MpMyDSSSDK.v2.core;

import ru.rutoken.rtpcsc.RtPcsc;

public final class DSSNativePkcs11ecpLibraryWrapper {

    private static final long NFC_SLOT = 1;
    private static final long CONTACT_SLOT = 2;
    /** PKCS#11 CKR_SLOT_ID_INVALID. */
    private static final int SLOT_ID_INVALID = 3;
    /** How long a wait for a slot event lasts before it reports none. */
    private static final long WAIT_MILLIS = 200;

    private DSSNativePkcs11ecpLibraryWrapper() {}

    public static boolean loadLibraries() {
        return KeyContainers.dataDir() != null;
    }

    public static int initPkcs11ecp(long[] slotHandles) {
        try {
            KeyContainers.card();
        } catch (Exception e) {
            return KeyContainers.FAIL;
        }
        slotHandles[0] = CONTACT_SLOT;
        slotHandles[1] = NFC_SLOT;
        return 0;
    }

    /** -1 when the card is on the slot's reader, 0 when no event came within the wait. */
    public static int waitForSlotEvent(long slot) {
        if (slot != NFC_SLOT && slot != CONTACT_SLOT) return SLOT_ID_INVALID;
        if (slot == NFC_SLOT && RtPcsc.isReaderRunning()) return -1;
        try {
            Thread.sleep(WAIT_MILLIS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        return 0;
    }

}
