/*
 * Creates and restores password-protected backups as JSON text: one kind holds a DSSUser's
 * exported symmetric keys and device data, the other holds the files of the key container behind a
 * KeyInfo. Each backup encrypts an inner JSON under the password with the native library and
 * records that inner JSON's byte length. It also adds a GOST HMAC over the plain inner JSON, keyed
 * by PBKDF2 of the password with a salt built from the user id. Restoring reverses this: check
 * fields, decrypt, cut to the recorded length, recompute and compare the HMAC using the salt rule
 * chosen by the backup version, then either import the keys into native handles or write the
 * container files under cprocsp/keys. All members are static and share no state, and results and
 * errors go to the caller's callback through CallbackInvoker.
 */
package ru.zaltevio.MpMyDSSSDK.v2;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Iterator;
import java.util.Objects;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

import ru.zaltevio.MpMyDSSSDK.v2.core.DSSNativeLibraryWrapper;
import ru.zaltevio.MpMyDSSSDK.v2.utils.DSSError;
import ru.zaltevio.MpMyDSSSDK.v2.utils.DSSKeyInfoBackupCallback;
import ru.zaltevio.MpMyDSSSDK.v2.utils.DSSKeyInfoRestorationCallback;
import ru.zaltevio.MpMyDSSSDK.v2.utils.DSSNetworkError;
import ru.zaltevio.MpMyDSSSDK.v2.utils.DSSUserBackupCallback;
import ru.zaltevio.MpMyDSSSDK.v2.utils.DSSUserCallback;

/**
 * Internal module aimed to deal with creating and restoring backups.
 */
