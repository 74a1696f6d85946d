package ru.zaltevio.MpMyDSSSDK.v2;

/**
 * QR-code of Digital Signature Service.
 */
public interface DSSQRCode {
    /**
     * Returns true if the QR-code is readable and is not empty.
     */
    boolean isCorrect();
}
