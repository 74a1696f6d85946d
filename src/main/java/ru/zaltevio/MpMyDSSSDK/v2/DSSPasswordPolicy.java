package ru.zaltevio.MpMyDSSSDK.v2;

import androidx.annotation.Nullable;

/**
 * Password policy as DSSUser keeps it: the policy code encrypted on the device keys, read back by
 * DSSUser.getPasswordPolicy
 */
final class DSSPasswordPolicy {

    private DSSPasswordPolicy() {
    }

    /**
     * @param code ordinal of {@link Password.PasswordPolicy}
     * @return the code encrypted by CryptoStoreManager, or null if encryption fails
     */
    @Nullable
    static byte[] fromCode(int code) {
        return CryptoStoreManager.encrypt(Base64Decoder.intToBytes(code));
    }
}
