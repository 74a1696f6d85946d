package ru.zaltevio.MpMyDSSSDK.v2;

/**
 * Key used for the Authorization HMAC of an ApiMethod: the user's authentication key, the user's
 * confirmation key, the one-time init key from a kInit QR code, or none for unsigned calls.
 */
enum KeyType {
    NONE,
    KEY_AUTH,
    KEY_CONF,
    KEY_INIT
}
