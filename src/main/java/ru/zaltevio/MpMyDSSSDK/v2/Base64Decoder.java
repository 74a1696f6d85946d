package ru.zaltevio.MpMyDSSSDK.v2;

import android.util.Base64;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

final class Base64Decoder {

    private static final char hexDigits[] =
            "0123456789abcdef".toCharArray();

    @NonNull
    protected static byte[] decodeBase64(@NonNull String data) {
        return Base64.decode(data, Base64.NO_WRAP);
    }

    @Nullable
    protected static String encodeBase64(@NonNull byte[] data) {
        return (data == null)
                ? null
                : Base64.encodeToString(data, Base64.NO_WRAP);
    }

    @Nullable
    protected static byte[] decode(@Nullable String data) {
        return (data == null) ? null : decodeBase64(data);
    }

    @Nullable
    protected static String toHex(@NonNull byte[] bytes) {
        return bytesToHex(bytes, false);
    }

    @Nullable
    protected static String bytesToHex(@NonNull byte[] bytes, boolean separate) {
        if (bytes == null) {
            return null;
        }

        char[] hex = new char[bytes.length * 2];
        for (int i = 0; i < bytes.length; i++) {
            int v = bytes[i] & 0xFF;
            hex[i * 2] = hexDigits[v >>> 4];
            hex[i * 2 + 1] = hexDigits[v & 0x0F];
        }

        return new String(hex);
    }

    @Nullable
    protected static byte[] hexToBytes(@Nullable String hex) {
        if (hex != null && hex.length() % 2 == 0 && hex.matches("[0-9a-fA-F]+")) {
            int len = hex.length();
            byte[] result = new byte[len / 2];
            for (int i = 0; i < len; i += 2) {
                result[i / 2] = (byte) ((Character.digit(hex.charAt(i), 16) << 4) +
                        Character.digit(hex.charAt(i + 1), 16));
            }

            return result;
        }

        return null;
    }

    /**
     * Transforms integer to byte array with direct (least significant byte first) order.
     *
     * @param value the integer to be converted to a byte array
     * @return the byte array of length 4
     * @see #bytesToInt(byte[] byteArray)
     */
    @NonNull
    protected static byte[] intToBytes(final int value) {
        final byte[] byteArray = new byte[4];
        byteArray[0] = (byte) (value & 0xFF);
        byteArray[1] = (byte) ((value & 0xFF00) >> 8);
        byteArray[2] = (byte) ((value & 0xFF0000) >> 16);
        byteArray[3] = (byte) ((value & 0xFF000000) >> 24);
        return byteArray;
    }

    /**
     * Method returns int value from the first four bytes of {@code byteArray}.
     *
     * @param byteArray the byte array with direct order,
     *                  least significant byte comes first
     * @return an integer of the first four bytes in the byte array
     * @see #intToBytes(int value)
     */
    protected static int bytesToInt(@Nullable byte[] byteArray) {
        if (byteArray == null) {
            return 0;
        }

        int intValue = 0;
        // use at most four bytes
        int size = Math.min(byteArray.length, 4);
        for (int i = 0; i < size; i++) {
            int byteValue = byteArray[i] & 0xFF;

            // shift every byte but the first into its position
            if (i != 0) {
                byteValue <<= (i * 8);
            }

            intValue += byteValue;
        }

        return intValue;
    }

    /**
     * Method to convert long to a byte array of eight bytes, most significant byte first
     *
     * @param value 8 byte signed value
     * @return byte array
     */
    public static byte[] longToBytes(long value) {
        byte buffer[] = new byte[8];
        for (int i = buffer.length - 1; i >= 0; i--) {
            buffer[i] = (byte) (value & 0xFF);
            value >>= 8;
        }
        return buffer;
    }

    /**
     * Method to convert a byte array of eight bytes, most significant byte first, to long value
     *
     * @param buffer byte array
     * @return 8 byte signed value
     */
    public static long bytesToLong(byte[] buffer) {
        long value = 0;
        for (int i = 0; i < 8; i++) {
            value = (value << 8) | (buffer[i] & 0xFF);
        }
        return value;
    }
}