/* package-private */ class BackupsManager {
    private static final String LOG_TAG = "BackupsManager";

    /**
     * Symmetric keys export result
     * If exported blobs are null then {@see DSSError} field contains the error
     */
    private static class SymmetricExportResult {
        // encrypted kAuth
        protected byte[] encryptedKAuth;
        // encrypted kConf
        protected byte[] encryptedKConf;
        // DSSError
        protected DSSError error;
    }

    /**
     * Containers export result
     * If error is not null then it describes why the export failed
     */
    private static class KeysExportResult {
        // Container data to encrypt
        protected JSONObject containerData;
        // Certificate data
        protected JSONObject keyInfoJson;
        // Error (if not null)
        protected DSSError error;
    }

    /**
     * DSSUser import result
     * If {@see DSSUser} is null then {@see DSSError} field contains the error
     */
    private static class UserImportResult {
        // DSSUser
        protected DSSUser user;
        // DSSError
        protected DSSError error;
    }

    /**
     * Keys of the inner JSON of a key container backup, which is encrypted as a whole: the
     * container's current PIN, the name of the container directory, and an object mapping each
     * file name to its Base64 content. restoreKeyInfo requires all three.
     */
    protected enum KeysEncryptedData {
        PIN("pin"),
        CONTAINER_NAME("name"),
        FILES("files");

        protected final String jsonName;

        KeysEncryptedData(String jsonName) {
            this.jsonName = jsonName;
        }
    }

    /**
     * Keys of the outer JSON of a key container backup. keyInfo stays readable and supplies the
     * user id for the HMAC salt. encryptedData and hmac are Base64, dataLength is the byte length
     * of the plain inner JSON, and a missing version is read as 1.
     */
    protected enum KeysBackupFields {
        KEY_INFO("keyInfo"),
        ENCRYPTED_DATA("encryptedData"),
        DATA_LENGTH("dataLength"),
        VERSION("version"),
        HMAC("hmac"),
        ;

        protected final String jsonName;

        KeysBackupFields(String jsonName) {
            this.jsonName = jsonName;
        }
    }

    /**
     * Keys of the outer JSON of a user backup. restoreUser requires every one except version,
     * which defaults to 1 when absent.
     */
    protected enum DSSUserBackupFields {
        KEY_NAME("name"), // not encrypted
        DEVICE_INFO("deviceInfo"),
        ENCRYPTED_DATA("encryptedData"), // encrypted kAuth, kConf and more
        DATA_LENGTH("dataLength"), // length of unencrypted data
        VERSION("version"), // version of backup
        HMAC("hmac"),
        ;

        protected final String jsonName;

        DSSUserBackupFields(String jsonName) {
            this.jsonName = jsonName;
        }
    }

    /**
     * Keys of the inner JSON of a user backup. Both key blobs are Base64, the fingerprint is text
     * and passwordPolicy is a JSON integer. When fingerprint or passwordPolicy is absent,
     * importUser leaves the fingerprint unset and uses policy 0.
     */
    protected enum DSSUserEncryptedData {
        ENCRYPTED_KAUTH("encryptedKAuth"),
        ENCRYPTED_KCONF("encryptedKConf"),
        FINGERPRINT("fingerprint"),
        PASSWORD_POLICY("passwordPolicy");

        protected final String jsonName;

        DSSUserEncryptedData(String jsonName) {
            this.jsonName = jsonName;
        }
    }

    /**
     * Keys of the readable deviceInfo object. exportUserInfo writes all nine, though a null value
     * leaves its key out. importUser requires uid, kid, serviceUrl, notAfter and notBefore, reads
     * alias, externalId and userName when present, and never reads state. The uid also feeds the
     * KDF salt.
     */
    protected enum DeviceInfo {
        ALIAS("alias"),
        KID("kid"),
        USER_ID("uid"),
        SERVICE_URL("serviceUrl"),
        USER_NAME("userName"),
        STATE("state"),
        NOT_AFTER("notAfter"),
        NOT_BEFORE("notBefore"),
        EXTERNAL_ID("externalId"),
        ;

        protected final String jsonName;

        DeviceInfo(String jsonName) {
            this.jsonName = jsonName;
        }
    }

    /**
     * Builds a user backup and passes its JSON text to the callback. Each step ends the method
     * with its own DSSError on failure, so the callback gets either the whole backup or one error;
     * the steps are key export, device data, inner JSON, encryption, KEK and HMAC. restoreUser
     * must receive the same password, because it drives the key export, the encryption and the KEK
     * alike.
     */
    protected static void backupUser(final DSSUser user, final String password, final DSSUserBackupCallback callback) {
        final byte[] byteRecPass = password.getBytes(StandardCharsets.UTF_8);

        // exporting symmetric keys as encrypted blobs
        final SymmetricExportResult symRes = exportSymmetricKeys(user, byteRecPass);
        // A failed export passes the exporter's own DSSError on unchanged, and that error carries
        // the native error code.
        if (null != symRes.error) {
            Logger.error(LOG_TAG, "Failed to export symmetric keys: " + symRes.error.getMessage());
            CallbackInvoker.finishWithError(callback, symRes.error);
            return;
        }

        // exporting user data as JSON
        final JSONObject deviceInfo = exportUserInfo(user);
        // exportUserInfo returns null only on a JSONException. That case is reported as
        // DSSError(44), like the other JSON failures here.
        if (null == deviceInfo) {
            Logger.error(LOG_TAG, "Failed to export DSSUser data");
            CallbackInvoker.finishWithError(callback, new DSSError(44));
            return;
        }

        // constructing JSON with all encrypted values
        final JSONObject encryptedData = new JSONObject();
        try {
            encryptedData.put(DSSUserEncryptedData.ENCRYPTED_KAUTH.jsonName, Base64Decoder.encodeBase64(symRes.encryptedKAuth));
            encryptedData.put(DSSUserEncryptedData.ENCRYPTED_KCONF.jsonName, Base64Decoder.encodeBase64(symRes.encryptedKConf));

            // The fingerprint goes into the backup only when the user has one. A stored
            // fingerprint is decrypted with its recorded raw length, so importUser can later
            // re-encrypt exactly that text.
            if (user.fingerprintSet) {
                // a stored fingerprint is kept encrypted, otherwise the current device fingerprint is used
                if (null != user.encryptedFingerprint) {
                    final byte[] decryptedFingerprint = CryptoStoreManager.decrypt(user.encryptedFingerprint,
                            user.rawFingerprintLength);
                    // A stored fingerprint that cannot be decrypted fails the whole backup with
                    // DSSError(11); it is not simply left out.
                    if (null == decryptedFingerprint) {
                        CallbackInvoker.finishWithError(callback, new DSSError(11));
                        return;
                    }
                    encryptedData.put(DSSUserEncryptedData.FINGERPRINT.jsonName, new String(decryptedFingerprint));
                } else {
                    encryptedData.put(DSSUserEncryptedData.FINGERPRINT.jsonName,
                            MyDssCore.getInstance().getDeviceFingerprint());
                }
            }
            // The policy is kept encrypted as 4 bytes. It is decrypted and turned into an int so
            // the backup holds a plain JSON number, which importUser reads back with getInt.
            encryptedData.put(DSSUserEncryptedData.PASSWORD_POLICY.jsonName,
                    Base64Decoder.bytesToInt(CryptoStoreManager.decrypt(user.passwordPolicy, 4)));
        } catch (JSONException e) {
            Logger.error(LOG_TAG, "Failed to construct JSON for backup", e);
            CallbackInvoker.finishWithError(callback, new DSSError(44));
            return;
        }

        // constructing JSON with final data to backup
        final JSONObject result = new JSONObject();
        // These UTF-8 bytes are what gets encrypted, HMACed and counted for dataLength. On
        // restore, the decrypted output is cut to this length before it is checked and parsed.
        final byte[] byteEncryptedData = encryptedData.toString().getBytes(StandardCharsets.UTF_8);

        // A one-element array that the native call fills with its error code. It is read only when
        // the call returns null.
        final int[] errCode = new int[1];
        final byte[] finalEncryptedData = DSSNativeLibraryWrapper.encryptData(byteRecPass,
                byteRecPass.length, byteEncryptedData, byteEncryptedData.length, errCode);
        if (null == finalEncryptedData) {
            Logger.error(LOG_TAG, "Failed to encrypt backup with error " + errCode[0]);
            CallbackInvoker.finishWithError(callback, new DSSError(37, errCode[0]));
            return;
        }

        // calculating egost hmac for decrypted data
        final byte[] kek = Pbkdf2Algorithm.pbkdf2(byteRecPass, getKdfSalt(user.dssUserId, 2), 2000, 32);
        if (null == kek) {
            Logger.error(LOG_TAG, "Failed to generate KEK");
            CallbackInvoker.finishWithError(callback, new DSSError(43));
            return;
        }
        // The HMAC covers the plain inner JSON, not the ciphertext, so restore can check it only
        // after decrypting.
        final byte[] hmac = CryptoHelper.hmacGost(kek, byteEncryptedData);
        if (null == hmac) {
            Logger.error(LOG_TAG, "Failed to generate hmac");
            CallbackInvoker.finishWithError(callback, new DSSError(43));
            return;
        }

        try {
            // putting fields into a final JSON
            result.put(DSSUserBackupFields.KEY_NAME.jsonName, user.keyName);
            result.put(DSSUserBackupFields.DEVICE_INFO.jsonName, deviceInfo);
            result.put(DSSUserBackupFields.ENCRYPTED_DATA.jsonName,
                    Base64Decoder.encodeBase64(finalEncryptedData));
            // This is the length of the plain inner JSON, not of the ciphertext.
            result.put(DSSUserBackupFields.DATA_LENGTH.jsonName, byteEncryptedData.length);
            // Version 2 tells restore to hash the user id for the salt. A backup without a version
            // is read as 1 and uses the raw id instead.
            result.put(DSSUserBackupFields.VERSION.jsonName, 2);
            result.put(DSSUserBackupFields.HMAC.jsonName, Base64Decoder.encodeBase64(hmac));

            Logger.info(LOG_TAG, "Final json: " + result);

            // restoreUser later parses this JSON text, not the object.
            CallbackInvoker.finishWithSuccess(callback, result.toString());
        } catch (JSONException e) {
            Logger.error(LOG_TAG, "Failed to construct final JSON", e);
            CallbackInvoker.finishWithError(callback, new DSSError(44));
        }
    }

    /**
     * Builds a key container backup: it finds the container for keyInfo, adds the PIN to the
     * container's inner JSON, encrypts that under the password, and adds the same PBKDF2/GOST HMAC
     * as backupUser, salted from keyInfo.userId. keyInfo itself is stored readable in the outer
     * JSON.
     */
    protected static void backupKeyInfo(final KeyInfo keyInfo, final String pin,
                                        final String password, final DSSKeyInfoBackupCallback callback) {
        // exporting keys info
        final KeysExportResult exportResult = exportKeysContainers(keyInfo);
        // Whatever error the export reports is only logged; in this branch the callback receives
        // DSSError(44).
        if (null != exportResult.error) {
            Logger.error(LOG_TAG, "Failed to export keys info: " + exportResult.error.getMessage());
            CallbackInvoker.finishWithError(callback, new DSSError(44));
            return;
        }

        // constructing JSON with encrypted values
        final JSONObject result = new JSONObject();
        try {
            result.put(KeysBackupFields.KEY_INFO.jsonName, exportResult.keyInfoJson);
            // The PIN travels inside the encrypted part. restoreKeyInfo uses it as the old PIN
            // when it sets the new one.
            exportResult.containerData.put(KeysEncryptedData.PIN.jsonName, pin);
        } catch (JSONException e) {
            Logger.error(LOG_TAG, "Failed to construct JSON for backup", e);
            CallbackInvoker.finishWithError(callback, new DSSError(44));
            return;
        }

        // constructing JSON with final data to backup
        final byte[] bytePassword = password.getBytes(StandardCharsets.UTF_8);
        // The inner JSON with files, name and the added PIN, as UTF-8; its length becomes
        // dataLength.
        final byte[] decryptedData = exportResult.containerData.toString().getBytes(StandardCharsets.UTF_8);

        final int[] errCode = new int[1];
        // Encrypted under the password with the same native call backupUser uses, so
        // restoreKeyInfo can undo it with decryptData.
        final byte[] encryptedData = DSSNativeLibraryWrapper.encryptData(bytePassword,
                bytePassword.length, decryptedData, decryptedData.length, errCode);
        if (null == encryptedData) {
            Logger.error(LOG_TAG, "Failed to encrypt backup with error " + errCode[0]);
            CallbackInvoker.finishWithError(callback, new DSSError(37, errCode[0]));
            return;
        }

        // calculating egost hmac for decrypted data
        final byte[] kek = Pbkdf2Algorithm.pbkdf2(bytePassword, getKdfSalt(keyInfo.userId, 2), 2000, 32);
        if (null == kek) {
            Logger.error(LOG_TAG, "Failed to generate KEK");
            CallbackInvoker.finishWithError(callback, new DSSError(43));
            return;
        }
        final byte[] hmac = CryptoHelper.hmacGost(kek, decryptedData);
        if (null == hmac) {
            Logger.error(LOG_TAG, "Failed to generate hmac");
            CallbackInvoker.finishWithError(callback, new DSSError(43));
            return;
        }

        // putting fields into a final JSON
        try {
            result.put(KeysBackupFields.ENCRYPTED_DATA.jsonName,
                    Base64Decoder.encodeBase64(encryptedData));
            // The length of the plain inner JSON; restoreKeyInfo cuts the decrypted output to this
            // length.
            result.put(KeysBackupFields.DATA_LENGTH.jsonName, decryptedData.length);
            result.put(KeysBackupFields.VERSION.jsonName, 2);
            result.put(KeysBackupFields.HMAC.jsonName, Base64Decoder.encodeBase64(hmac));
        } catch (JSONException e) {
            Logger.error(LOG_TAG, "Failed to construct final json for backed up keys", e);
            CallbackInvoker.finishWithError(callback, new DSSError(44));
            return;
        }

        CallbackInvoker.finishWithSuccess(callback, result.toString());
    }

    /**
     * Restores a user backup into a new DSSUser. It checks the outer fields, decrypts, verifies
     * the HMAC, imports both keys through importUser, and then completes the callback from
     * DSSUsersManager.updateStatus. Every failure before that point ends with one DSSError.
     */
    protected static void restoreUser(final @NonNull String jsonEncryptedData,
                                      final @NonNull String password,
                                      final @NonNull DSSUserCallback callback) {
        Logger.info(LOG_TAG, "Restoring backup from " + jsonEncryptedData);

        final JSONObject backupJson;
        try {
            // at first we need to get final encrypted data
            backupJson = new JSONObject(jsonEncryptedData);
        } catch (JSONException e) {
            Logger.error(LOG_TAG, "Failed to convert backup to JSON", e);
            CallbackInvoker.finishWithError(callback, new DSSError(44));
            return;
        }

        // checking the fields
        if (!backupJson.has(DSSUserBackupFields.KEY_NAME.jsonName) ||
                backupJson.isNull(DSSUserBackupFields.KEY_NAME.jsonName) ||
                !backupJson.has(DSSUserBackupFields.DEVICE_INFO.jsonName) ||
                backupJson.isNull(DSSUserBackupFields.DEVICE_INFO.jsonName) ||
                !backupJson.has(DSSUserBackupFields.ENCRYPTED_DATA.jsonName) ||
                backupJson.isNull(DSSUserBackupFields.ENCRYPTED_DATA.jsonName) ||
                !backupJson.has(DSSUserBackupFields.DATA_LENGTH.jsonName) ||
                backupJson.isNull(DSSUserBackupFields.DATA_LENGTH.jsonName) ||
                !backupJson.has(DSSUserBackupFields.HMAC.jsonName) ||
                backupJson.isNull(DSSUserBackupFields.HMAC.jsonName)) {
            // Reached when any of the five required outer fields is missing or JSON null. Version
            // is the only optional outer field.
            Logger.error(LOG_TAG, "Some of key name, "
                    + "device info, data length, hmac or encrypted backup is not specified");
            CallbackInvoker.finishWithError(callback, new DSSError(45));
            return;
        }

        // by default is 1 for compatibility
        final int version;
        // A version that is present but not an integer is logged and treated as 1; it does not
        // fail the restore.
        if (backupJson.has(DSSUserBackupFields.VERSION.jsonName)) {
            int tempVersion;
            try {
                tempVersion = backupJson.getInt(DSSUserBackupFields.VERSION.jsonName);
            } catch (JSONException e) {
                Logger.error(LOG_TAG, "Failed to parse backup version", e);
                tempVersion = 1;
            }
            version = tempVersion;
        } else {
            version = 1;
        }
        Logger.debug(LOG_TAG, "Symmetric keys backup version is " + version);

        // extracting other fields
        final JSONObject deviceInfo;
        final String b64EncryptedData, b64Hmac, uid;
        final int dataLength;
        byte[] decryptedData;
        // Missing or mistyped fields below throw a JSONException. That exception, or an
        // IllegalArgumentException, is caught at the end of this block and ends the restore with
        // DSSError(44).
        try {
            deviceInfo = backupJson.getJSONObject(DSSUserBackupFields.DEVICE_INFO.jsonName);
            dataLength = backupJson.getInt(DSSUserBackupFields.DATA_LENGTH.jsonName);
            b64EncryptedData = backupJson.getString(DSSUserBackupFields.ENCRYPTED_DATA.jsonName);
            b64Hmac = backupJson.getString(DSSUserBackupFields.HMAC.jsonName);
            // The uid comes from the readable deviceInfo and salts the KEK. A backup whose uid was
            // edited therefore derives another key and fails the HMAC check.
            uid = deviceInfo.getString(DeviceInfo.USER_ID.jsonName);

            final byte[] bytePassword = password.getBytes(StandardCharsets.UTF_8);
            final byte[] encryptedData = Base64Decoder.decode(b64EncryptedData);
            final byte[] oldHmac = Base64Decoder.decode(b64Hmac);

            final int[] errCode = new int[1];

            // A null result from Base64 decoding is reported as DSSError(44) before any decryption
            // is attempted.
            if (null == encryptedData) {
                Logger.error(LOG_TAG, "Failed to get encrypted data from Base64");
                CallbackInvoker.finishWithError(callback, new DSSError(44));
                return;
            }

            // decrypting the data
            final byte[] tempDecryptedData = DSSNativeLibraryWrapper.decryptData(bytePassword,
                    bytePassword.length, encryptedData, encryptedData.length, errCode);

            if (null == tempDecryptedData) {
                Logger.error(LOG_TAG, "Failed to decrypt data with result " + errCode[0]);
                CallbackInvoker.finishWithError(callback, new DSSError(37, errCode[0]));
                return;
            }

            // The recorded length must fit inside the decrypted output, which may be longer. For
            // example, 300 decrypted bytes with dataLength 280 keeps the first 280 bytes, while
            // dataLength 320 or -1 is rejected here instead of making arraycopy throw.
            if (dataLength < 0 || dataLength > tempDecryptedData.length) {
                Logger.error(LOG_TAG, "Data length " + dataLength + " does not fit decrypted data");
                CallbackInvoker.finishWithError(callback, new DSSError(44));
                return;
            }
            // Bytes past dataLength are dropped before the HMAC check and JSON parsing.
            decryptedData = new byte[dataLength];
            System.arraycopy(tempDecryptedData, 0, decryptedData, 0, dataLength);

            // checking hmac
            final byte[] kek = Pbkdf2Algorithm.pbkdf2(bytePassword, getKdfSalt(uid, version), 2000, 32);
            if (null == kek) {
                Logger.error(LOG_TAG, "Failed to generate KEK");
                CallbackInvoker.finishWithError(callback, new DSSError(43));
                return;
            }
            final byte[] calculatedHmac = CryptoHelper.hmacGost(kek, decryptedData);
            if (null == calculatedHmac) {
                Logger.error(LOG_TAG, "Failed to generate HMAC");
                CallbackInvoker.finishWithError(callback, new DSSError(43));
                return;
            }

            Logger.info(LOG_TAG, "Original HMAC = " + b64Hmac);
            Logger.info(LOG_TAG, "Calculated HMAC = " + Base64Decoder.encodeBase64(calculatedHmac));

            // A mismatch, from a wrong password or altered data, ends with DSSError(5) before
            // anything is imported.
            if (!Arrays.equals(calculatedHmac, oldHmac)) {
                // calculated and transmitted hmacs do not match
                CallbackInvoker.finishWithError(callback, new DSSError(5));
                return;
            }
        } catch (JSONException | IllegalArgumentException e) {
            Logger.error(LOG_TAG, "Failed to parse JSON of backup", e);
            CallbackInvoker.finishWithError(callback, new DSSError(44));
            return;
        }

        // filling new DSSUser
        try {
            // importUser gets the readable deviceInfo, the decrypted inner JSON and the password
            // bytes once more. It needs the password because exportSymmetricKeys used it when
            // exporting the key blobs.
            final UserImportResult importResult = importUser(
                    deviceInfo, new JSONObject(new String(decryptedData)),
                    password.getBytes(StandardCharsets.UTF_8));
            if (null != importResult.error) {
                CallbackInvoker.finishWithError(callback, importResult.error);
                return;
            }

            final DSSUser user = importResult.user;
            // keyName is read from the outer JSON, not from the decrypted part.
            user.keyName = backupJson.getString(DSSUserBackupFields.KEY_NAME.jsonName);

            // The restored user reaches the callback only through the outcome of updateStatus. Its
            // success, DSSError or network error is passed straight on, so a failure there fails
            // the restore even though both keys already sit in native handles.
            DSSUsersManager.updateStatus(user, new DSSUserCallback() {
                @Override
                public void success(@NonNull DSSUser user) {
                    Logger.debug(LOG_TAG, "Successfully updated status for " + user);
                    CallbackInvoker.finishWithSuccess(callback, user);
                }

                @Override
                public void error(@NonNull DSSError error) {
                    CallbackInvoker.finishWithError(callback, error);
                }

                @Override
                public void error(@NonNull DSSNetworkError error) {
                    CallbackInvoker.finishWithError(callback, error);
                }
            });
        } catch (JSONException e) {
            Logger.error(LOG_TAG, "Failed to convert decrypted data into JSON", e);
            CallbackInvoker.finishWithError(callback, new DSSError(44));
        }
    }

    /**
     * Restores a key container backup. It verifies the backup as restoreUser does, writes the
     * container files into the first subdirectory of cprocsp/keys, and replaces the backup's PIN
     * with pin or the user's default PIN. It then saves keyInfo; a null pin marks the keys as
     * localGeneric and a given pin as localPin.
     */
    protected static void restoreKeyInfo(final @NonNull String jsonEncryptedData,
                                         final @NonNull String password,
                                         final @Nullable String pin,
                                         final @NonNull DSSKeyInfoRestorationCallback callback) {

        final JSONObject backupJson;
        try {
            // at first we need to get final encrypted data
            backupJson = new JSONObject(jsonEncryptedData);
        } catch (JSONException e) {
            Logger.error(LOG_TAG, "Failed to convert backup to JSON", e);
            CallbackInvoker.finishWithError(callback, new DSSError(44));
            return;
        }

        // checking the fields
        if (!backupJson.has(KeysBackupFields.KEY_INFO.jsonName) ||
                backupJson.isNull(KeysBackupFields.KEY_INFO.jsonName) ||
                !backupJson.has(KeysBackupFields.ENCRYPTED_DATA.jsonName) ||
                backupJson.isNull(KeysBackupFields.ENCRYPTED_DATA.jsonName) ||
                !backupJson.has(KeysBackupFields.DATA_LENGTH.jsonName) ||
                backupJson.isNull(KeysBackupFields.DATA_LENGTH.jsonName)) {
            // Only keyInfo, encryptedData and dataLength are checked here. A missing hmac is
            // caught later by getString as a JSONException and reported as DSSError(44), not 45.
            Logger.error(LOG_TAG, "Some of key info, data length or encrypted backup is not specified");
            CallbackInvoker.finishWithError(callback, new DSSError(45));
            return;
        }

        // by default is 1 for compatibility
        final int version;
        if (backupJson.has(KeysBackupFields.VERSION.jsonName)) {
            int tempVersion;
            try {
                tempVersion = backupJson.getInt(KeysBackupFields.VERSION.jsonName);
            } catch (JSONException e) {
                Logger.error(LOG_TAG, "Failed to parse backup version", e);
                tempVersion = 1;
            }
            version = tempVersion;
        } else {
            version = 1;
        }
        Logger.debug(LOG_TAG, "Signature keys backup version is " + version);

        final int dataLength;
        final byte[] encryptedData;
        final byte[] decryptedData;
        final String b64Hmac;

        // getting KeyInfo from backup
        KeyInfo keyInfo;
        try {
            // KeyInfo
            JSONObject keyInfoJson = backupJson.getJSONObject(KeysBackupFields.KEY_INFO.jsonName);
            // fromJson returning null is treated the same as malformed JSON.
            keyInfo = KeyInfo.fromJson(keyInfoJson);
            if (null == keyInfo) {
                CallbackInvoker.finishWithError(callback, new DSSError(44));
                return;
            }
        } catch (JSONException e) {
            Logger.error(LOG_TAG, "Failed to extract key info from backup", e);
            CallbackInvoker.finishWithError(callback, new DSSError(44));
            return;
        }

        // extracting other fields
        try {
            // The decryption, length check and HMAC check below mirror restoreUser, except that
            // the salt comes from keyInfo.userId instead of deviceInfo.
            dataLength = backupJson.getInt(KeysBackupFields.DATA_LENGTH.jsonName);
            // decrypting the data
            encryptedData = Base64Decoder.decode(backupJson.getString(KeysBackupFields.ENCRYPTED_DATA.jsonName));
            b64Hmac = backupJson.getString(KeysBackupFields.HMAC.jsonName);
            final byte[] oldHmac = Base64Decoder.decode(b64Hmac);

            final byte[] bytePassword = password.getBytes(StandardCharsets.UTF_8);
            final int[] errCode = new int[1];

            // decrypting the data
            final byte[] tempDecryptedData = DSSNativeLibraryWrapper.decryptData(bytePassword,
                    bytePassword.length, encryptedData, encryptedData.length, errCode);

            if (null == tempDecryptedData) {
                Logger.error(LOG_TAG, "Failed to decrypt data with result " + errCode[0]);
                CallbackInvoker.finishWithError(callback, new DSSError(37, errCode[0]));
                return;
            }

            // Same rule as in restoreUser: dataLength must lie between 0 and the decrypted size.
            if (dataLength < 0 || dataLength > tempDecryptedData.length) {
                Logger.error(LOG_TAG, "Data length " + dataLength + " does not fit decrypted data");
                CallbackInvoker.finishWithError(callback, new DSSError(44));
                return;
            }
            decryptedData = new byte[dataLength];
            System.arraycopy(tempDecryptedData, 0, decryptedData, 0, dataLength);

            // checking hmac
            final byte[] kek = Pbkdf2Algorithm.pbkdf2(bytePassword, getKdfSalt(keyInfo.userId, version), 2000, 32);
            if (null == kek) {
                Logger.error(LOG_TAG, "Failed to generate KEK");
                CallbackInvoker.finishWithError(callback, new DSSError(43));
                return;
            }
            final byte[] calculatedHmac = CryptoHelper.hmacGost(kek, decryptedData);
            if (null == calculatedHmac) {
                Logger.error(LOG_TAG, "Failed to generate HMAC");
                CallbackInvoker.finishWithError(callback, new DSSError(43));
                return;
            }

            Logger.info(LOG_TAG, "Original HMAC = " + b64Hmac);
            Logger.info(LOG_TAG, "Calculated HMAC = " + Base64Decoder.encodeBase64(calculatedHmac));

            // A wrong password or altered data gives DSSError(5) before any file is written.
            if (!Arrays.equals(calculatedHmac, oldHmac)) {
                // calculated and transmitted hmacs do not match
                CallbackInvoker.finishWithError(callback, new DSSError(5));
                return;
            }
        } catch (JSONException | IllegalArgumentException e) {
            Logger.error(LOG_TAG, "Failed to parse backup json", e);
            CallbackInvoker.finishWithError(callback, new DSSError(44));
            return;
        }

        // getting decrypted data as json
        JSONObject jsonDecryptedData;
        try {
            // Decoded as UTF-8, the charset backupKeyInfo used to encode it.
            jsonDecryptedData = new JSONObject(new String(decryptedData, StandardCharsets.UTF_8));
        } catch (JSONException e) {
            Logger.error(LOG_TAG, "Failed to parse decrypted JSON", e);
            CallbackInvoker.finishWithError(callback, new DSSError(44));
            return;
        }

        // checking fields
        if (!jsonDecryptedData.has(KeysEncryptedData.FILES.jsonName) ||
                jsonDecryptedData.isNull(KeysEncryptedData.FILES.jsonName) ||
                !jsonDecryptedData.has(KeysEncryptedData.CONTAINER_NAME.jsonName) ||
                jsonDecryptedData.isNull(KeysEncryptedData.CONTAINER_NAME.jsonName) ||
                !jsonDecryptedData.has(KeysEncryptedData.PIN.jsonName) ||
                jsonDecryptedData.isNull(KeysEncryptedData.PIN.jsonName)) {
            // All three inner fields are needed: files and name to write the container, and pin as
            // the old PIN for changePin.
            Logger.error(LOG_TAG, "Information about container does not appear in backup");
            CallbackInvoker.finishWithError(callback, new DSSError(45));
            return;
        }

        // getting current context
        final Context ctx = MyDssCore.getContext();
        if (null == ctx) {
            CallbackInvoker.finishWithError(callback, new DSSError(24));
            return;
        }

        Logger.info(LOG_TAG, "Importing containers with local keys from backup");

        // opening cprocsp/keys directory
        final File dirOfKeys = new File(ctx.getDataDir(), "cprocsp/keys");
        if (!dirOfKeys.exists() || !dirOfKeys.isDirectory()) {
            Logger.error(LOG_TAG, "Cannot find cprocsp/keys dir");
            CallbackInvoker.finishWithError(callback, new DSSError(dirOfKeys));
            return;
        }

        // listing its content
        final String[] keysDirContent = dirOfKeys.list();
        // list() returns null when the directory cannot be read, and that is reported as
        // DSSError(46).
        if (null == keysDirContent) {
            Logger.error(LOG_TAG, "Cannot list content of cprocsp/keys");
            CallbackInvoker.finishWithError(callback, new DSSError(46));
            return;
        }

        // the container is restored into the first nested keys directory
        for (String keyFile : keysDirContent) {
            final File nestedKeysDir = new File(dirOfKeys, keyFile);
            if (nestedKeysDir.isDirectory()) {
                Logger.info(LOG_TAG, "Found nested keys dir: " + nestedKeysDir);

                try {
                    // The directory is named by the backup's name field, which
                    // exportKeysContainers set to the container's directory name.
                    final File nestedDirToWrite = new File(nestedKeysDir,
                            jsonDecryptedData.getString(KeysEncryptedData.CONTAINER_NAME.jsonName));

                    // Rejects a name that resolves outside the keys subdirectory. For example,
                    // '../other' under .../keys/a canonicalises to .../keys/other, which does not
                    // start with .../keys/a/.
                    if (!isInsideDir(nestedKeysDir, nestedDirToWrite)) {
                        Logger.error(LOG_TAG, "Container directory is outside of " + nestedKeysDir.getAbsolutePath());
                        CallbackInvoker.finishWithError(callback, new DSSError(nestedDirToWrite));
                        return;
                    }

                    // An existing container directory is reused, and files in it that the backup
                    // does not list are left as they are.
                    if (!nestedDirToWrite.exists()) {
                        if (!nestedDirToWrite.mkdir()) {
                            Logger.error(LOG_TAG, "Cannot create directory " + nestedDirToWrite.getAbsolutePath());
                            CallbackInvoker.finishWithError(callback, new DSSError(nestedDirToWrite));
                            return;
                        }
                    }

                    // iterating over all files of the backed up container
                    final JSONObject files = jsonDecryptedData.getJSONObject(KeysEncryptedData.FILES.jsonName);

                    // Each key of the files object is a file name, and each value is that file's
                    // Base64 content.
                    final Iterator<String> fileKeys = files.keys();
                    while (fileKeys.hasNext()) {
                        final String fileName = fileKeys.next();

                        final byte[] decodedContent = Base64Decoder.decode(files.getString(fileName));
                        Logger.info(LOG_TAG, "Adding file " + fileName);

                        final File actualFile = new File(nestedDirToWrite, fileName);
                        // The same check per file name keeps an entry such as '../x' from landing
                        // outside the container directory.
                        if (!isInsideDir(nestedDirToWrite, actualFile)) {
                            Logger.error(LOG_TAG, "File " + fileName + " is outside of container directory");
                            CallbackInvoker.finishWithError(callback, new DSSError(actualFile));
                            return;
                        }
                        // An existing file is deleted and created again so the write starts from
                        // an empty file. createNewFile returns false if the file reappears in
                        // between.
                        if (actualFile.exists()) {
                            Logger.warn(LOG_TAG, actualFile.getAbsolutePath() + " already exists and will be deleted");
                            if (!actualFile.delete()) {
                                Logger.error(LOG_TAG, "Failed to delete file " + actualFile.getAbsolutePath());
                                CallbackInvoker.finishWithError(callback, new DSSError(actualFile));
                                return;
                            }
                        }

                        if (!actualFile.createNewFile()) {
                            Logger.error(LOG_TAG, "Failed to create file " + fileName);
                            CallbackInvoker.finishWithError(callback, new DSSError(actualFile));
                            return;
                        }

                        // writing to it
                        if (!FileUtils.writeFile(actualFile, decodedContent)) {
                            Logger.error(LOG_TAG, "Failed to write to " + fileName);
                            CallbackInvoker.finishWithError(callback, new DSSError(actualFile));
                            return;
                        }
                    }

                    // The PIN stored in the backup is the container's current PIN and is passed to
                    // changePin as the old PIN.
                    final String pinToImport = jsonDecryptedData.getString(KeysEncryptedData.PIN.jsonName);

                    // keys source depends on whether a PIN was given
                    if (null == pin) {
                        // With no pin the keys are marked localGeneric and get the default PIN
                        // below; with a pin they are marked localPin.
                        keyInfo.keysSourceIdentifier = KeysSourceIdentifier.localGeneric;
                    } else {
                        keyInfo.keysSourceIdentifier = KeysSourceIdentifier.localPin;
                    }

                    // replacing the PIN from the backup with the given one or the default one
                    final String newPin = null == pin ? KeyInfo.getDefaultPin(keyInfo.userId) : pin;
                    // getDefaultPin giving null or an empty value ends the restore with
                    // DSSError(4). The container files written above stay in place.
                    if (null == newPin || newPin.isEmpty()) {
                        Logger.error(LOG_TAG, "Failed to get new PIN for container");
                        CallbackInvoker.finishWithError(callback, new DSSError(4));
                        return;
                    }

                    // changing PIN using the native library
                    final int res = DSSNativeLibraryWrapper.changePin(keyInfo.providerName,
                            keyInfo.providerType, keyInfo.containerName, pinToImport, newPin);
                    Logger.debug(LOG_TAG, "Changed PIN with result: " + res);

                    // Zero means the PIN was changed. Any other native code ends with DSSError(37,
                    // code), and the files written with the backup's PIN remain.
                    if (0 != res) {
                        Logger.error(LOG_TAG, "Failed to change PIN for container");
                        CallbackInvoker.finishWithError(callback, new DSSError(37, res));
                        return;
                    }

                    Logger.debug(LOG_TAG, "Container data copied, saving KeyInfo");
                    // keyInfo is saved only after the files and the PIN are in place; a failure to
                    // save gives DSSError(6).
                    if (!StorageManager.getInstance().saveKeyPair(keyInfo)) {
                        Logger.error(LOG_TAG, "Failed to save KeyInfo into shared prefs");
                        CallbackInvoker.finishWithError(callback, new DSSError(6));
                        return;
                    }

                    Logger.debug(LOG_TAG, "Signature keys restored successfully");
                    CallbackInvoker.finishWithSuccess(callback, keyInfo);
                    // Returning here keeps the error after the loop from also being sent.
                    return;
                } catch (JSONException e) {
                    Logger.error(LOG_TAG, "Failed to import container from JSON", e);
                    CallbackInvoker.finishWithError(callback, new DSSError(44));
                    return;
                } catch (IOException e) {
                    Logger.error(LOG_TAG, "Failed to copy container into file system", e);
                    CallbackInvoker.finishWithError(callback, new DSSError(46));
                    return;
                }
            }
        }
        // Reached only when cprocsp/keys holds no subdirectory.
        Logger.error(LOG_TAG, "No nested keys dir in " + dirOfKeys.getAbsolutePath());
        CallbackInvoker.finishWithError(callback, new DSSError(dirOfKeys));
    }

    /**
     * Exports kAuth and then kConf through the native library, each with the user's kid as
     * container bytes, the password and its own flags. The constant 32820 is passed to both calls
     * unchanged. It stops after a failed kAuth export; if kConf fails, encryptedKAuth is still
     * set, so callers must test error first, as backupUser does.
     */
    @NonNull
    private static SymmetricExportResult exportSymmetricKeys(final DSSUser user, final byte[] passwordBytes) {
        final SymmetricExportResult result = new SymmetricExportResult();

        Logger.info(LOG_TAG, "Exported KAuth flags: " + user.authKeyFlags);
        // The flags travel with each blob, and importUser reads them back from the native import
        // and stores them on the user.
        final byte[] kAuthFlags = Base64Decoder.intToBytes(user.authKeyFlags);

        // The kid as UTF-8 is given as the container on export, and importUser passes the kid's
        // bytes as the container name on import.
        final byte[] container = user.myDssKeyId.getBytes(StandardCharsets.UTF_8);
        final int[] errCode = new int[1];

        // exporting and encrypting kAuth
        result.encryptedKAuth = DSSNativeLibraryWrapper.exportKey(HandleHelper.getPointer(user.authHandle), container,
                container.length, passwordBytes, passwordBytes.length, 32820, kAuthFlags, errCode);

        // errCode holds the native code only when the call returns null. Both exports share it, so
        // each error is read right after its own call.
        if (null == result.encryptedKAuth) {
            Logger.error(LOG_TAG, "Failed to export KAuth: " + errCode[0]);
            result.error = new DSSError(37, errCode[0]);
            return result;
        }

        Logger.info(LOG_TAG, "Exported KConf flags: " + user.confirmKeyFlags);
        final byte[] kConfFlags = Base64Decoder.intToBytes(user.confirmKeyFlags);

        // exporting and encrypting kConf
        result.encryptedKConf = DSSNativeLibraryWrapper.exportKey(HandleHelper.getPointer(user.confHandle), container,
                container.length, passwordBytes, passwordBytes.length, 32820, kConfFlags, errCode);

        if (null == result.encryptedKConf) {
            Logger.error(LOG_TAG, "Failed to export KConf: " + errCode[0]);
            result.error = new DSSError(37, errCode[0]);
        }

        return result;
    }

    /**
     * Collects the readable device fields, from which restore later takes uid, kid, serviceUrl and
     * the validity times. org.json drops a key whose value is null, so a user without a serviceUrl
     * produces a backup that importUser rejects with DSSError(45).
     */
    @Nullable
    private static JSONObject exportUserInfo(final DSSUser user) {
        final JSONObject deviceInfo;
        try {
            deviceInfo = new JSONObject();
            deviceInfo.put(DeviceInfo.ALIAS.jsonName, user.alias);
            // status must be non-null, since name() is called on it.
            deviceInfo.put(DeviceInfo.STATE.jsonName, user.status.name());
            deviceInfo.put(DeviceInfo.NOT_AFTER.jsonName, user.notAfter);
            deviceInfo.put(DeviceInfo.NOT_BEFORE.jsonName, user.notBefore);
            deviceInfo.put(DeviceInfo.KID.jsonName, user.myDssKeyId);
            deviceInfo.put(DeviceInfo.USER_ID.jsonName, user.dssUserId);
            deviceInfo.put(DeviceInfo.SERVICE_URL.jsonName, user.serviceUrl);
            deviceInfo.put(DeviceInfo.ALIAS.jsonName, user.alias);
            deviceInfo.put(DeviceInfo.EXTERNAL_ID.jsonName, user.externalId);
            deviceInfo.put(DeviceInfo.USER_NAME.jsonName, user.userName);
            return deviceInfo;
        } catch (JSONException e) {
            Logger.error(LOG_TAG, "Cannot export user", e);
            // A null return here makes backupUser fail with DSSError(44).
            return null;
        }
    }

    /**
     * Searches the file container matching the container name of the key pair.
     * If container is found, exports all its files, and returns KeysExportResult with JSON.
     * Otherwise = returns KeysExportResult with error field set
     *
     * @param keyInfo a signature keys pair
     * @return previously described KeysExportResult
     */
    @NonNull
    private static KeysExportResult exportKeysContainers(final KeyInfo keyInfo) {

        // The result always gets keyInfoJson. containerData is set only by a matching container,
        // and error only by a failure.
        final KeysExportResult result = new KeysExportResult();

        // putting cert related data to JSON
        result.keyInfoJson = keyInfo.toJson();

        // Throws a NullPointerException when there is no context; it does not fill the error
        // field.
        final Context context = Objects.requireNonNull(MyDssCore.getContext());
        // cprocsp
        File rootOfContainers = new File(context.getDataDir(), "cprocsp/keys");
        // exporting nested dirs
        if (rootOfContainers.exists() && rootOfContainers.isDirectory()) {
            final String[] keysFolder = rootOfContainers.list();
            if (null == keysFolder) {
                Logger.error(LOG_TAG, "Cannot get content of " + rootOfContainers.getAbsolutePath());
                result.error = new DSSError(rootOfContainers);
                return result;
            }

            // Every container in every subdirectory is scanned, and each match overwrites
            // containerData. With several matches, the last one in listing order is exported.
            for (String keyFile : keysFolder) {
                final File nestedKeysDir = new File(rootOfContainers, keyFile);
                if (nestedKeysDir.isDirectory()) {
                    Logger.info(LOG_TAG, "Found nested keys dir: " + nestedKeysDir);
                    // listing all possible nested dirs
                    final String[] nestedKeysDirContent = nestedKeysDir.list();
                    // An unreadable subdirectory is skipped, and so is an unreadable container
                    // below it.
                    if (null == nestedKeysDirContent) {
                        Logger.error(LOG_TAG, "Cannot get content of " + nestedKeysDir.getAbsolutePath());
                        continue;
                    }

                    Logger.info(LOG_TAG, "nestedKeysDirContent size: " + nestedKeysDirContent.length);

                    for (String nestedDir : nestedKeysDirContent) {
                        final File nestedDirFile = new File(nestedKeysDir, nestedDir);
                        if (nestedDirFile.isDirectory()) {
                            Logger.info(LOG_TAG, "Found container: " + nestedDirFile.getAbsolutePath());
                            final String[] fileNames = nestedDirFile.list();
                            if (null == fileNames) {
                                Logger.error(LOG_TAG, "Cannot get content of " + nestedDirFile.getAbsolutePath());
                                continue;
                            }

                            // Collects every file of this container as a map from name to Base64
                            // content, later stored under the files key.
                            final JSONObject allFiles = new JSONObject();
                            boolean eligibleToExport = false;
                            boolean failedToParse = false;

                            // the container name should contain the dir name (and if not, it is matched against name.key content)
                            if (keyInfo.containerName.contains(nestedDir)) {
                                // This is a plain substring test: a container name such as abc123
                                // matches directories named abc, 123 or c12 alike.
                                eligibleToExport = true;
                                Logger.info(LOG_TAG, keyInfo.containerName + " is likely to refer to " + nestedDir);
                            }

                            // All files are read and encoded before the match is known, because
                            // the name.key file among them may decide it.
                            for (final String fileName : fileNames) {
                                final File targetFile = new File(nestedDirFile, fileName);
                                Logger.info(LOG_TAG, fileName + " (" + targetFile.length() + " bytes)");
                                final byte[] fileContent = FileUtils.readFile(targetFile);

                                try {
                                    allFiles.put(fileName, Base64Decoder.encodeBase64(fileContent));
                                } catch (JSONException e) {
                                    Logger.error(LOG_TAG, "Failed to export "
                                            + fileName + " to json", e);
                                    failedToParse = true;
                                }

                                // Compares the container name without its first 12 characters, as
                                // UTF-8, with the last bytes of name.key. For example, if the name
                                // after those 12 characters is mykey, the last 5 bytes of name.key
                                // must spell mykey. A container name shorter than 12 characters
                                // makes substring throw.
                                if (!eligibleToExport && fileName.equals("name.key")) {
                                    // name.key must end with the container name without its 12-character prefix
                                    byte[] containerNameBytes = keyInfo.containerName.substring(12).getBytes(StandardCharsets.UTF_8);

                                    // A name.key shorter than the expected tail cannot match and
                                    // leaves the container unmatched.
                                    if (fileContent.length >= containerNameBytes.length) {
                                        final byte[] substr = new byte[containerNameBytes.length];
                                        System.arraycopy(fileContent,
                                                fileContent.length - containerNameBytes.length,
                                                substr, 0, containerNameBytes.length);

                                        if (Arrays.equals(containerNameBytes, substr)) {
                                            eligibleToExport = true;
                                        }
                                    }
                                }
                            }

                            // add container only if it matches the key pair
                            if (eligibleToExport) {
                                // A file that failed to encode matters only in a matching
                                // container, and then it fails the whole export.
                                if (failedToParse) {
                                    result.error = new DSSError(44);
                                    return result;
                                }

                                Logger.debug(LOG_TAG, "Container " + nestedDir + " will be exported");
                                try {
                                    final JSONObject allInfo = new JSONObject();
                                    allInfo.put(KeysEncryptedData.FILES.jsonName, allFiles);
                                    // The stored name is the directory name, which restoreKeyInfo
                                    // creates when restoring.
                                    allInfo.put(KeysEncryptedData.CONTAINER_NAME.jsonName, nestedDir);
                                    result.containerData = allInfo;
                                } catch (JSONException e) {
                                    Logger.error(LOG_TAG, "Failed to construct JSON for crypto containers", e);
                                    result.error = new DSSError(44);
                                    return result;
                                }
                            }
                        }
                    }
                }
            }

            // No container matched the key pair, so the result is DSSError(45).
            if (null == result.containerData) {
                Logger.error(LOG_TAG, "Failed to find container matching " + keyInfo);
                result.error = new DSSError(45);
            }
            return result;
        }

        // The keys root is missing or is not a directory.
        Logger.error(LOG_TAG, rootOfContainers.getAbsolutePath()
                + " is not a directory with keys");
        result.error = new DSSError(rootOfContainers);
        return result;
    }

    /**
     * Builds a new DSSUser from the readable deviceInfo and the decrypted inner JSON. It checks
     * the required fields first, then imports both key blobs into native handles with the
     * password, then re-encrypts the fingerprint and password policy for local storage. user is
     * set only on full success, so callers test error first.
     */
    @NonNull
    private static UserImportResult importUser(
            final @NonNull JSONObject deviceInfo,
            final @NonNull JSONObject decryptedData,
            final @NonNull byte[] pwd) {

        final UserImportResult result = new UserImportResult();
        final DSSUser user = new DSSUser();

        // a restored user is already activated
        user.activationState = DSSUser.ActivationState.ACTIVATED;
        // new random unique id
        user.uuid = UUID.randomUUID().toString();
        user.wasRestored = true;

        // resetting counter and update time
        user.wrongAttemptsCount = CryptoStoreManager.encrypt(Base64Decoder.intToBytes(0));
        // Records the current time from the TOTP clock as the last password change.
        user.lastPasswordChange = CryptoStoreManager.encrypt(Base64Decoder.longToBytes(MyDssCore.getTotpClock().getTime()));

        try {
            // Required items are checked in turn: kAuth, kConf, uid, kid, serviceUrl, notAfter and
            // notBefore. The first one that is missing or null gives DSSError(45).
            if (!decryptedData.has(DSSUserEncryptedData.ENCRYPTED_KAUTH.jsonName) ||
                    decryptedData.isNull(DSSUserEncryptedData.ENCRYPTED_KAUTH.jsonName)) {
                Logger.error(LOG_TAG, "No encrypted kAuth found in backup");
                result.error = new DSSError(45);
                return result;
            }

            if (!decryptedData.has(DSSUserEncryptedData.ENCRYPTED_KCONF.jsonName) ||
                    decryptedData.isNull(DSSUserEncryptedData.ENCRYPTED_KCONF.jsonName)) {
                Logger.error(LOG_TAG, "No encrypted kConf found in backup");
                result.error = new DSSError(45);
                return result;
            }

            if (!deviceInfo.has(DeviceInfo.USER_ID.jsonName) ||
                    deviceInfo.isNull(DeviceInfo.USER_ID.jsonName)) {
                Logger.error(LOG_TAG, "No user id found in backup");
                result.error = new DSSError(45);
                return result;
            }
            user.dssUserId = deviceInfo.getString(DeviceInfo.USER_ID.jsonName);

            if (!deviceInfo.has(DeviceInfo.KID.jsonName) ||
                    deviceInfo.isNull(DeviceInfo.KID.jsonName)) {
                Logger.error(LOG_TAG, "No kid found in backup");
                result.error = new DSSError(45);
                return result;
            }
            user.myDssKeyId = deviceInfo.getString(DeviceInfo.KID.jsonName);

            if (!deviceInfo.has(DeviceInfo.SERVICE_URL.jsonName) ||
                    deviceInfo.isNull(DeviceInfo.SERVICE_URL.jsonName)) {
                Logger.error(LOG_TAG, "No service url found in backup");
                result.error = new DSSError(45);
                return result;
            }
            user.serviceUrl = deviceInfo.getString(DeviceInfo.SERVICE_URL.jsonName);

            if (!deviceInfo.has(DeviceInfo.NOT_AFTER.jsonName) ||
                    deviceInfo.isNull(DeviceInfo.NOT_AFTER.jsonName)) {
                Logger.error(LOG_TAG, "No notAfter found in backup");
                result.error = new DSSError(45);
                return result;
            }
            user.notAfter = deviceInfo.getLong(DeviceInfo.NOT_AFTER.jsonName);

            if (!deviceInfo.has(DeviceInfo.NOT_BEFORE.jsonName) ||
                    deviceInfo.isNull(DeviceInfo.NOT_BEFORE.jsonName)) {
                Logger.error(LOG_TAG, "No notBefore found in backup");
                result.error = new DSSError(45);
                return result;
            }
            user.notBefore = deviceInfo.getLong(DeviceInfo.NOT_BEFORE.jsonName);

            // optional fields
            if (deviceInfo.has(DeviceInfo.ALIAS.jsonName)
                    && !deviceInfo.isNull(DeviceInfo.ALIAS.jsonName)) {
                // alias, externalId and userName are optional, and they keep the new DSSUser's
                // values when absent.
                user.alias = deviceInfo.getString(DeviceInfo.ALIAS.jsonName);
            }

            if (deviceInfo.has(DeviceInfo.EXTERNAL_ID.jsonName)
                    && !deviceInfo.isNull(DeviceInfo.EXTERNAL_ID.jsonName)) {
                user.externalId = deviceInfo.getString(DeviceInfo.EXTERNAL_ID.jsonName);
            }

            if (deviceInfo.has(DeviceInfo.USER_NAME.jsonName)
                    && !deviceInfo.isNull(DeviceInfo.USER_NAME.jsonName)) {
                user.userName = deviceInfo.getString(DeviceInfo.USER_NAME.jsonName);
            }

            final byte[] rawEncryptedKAuth =
                    Base64Decoder.decode(decryptedData.getString(DSSUserEncryptedData.ENCRYPTED_KAUTH.jsonName));
            final byte[] rawEncryptedKConf =
                    Base64Decoder.decode(decryptedData.getString(DSSUserEncryptedData.ENCRYPTED_KCONF.jsonName));

            // A blob that does not decode from Base64 gives DSSError(44).
            if (null == rawEncryptedKAuth || null == rawEncryptedKConf) {
                Logger.error(LOG_TAG, "Either KAuth or KConf cannot be parsed from JSON");
                result.error = new DSSError(44);

                return result;
            }

            // importing kAuth
            int res;
            // Both imports share these out arrays. kAuth's handle and flags are copied out before
            // kConf's import overwrites them.
            final long[] tempHandle = new long[1];
            final byte[] tempFlags = new byte[4];
            final byte[] containerName = user.myDssKeyId.getBytes();

            res = DSSNativeLibraryWrapper.importEncryptedKey(containerName, containerName.length,
                    rawEncryptedKAuth, pwd, pwd.length, tempHandle, tempFlags);

            if (0 != res) {
                // Native code 6 is reported as DSSError(5), the same error as an HMAC mismatch;
                // any other non-zero code becomes DSSError(37, code).
                if (6 == res) {
                    Logger.error(LOG_TAG, "Failed to decrypt KAuth with recovery password");
                    result.error = new DSSError(5);
                    return result;
                }
                Logger.error(LOG_TAG, "Error while decrypting KAuth, result is " + res);
                result.error = new DSSError(37, res);
                return result;
            }

            // kAuth flags
            final int kAuthFlags = Base64Decoder.bytesToInt(tempFlags);
            Logger.info(LOG_TAG, "Imported KAuth flags: " + kAuthFlags);

            // DSSUser derives a handle id, and HandleHelper keeps the native pointer under it.
            // exportSymmetricKeys later reads that pointer back with getPointer.
            user.authHandle = user.calculateHandle((byte) 2);
            HandleHelper.putHandle(user.authHandle, tempHandle[0]);
            user.authKeyFlags = kAuthFlags;

            Logger.verbose(LOG_TAG, "Handle for KAuth = " + tempHandle[0]);
            // importing kConf
            res = DSSNativeLibraryWrapper.importEncryptedKey(containerName, containerName.length,
                    rawEncryptedKConf, pwd, pwd.length, tempHandle, tempFlags);

            // If kConf fails, the kAuth handle is already registered, but the user is not
            // returned.
            if (0 != res) {
                if (6 == res) {
                    Logger.error(LOG_TAG, "Failed to decrypt KConf with recovery password");
                    result.error = new DSSError(5);
                    return result;
                }
                Logger.error(LOG_TAG, "Error while decrypting KConf, result is " + res);
                result.error = new DSSError(37, res);
                return result;
            }

            // kConf flags
            final int kConfFlags = Base64Decoder.bytesToInt(tempFlags);
            Logger.info(LOG_TAG, "Imported KConf flags: " + kConfFlags);

            user.confHandle = user.calculateHandle((byte) 1);
            HandleHelper.putHandle(user.confHandle, tempHandle[0]);
            user.confirmKeyFlags = kConfFlags;
            Logger.verbose(LOG_TAG, "Handle for KConf = " + tempHandle[0]);

            Logger.debug(LOG_TAG, "Symmetric keys successfully decrypted");

            // The fingerprint text is stored encrypted together with its raw length, which
            // backupUser later passes when decrypting it.
            if (decryptedData.has(DSSUserEncryptedData.FINGERPRINT.jsonName) &&
                    !decryptedData.isNull(DSSUserEncryptedData.FINGERPRINT.jsonName)) {

                final String initialFingerprint = decryptedData.getString(DSSUserEncryptedData.FINGERPRINT.jsonName);
                final byte[] initialFingerprintBytes = initialFingerprint.getBytes(StandardCharsets.UTF_8);

                user.encryptedFingerprint = CryptoStoreManager.encrypt(initialFingerprintBytes);
                user.rawFingerprintLength = initialFingerprintBytes.length;
                user.fingerprintSet = true;

                // A failure to encrypt the fingerprint gives DSSError(38).
                if (null == user.encryptedFingerprint) {
                    Logger.error(LOG_TAG, "Failed to save encoded transmitted fingerprint");
                    result.error = new DSSError(38);
                    return result;
                }
            }

            // 0 by default
            if (decryptedData.has(DSSUserEncryptedData.PASSWORD_POLICY.jsonName) &&
                    !decryptedData.isNull(DSSUserEncryptedData.PASSWORD_POLICY.jsonName)) {
                // The policy int is stored encrypted as bytes, and backupUser reads it back as 4
                // bytes.
                user.passwordPolicy = CryptoStoreManager.encrypt(
                        Base64Decoder.intToBytes(decryptedData.getInt(DSSUserEncryptedData.PASSWORD_POLICY.jsonName))
                );
            } else {
                user.passwordPolicy = CryptoStoreManager.encrypt(Base64Decoder.intToBytes(0));
            }
        } catch (JSONException e) {
            Logger.error(LOG_TAG, "Failed to parse backup JSON", e);
            result.error = new DSSError(44);
            return result;
        }

        result.user = user;
        return result;
    }

    /**
     * Both paths are made canonical, so '..', '.' and symbolic links are resolved first. The added
     * separator stops a sibling from matching by prefix: /k/ab/f is rejected for base /k/a because
     * it does not start with /k/a/. The base itself is rejected too, so a name of '.' fails.
     * Throws an IOException when a canonical path cannot be built.
     */
    private static boolean isInsideDir(final File baseDir, final File file) throws IOException {
        final String basePath = baseDir.getCanonicalPath() + File.separator;
        return file.getCanonicalPath().startsWith(basePath);
    }

    /**
     * The salt depends on the backup version: below 2 it is the raw UTF-8 bytes of uid, and from 2
     * up it is their GOST digest. Both backup methods here write version 2.
     */
    private static byte[] getKdfSalt(final String uid, final int version) {
        return (version < 2) ?
                uid.getBytes(StandardCharsets.UTF_8) : CryptoHelper.gostDigest(uid.getBytes(StandardCharsets.UTF_8));
    }
}
