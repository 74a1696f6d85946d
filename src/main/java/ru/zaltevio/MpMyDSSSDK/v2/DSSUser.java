/*
 * Keeps one DSS user's key material, identifiers and device state, and moves the two key blobs
 * (authentication and confirmation) into the native library. Data arrives from server JSON through
 * importFromAPI or from stored JSON through importFromStorage, and exportToJSON writes the
 * storable subset back. Each native import yields a pointer that HandleHelper keeps under a long
 * key; calculateHandle derives that key from uuid and key type, so a user reloaded later looks up
 * the same entry. getTransportKey must run before getPublicKeyInfo and decryptEncryptedKey, which
 * read the pointer it registers. isReadyToSign and reset may re-import keys with
 * StorageManager.DEFAULT_PASSWORD after decrypting them through CryptoStoreManager.
 */
package ru.zaltevio.MpMyDSSSDK.v2;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.Serializable;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

import org.json.JSONObject;

import ru.zaltevio.MpMyDSSSDK.v2.core.DSSNativeLibraryWrapper;
import ru.zaltevio.MpMyDSSSDK.v2.utils.DSSError;

/**
 * Класс для хранения информации о пользователе DSS и базовых операций с ней
 */
public final class DSSUser extends ApiModel implements Serializable {

    /**
     * Log tag; it is also concatenated into several messages, so renaming it changes those log
     * texts.
     */
    private static final String TAG = "DSSUser";

    /**
     * Its ordinal is what exportToJSON stores and importFromStorage indexes with values(), so
     * reordering or inserting constants changes how existing stored users load; an ordinal past
     * the end throws and makes that import return null.
     */
    protected enum ActivationState {

        /** Новый пользователь */
        INIT,

        /** Импортирован контейнер ключей, нет успешной активации */
        NOT_ACTIVATED,

        /** Пользователь успешно активирован */
        ACTIVATED
    }

    /**
     * Result of the static kid-based import: errorCode stays 0 on success, while handle and flags
     * are copied from the native out-parameters even when the call failed.
     */
    static class KeyImportResult implements Serializable {
        int errorCode;
        String kid;
        /**
         * Raw native pointer, not a HandleHelper key; the static import does not register it
         * anywhere.
         */
        long handle;
        /**
         * Four flag bytes from the native call, converted with Base64Decoder.bytesToInt.
         */
        int flags;

        KeyImportResult(String kid) {
            this.kid = kid;
        }
    }

    /**
     * keyLength takes the native call's out slot as it is; getPublicKeyInfo stores it whether or
     * not key came back null.
     */
    protected static class PublicKeyInfo {
        byte[] key;
        int keyLength;
    }

    /** Зашифрованный пакет пользователя */
    protected String encryptedBlobs;

    /** Секрет ключа аутентификации/авторизации */
    protected byte[] keyAuth;

    /** Секрет ключа подтверждения */
    protected byte[] keyConf;

    /** Хеш секрета ключа аутентификации/авторизации */
    protected String checksumKeyAuth;

    /** Хеш секрета ключа подтверждения */
    protected String checksumKeyConf;

    /** Флаги ключа аутентификации/авторизации */
    protected int authKeyFlags;

    /** Флаги ключа подтверждения */
    protected int confirmKeyFlags;

    /** Хендл для ключа аутентификации/авторизации */
    protected long authHandle;

    /** Хендл для ключа подтверждения */
    protected long confHandle;

    /** Наименование ключа */
    protected String keyName;

    /** Внутренний идентификатор ключа */
    protected String id;

    /** Уникальный идентификатор ключа */
    protected String uuid;

    /** Конец срока действия */
    protected long notAfter;

    /** Начало срока действия */
    protected long notBefore;

    /** Идентификатор ключа */
    protected String myDssKeyId;

    /** Идентификатор пользователя */
    protected String dssUserId;

    /** Базовый URL сервиса */
    protected String serviceUrl;

    /** Признак активации пользователя */
    protected ActivationState activationState = ActivationState.INIT;

    /** Статус устройства */
    protected DSSDevice.DSSDeviceStatus status;

    /** Интервал истечения срока действия кода */
    protected int codeExpirationInterval = 180;

    /** Признак, что включены данные биометрии */
    protected boolean fingerprintSet;

    /** Уникальный идентификатор пользователя внутри организации */
    protected String externalId;

    /** Имя пользователя */
    protected String userName;

    /** Сид */
    protected String seed;

    /** Зашифрованный отпечаток */
    protected byte[] encryptedFingerprint;

    /** Размер сконвертированного отпечатка */
    protected int rawFingerprintLength;

    /** Публичный ключ для дешифрования */
    protected String publicKey;

    /** Профиль активации */
    protected String profile;

    /** Нужно ли генерировать nonce для подтверждения активации */
    protected boolean nonceRequired;

    /** Данные для создания QR-кода */
    protected String qrCode;

    /** Псевдоним */
    protected String alias;

    /** Токен для получения пуш-уведомлений на устройстве */
    protected String deviceToken;

    /** Токен безопасности MFM */
    protected String mfmSecurityToken;

    /** Признак того, что доступ к ключам был восстановлен */
    protected boolean wasRestored;

    /** Политика паролей, зашифрованная на ключах устройства */
    protected byte[] passwordPolicy;

    /** Количество неверных попыток аутентификации, зашифрованное на ключах устройства */
    protected byte[] wrongAttemptsCount;

    /** Время последней неверной попытки аутентификации, зашифрованное на ключах устройства */
    protected byte[] lastWrongAttemptTime;

    /** Время последней смены пароля, зашифрованное на ключах устройства */
    protected byte[] lastPasswordChange;

    /**
     * Fields start at their declared defaults: activation INIT, code interval 180, zero handles,
     * null blobs.
     */
    protected DSSUser() {}

    /**
     * Imports a key for an explicit kid instead of this user's myDssKeyId, with kid and password
     * encoded as UTF-8. Any non-zero native result becomes errorCode 5 when it is 6 and 37
     * otherwise.
     */
    protected static KeyImportResult importEncryptedKey(byte[] encryptedKey, String password, String kid) {
        Logger.info(TAG, "Importing encrypted KInit");

        KeyImportResult importResult = new KeyImportResult(kid);
        // Single-element arrays act as out-parameters that the native call fills.
        long[] handle = new long[1];
        byte[] flags = new byte[4];
        byte[] kidBytes = kid.getBytes(StandardCharsets.UTF_8);
        byte[] pwd = password.getBytes(StandardCharsets.UTF_8);

        int result = DSSNativeLibraryWrapper.importEncryptedKey(kidBytes, kidBytes.length, encryptedKey, pwd, pwd.length, handle, flags);
        if (result != 0) {
            Logger.error(TAG, "Error in importEncryptedKey, result is " + result);
            importResult.errorCode = result == 6 ? 5 : 37;
        }

        importResult.handle = handle[0];
        importResult.flags = Base64Decoder.bytesToInt(flags);
        Logger.debug(TAG, "Imported flags: " + importResult.flags);
        return importResult;
    }

    /**
     * uid and kid are required: getString throws and imported becomes false. All other fields are
     * optional.
     */
    @NonNull
    @Override
    protected DSSUser importFromAPI(String json) {
        // uuid is regenerated on every call, so importing server JSON into an existing object
        // changes the seed of calculateHandle for handles that are still zero.
        try {
            uuid = UUID.randomUUID().toString();

            JSONObject obj = new JSONObject(json);

            // getString throws when uid or kid is missing; the catch below then leaves fields set
            // up to that point and returns this with imported false.
            dssUserId = obj.getString("uid");
            myDssKeyId = obj.getString("kid");
            seed = JsonUtils.getStringParam(obj, "seed");
            alias = JsonUtils.getStringParam(obj, "alias");
            notAfter = JsonUtils.getLongParam(obj, "notAfter");
            notBefore = JsonUtils.getLongParam(obj, "notBefore");
            publicKey = JsonUtils.getStringParam(obj, "publicKey");
            userName = JsonUtils.getStringParam(obj, "userName");
            serviceUrl = JsonUtils.getStringParam(obj, "serviceUrl");

            boolean activationRequired = JsonUtils.getBooleanParam(obj, "activationRequired");
            // activationRequired false maps to INIT, not ACTIVATED; only activate() sets
            // ACTIVATED.
            activationState = activationRequired ? ActivationState.NOT_ACTIVATED : ActivationState.INIT;

            // QR-код для активации устройства
            qrCode = JsonUtils.getStringParam(obj, "qrCode");

            // An unknown state name is logged and status keeps its previous value, which is null
            // on a fresh object.
            String state = JsonUtils.getStringParam(obj, "state");
            if (state != null) {
                try {
                    status = DSSDevice.DSSDeviceStatus.valueOf(state);
                } catch (Exception e) {
                    Logger.info(TAG, "Failed to parse device status", e);
                }
            }

            String keyBlob = JsonUtils.getStringParam(obj, "authKeyBlob");
            if (keyBlob != null) {
                keyAuth = Base64Decoder.decode(keyBlob);
            }

            keyBlob = JsonUtils.getStringParam(obj, "confirmKeyBlob");
            if (keyBlob != null) {
                keyConf = Base64Decoder.decode(keyBlob);
            }

            // encryptedBlobs, seed and publicKey are read here for decryptEncryptedKey, and
            // exportToJSON does not write them, so a user loaded from storage has them null.
            encryptedBlobs = JsonUtils.getStringParam(obj, "encryptedBlobs");

            imported = true;
        } catch (Exception e) {
            Logger.error(TAG, "Failed to import user from API", e);
            imported = false;
        }
        return this;
    }

    @Nullable
    protected static DSSUser importFromStorage(JSONObject obj) {
        try {
            DSSUser u = new DSSUser();

            Logger.debug(TAG, "Importing " + TAG + " from " + obj.toString());

            u.keyAuth = Base64Decoder.hexToBytes(obj.getString(StorageManager.Fields.KEY_AUTH.key));
            u.keyConf = Base64Decoder.hexToBytes(obj.getString(StorageManager.Fields.KEY_CONF.key));

            u.checksumKeyAuth = obj.getString(StorageManager.Fields.CHECKSUM_KEY_AUTH.key);
            u.checksumKeyConf = obj.getString(StorageManager.Fields.CHECKSUM_KEY_CONF.key);

            u.authKeyFlags = obj.getInt(StorageManager.Fields.AUTH_KEY_FLAGS.key);
            u.confirmKeyFlags = obj.getInt(StorageManager.Fields.CONFIRM_KEY_FLAGS.key);

            u.keyName = obj.getString(StorageManager.Fields.KEY_NAME.key);
            u.id = obj.getString(StorageManager.Fields.ID.key);
            u.uuid = obj.getString(StorageManager.Fields.UUID.key);
            u.notAfter = obj.getLong(StorageManager.Fields.NOT_AFTER.key);
            u.notBefore = obj.getLong(StorageManager.Fields.NOT_BEFORE.key);
            u.myDssKeyId = obj.getString(StorageManager.Fields.KID.key);
            u.dssUserId = obj.getString(StorageManager.Fields.USER_ID.key);
            u.serviceUrl = obj.getString(StorageManager.Fields.SERVICE_URL.key);
            // Maps the stored ordinal back to the enum, e.g. 2 → ACTIVATED with the current
            // declaration order.
            u.activationState = ActivationState.values()[obj.getInt(StorageManager.Fields.ACTIVATION_STATE_ORDINAL.key)];

            // A missing or unknown status is not fatal; the user loads with status null.
            try {
                String st = obj.getString(StorageManager.Fields.STATUS.key);
                u.status = DSSDevice.DSSDeviceStatus.valueOf(st);
            } catch (Exception e) {
                Logger.info(TAG, "Failed to parse status, it must be acquired via updateStatus()", e);
            }

            u.codeExpirationInterval = JsonUtils.getIntParam(obj, StorageManager.Fields.CODE_EXPIRATION_INTERVAL.key);
            // Stored as 1/0 by exportToJSON, so any other stored number reads as false.
            u.fingerprintSet = JsonUtils.getIntParam(obj, StorageManager.Fields.IS_FINGERPRINT_SET.key) == 1;
            u.alias = JsonUtils.getStringParam(obj, StorageManager.Fields.KEY_ALIAS.key);
            u.deviceToken = JsonUtils.getStringParam(obj, StorageManager.Fields.DEVICE_TOKEN.key);
            u.mfmSecurityToken = JsonUtils.getStringParam(obj, StorageManager.Fields.MFM_SECURITY_TOKEN.key);
            u.profile = JsonUtils.getStringParam(obj, StorageManager.Fields.PROFILE.key);
            u.nonceRequired = JsonUtils.getBooleanParam(obj, StorageManager.Fields.IS_NONCE_REQUIRED.key);
            u.externalId = JsonUtils.getStringParam(obj, StorageManager.Fields.EXTERNAL_ID.key);
            u.qrCode = JsonUtils.getStringParam(obj, StorageManager.Fields.QR_CODE.key);
            u.userName = JsonUtils.getStringParam(obj, StorageManager.Fields.USER_NAME.key);
            u.encryptedFingerprint = Base64Decoder.hexToBytes(JsonUtils.getStringParam(obj, StorageManager.Fields.ENCRYPTED_FINGERPRINT.key));
            u.rawFingerprintLength = JsonUtils.getIntParam(obj, StorageManager.Fields.RAW_FINGERPRINT_LENGTH.key);
            u.wasRestored = JsonUtils.getBooleanParam(obj, StorageManager.Fields.WAS_RESTORED.key);
            u.passwordPolicy = Base64Decoder.hexToBytes(JsonUtils.getStringParam(obj, StorageManager.Fields.PASSWORD_POLICY.key));
            u.wrongAttemptsCount = Base64Decoder.hexToBytes(JsonUtils.getStringParam(obj, StorageManager.Fields.WRONG_ATTEMPTS_COUNT.key));
            u.lastWrongAttemptTime = Base64Decoder.hexToBytes(JsonUtils.getStringParam(obj, StorageManager.Fields.LAST_WRONG_ATTEMPT_TIME.key));
            u.lastPasswordChange = Base64Decoder.hexToBytes(JsonUtils.getStringParam(obj, StorageManager.Fields.LAST_PASSWORD_CHANGE.key));

            return u;
        } catch (Exception e) {
            Logger.error(TAG, "Failed to import user from storage", e);
            return null;
        }
    }

    /**
     * Builds the storage form that importFromStorage reads back, with byte arrays passed through
     * Base64Decoder.toHex and the enum stored by ordinal. authHandle, confHandle, seed, publicKey
     * and encryptedBlobs are not written. Returns null if any put throws.
     */
    protected JSONObject exportToJSON() {
        try {
            JSONObject obj = new JSONObject();

            obj.put(StorageManager.Fields.KEY_AUTH.key, Base64Decoder.toHex(keyAuth));
            obj.put(StorageManager.Fields.KEY_CONF.key, Base64Decoder.toHex(keyConf));

            obj.put(StorageManager.Fields.CHECKSUM_KEY_AUTH.key, checksumKeyAuth);
            obj.put(StorageManager.Fields.CHECKSUM_KEY_CONF.key, checksumKeyConf);

            obj.put(StorageManager.Fields.AUTH_KEY_FLAGS.key, authKeyFlags);
            obj.put(StorageManager.Fields.CONFIRM_KEY_FLAGS.key, confirmKeyFlags);

            // org.json's put with a null value removes the key, so any field importFromStorage
            // reads with getString, getInt or getLong must be non-null here, or the reload fails.
            obj.put(StorageManager.Fields.ID.key, id);
            obj.put(StorageManager.Fields.KEY_NAME.key, keyName);
            obj.put(StorageManager.Fields.UUID.key, uuid);
            obj.put(StorageManager.Fields.NOT_AFTER.key, notAfter);
            obj.put(StorageManager.Fields.NOT_BEFORE.key, notBefore);
            obj.put(StorageManager.Fields.KID.key, myDssKeyId);
            obj.put(StorageManager.Fields.USER_ID.key, dssUserId);
            obj.put(StorageManager.Fields.SERVICE_URL.key, serviceUrl);

            obj.put(StorageManager.Fields.ACTIVATION_STATE_ORDINAL.key, activationState.ordinal());
            // A null status removes the key; importFromStorage then catches the getString failure
            // and keeps status null.
            obj.put(StorageManager.Fields.STATUS.key, status == null ? null : status.name());

            obj.put(StorageManager.Fields.CODE_EXPIRATION_INTERVAL.key, codeExpirationInterval);
            obj.put(StorageManager.Fields.IS_FINGERPRINT_SET.key, fingerprintSet ? 1 : 0);
            obj.put(StorageManager.Fields.KEY_ALIAS.key, alias);
            obj.put(StorageManager.Fields.DEVICE_TOKEN.key, deviceToken);
            obj.put(StorageManager.Fields.MFM_SECURITY_TOKEN.key, mfmSecurityToken);
            obj.put(StorageManager.Fields.PROFILE.key, profile);
            obj.put(StorageManager.Fields.IS_NONCE_REQUIRED.key, nonceRequired);
            obj.put(StorageManager.Fields.EXTERNAL_ID.key, externalId);
            obj.put(StorageManager.Fields.QR_CODE.key, qrCode);

            obj.put(StorageManager.Fields.USER_NAME.key, userName);

            // Fingerprint data and its length are written together only when the blob exists;
            // otherwise both keys are absent and the reader gets whatever JsonUtils returns for
            // missing keys.
            if (encryptedFingerprint != null) {
                obj.put(StorageManager.Fields.ENCRYPTED_FINGERPRINT.key, Base64Decoder.toHex(encryptedFingerprint));
                obj.put(StorageManager.Fields.RAW_FINGERPRINT_LENGTH.key, rawFingerprintLength);
            }

            obj.put(StorageManager.Fields.WAS_RESTORED.key, wasRestored);

            obj.put(StorageManager.Fields.PASSWORD_POLICY.key, Base64Decoder.toHex(passwordPolicy));
            obj.put(StorageManager.Fields.WRONG_ATTEMPTS_COUNT.key, Base64Decoder.toHex(wrongAttemptsCount));
            obj.put(StorageManager.Fields.LAST_WRONG_ATTEMPT_TIME.key, Base64Decoder.toHex(lastWrongAttemptTime));
            obj.put(StorageManager.Fields.LAST_PASSWORD_CHANGE.key, Base64Decoder.toHex(lastPasswordChange));

            Logger.debug(TAG, TAG + " has been exported to " + obj.toString());
            return obj;
        } catch (Exception e) {
            Logger.error(TAG, "Cannot export user", e);
            return null;
        }
    }

    /**
     * Copies fields by assignment, so byte arrays are shared with the source rather than
     * duplicated. id, qrCode, encryptedFingerprint, rawFingerprintLength and wasRestored keep this
     * object's values.
     */
    protected void update(@NonNull DSSUser user) {
        keyAuth = user.keyAuth;
        keyConf = user.keyConf;
        checksumKeyAuth = user.checksumKeyAuth;
        checksumKeyConf = user.checksumKeyConf;
        authKeyFlags = user.authKeyFlags;
        confirmKeyFlags = user.confirmKeyFlags;
        authHandle = user.authHandle;
        confHandle = user.confHandle;
        keyName = user.keyName;
        uuid = user.uuid;
        notAfter = user.notAfter;
        notBefore = user.notBefore;
        myDssKeyId = user.myDssKeyId;
        dssUserId = user.dssUserId;
        serviceUrl = user.serviceUrl;
        activationState = user.activationState;
        fingerprintSet = user.fingerprintSet;
        externalId = user.externalId;
        userName = user.userName;
        codeExpirationInterval = user.codeExpirationInterval;
        encryptedBlobs = user.encryptedBlobs;
        alias = user.alias;
        seed = user.seed;
        publicKey = user.publicKey;
        profile = user.profile;
        nonceRequired = user.nonceRequired;
        status = user.status;
        deviceToken = user.deviceToken;
        mfmSecurityToken = user.mfmSecurityToken;
        passwordPolicy = user.passwordPolicy;
        wrongAttemptsCount = user.wrongAttemptsCount;
        lastWrongAttemptTime = user.lastWrongAttemptTime;
        lastPasswordChange = user.lastPasswordChange;
    }

    @NonNull
    protected DSSError activate(String pin) {
        Logger.info(TAG, "Activating " + TAG + ". Default activation code is used: " + "11111111".equals(pin));
        if (pin == null || pin.isEmpty()) {
            return new DSSError(2);
        }

        if (activationState == ActivationState.ACTIVATED) {
            Logger.warn(TAG, "No need for activation");
            return new DSSError(0);
        }

        // checksumKeyAuth is tested first, so isReadyToSign, which can import keys with the
        // default password, only runs once a checksum has been saved.
        if (checksumKeyAuth != null && isReadyToSign()) {
            return new DSSError(15);
        }

        DSSError result;
        // kConf goes first; if it fails, kAuth is not attempted and nothing else changes.
        result = importEncryptedKey(keyConf, pin, 1, true);

        Logger.info(TAG, "Imported encrypted kConf with result " + result.getType());

        if (result.getType() == 5) {
            return new DSSError(10);
        }

        if (result.getType() != 0) {
            return result;
        }

        result = importEncryptedKey(keyAuth, pin, 2, true);

        Logger.info(TAG, "Imported encrypted kAuth with result " + result.getType());

        if (result.getType() == 5) {
            return new DSSError(10);
        }

        if (result.getType() != 0) {
            return result;
        }

        Logger.debug(TAG, "Checking key flags");
        // флаги 0x80, 0x200 и 1 у обоих ключей должны совпадать, флаги 0x60 у ключа аутентификации недопустимы
        if ((authKeyFlags & 0x80) == (confirmKeyFlags & 0x80)
                && (authKeyFlags & 0x200) == (confirmKeyFlags & 0x200)
                && (authKeyFlags & 1) == (confirmKeyFlags & 1)
                && (authKeyFlags & 0x60) == 0) {

            this.activationState = ActivationState.ACTIVATED;

            return new DSSError(0);
        } else {
            return new DSSError(14);
        }
    }

    /**
     * Returns 0 or 37. On success the native pointer is stored under calculateTransportHandle(),
     * where getPublicKeyInfo and decryptEncryptedKey look it up, so this must run first.
     */
    protected static int getTransportKey() {
        long[] handle = new long[1];
        int result = DSSNativeLibraryWrapper.getTransportKey(handle);
        if (result != 0) {
            return 37;
        }
        HandleHelper.putHandle(calculateTransportHandle(), handle[0]);
        return 0;
    }

    @NonNull
    protected static PublicKeyInfo getPublicKeyInfo() {
        Logger.debug(TAG, " --- getPublicKeyInfo");

        PublicKeyInfo info = new PublicKeyInfo();
        int[] error = new int[1];
        // If getTransportKey has not succeeded, this passes whatever HandleHelper.getPointer
        // yields for the transport key.
        info.key = DSSNativeLibraryWrapper.getPublicKeyInfo(HandleHelper.getPointer(calculateTransportHandle()), error);
        if (info.key == null) {
            Logger.error(TAG, "Error in getPublicKeyInfo, result is " + error[0]);
        }

        info.keyLength = error[0];

        return info;
    }

    /**
     * Derived from a fixed input, so every call returns the same long. The String hashCode is an
     * int widened to long.
     */
    protected static long calculateTransportHandle() {
        return Base64Decoder.toHex(CryptoHelper.sha256OfPassword("4")).hashCode();
    }

    @NonNull
    protected DSSError decryptEncryptedKey() {
        Logger.debug(TAG, " --- decryptEncryptedKey");

        int res;
        // The optional server seed is fed to the native entropy pool before decryption; a failure
        // there aborts before any key is touched.
        if (seed != null && !seed.isEmpty()) {
            res = DSSNativeLibraryWrapper.addEntropy(Base64Decoder.decode(seed));
            Logger.debug(TAG, "Added entropy with result: " + res);
            if (res != 0) {
                Logger.error(TAG, "Failed to add entropy");
                return new DSSError(37, res);
            }
        }

        long handle = HandleHelper.getPointer(calculateTransportHandle());
        final byte[] pub = Base64Decoder.decode(publicKey);
        byte[] blobs = Base64Decoder.decode(encryptedBlobs);
        int[] error = new int[1];

        byte[] decryptedBlob = DSSNativeLibraryWrapper.decryptEncryptedKey(handle, pub, pub.length, blobs, blobs.length, error);

        if (decryptedBlob == null) {
            Logger.error(TAG, "Error in decryptEncryptedKey, result is " + error[0]);
            return new DSSError(37, error[0]);
        }

        Logger.debug(TAG, "Got blobs with length of " + decryptedBlob.length + " bytes");
        // The split point uses integer division, e.g. a 96-byte result splits at 48, and a 97-byte
        // result also splits at 48, which leaves the odd byte in the second part.
        keyAuth = HandleHelper.copyRange(decryptedBlob, 0, decryptedBlob.length / 2);
        keyConf = HandleHelper.copyRange(decryptedBlob, decryptedBlob.length / 2, decryptedBlob.length);

        Logger.verbose(TAG, "Blobs decrypted");

        return new DSSError(0);
    }

    @NonNull
    protected DSSError importEncryptedKey(byte[] encKey, String password, int keyType, boolean isActivating) {
        Logger.info(TAG, "Importing encrypted " + (keyType == 1 ? "KConf" : "KAuth"));

        long[] handle = new long[1];
        byte[] flags = new byte[4];
        // getBytes() without a charset uses the platform default, while exportKey and the static
        // import encode with UTF-8.
        byte[] pwd = password.getBytes();
        byte[] kid = myDssKeyId.getBytes();

        int result = DSSNativeLibraryWrapper.importEncryptedKey(kid, kid.length, encKey, pwd, pwd.length, handle, flags);

        if (result != 0) {
            if (result == 6) {
                if (isActivating && "11111111".equals(password)) {
                    Logger.info(TAG, (keyType == 1 ? "KConf" : "KAuth") + " was not decrypted with default activation code");
                } else if (keyType == 1 && StorageManager.DEFAULT_PASSWORD.equals(password)) {
                    Logger.info(TAG, "KConf was not decrypted with default password");
                } else {
                    final String kType = keyType == 1 ? "KConf" : "KAuth";
                    final String pref = isActivating ? "Activation code" : "Password";
                    Logger.warn(TAG, pref + " is wrong for " + kType);
                }
                return new DSSError(5);
            } else {
                Logger.error(TAG, "Error in importEncryptedKey, result is " + result);
                return new DSSError(37, result);
            }
        } else {
            int importedFlags = Base64Decoder.bytesToInt(flags);
            Logger.debug(TAG, "Imported flags: " + importedFlags);

            // A keyType other than 1 or 2 still returns success here, but nothing is stored and
            // the pointer is not registered.
            switch (keyType) {
                case 2:
                    authKeyFlags = importedFlags;
                    authHandle = calculateHandle((byte) 2);
                    HandleHelper.putHandle(authHandle, handle[0]);
                    break;
                case 1:
                    confirmKeyFlags = importedFlags;
                    confHandle = calculateHandle((byte) 1);
                    HandleHelper.putHandle(confHandle, handle[0]);
                    break;
            }

            Logger.verbose(TAG, "Handle for key type " + keyType + " = " + handle[0]);

            return new DSSError(0);
        }
    }

    @NonNull
    protected DSSError exportKey(String password, int keyType) {
        Logger.info(TAG, "Exporting " + (keyType == 1 ? "KConf" : "KAuth"));

        long keyHandle = 0;
        int flags = 0;

        // For a keyType other than 1 or 2, keyHandle and flags stay 0 and the native call still
        // runs.
        switch (keyType) {
            case 2:
                if (authHandle != 0) {
                    keyHandle = HandleHelper.getPointer(authHandle);
                    flags = authKeyFlags;
                } else {
                    return new DSSError(13);
                }
                break;
            case 1:
                if (confHandle != 0) {
                    keyHandle = HandleHelper.getPointer(confHandle);
                    flags = confirmKeyFlags;
                } else {
                    return new DSSError(13);
                }
                break;
        }

        int[] error = new int[1];

        byte[] flagBytes = Base64Decoder.intToBytes(flags);
        Logger.debug(TAG, "Exporting flags: " + Base64Decoder.toHex(flagBytes));

        byte[] kid = myDssKeyId.getBytes(StandardCharsets.UTF_8);
        byte[] pwd = password.getBytes(StandardCharsets.UTF_8);

        byte[] keyBlob = DSSNativeLibraryWrapper.exportKey(keyHandle, kid, kid.length, pwd, pwd.length, 0x8034, flagBytes, error);

        if (keyBlob == null) {
            Logger.error(TAG, "Error in exportKey, result is " + error[0]);
            return new DSSError(37, error[0]);
        } else {
            Logger.info(TAG, "Key exported, length = " + keyBlob.length);
            if (keyType == 1) {
                keyConf = keyBlob;
            } else if (keyType == 2){
                keyAuth = keyBlob;
            }

            return new DSSError(0);
        }
    }

    /**
     * Returns the HandleHelper key for kAuth, not the native pointer, and 0 on any failure. When
     * no live pointer exists, it decrypts keyAuth via CryptoStoreManager, checks it against
     * checksumKeyAuth and imports it with the default password. That import sets authHandle,
     * keeping a non-zero one because calculateHandle returns it as is.
     */
    protected long getHandleAuth() {
        long handle = 0;
        Logger.debug(TAG, "Current handle for kAuth: " + authHandle);
        if (authHandle != 0) {
            handle = HandleHelper.getPointer(authHandle);
            Logger.debug(TAG, "Got dss handle for kAuth: " + handle);
        }

        if (authHandle == 0 || handle == 0) {
            if (keyAuth == null) {
                Logger.warn(TAG, "kAuth is null, handle won't be calculated");
                return 0;
            }

            if (checksumKeyAuth == null) {
                Logger.warn(TAG, "Checksum for kAuth is null, probably it has not been exported yet");
            }

            byte[] kAuth = CryptoStoreManager.decrypt(keyAuth, 81);
            // With checksumKeyAuth null, validateCheckSum returns true, so the import is attempted
            // without a comparison.
            if (!validateCheckSum(checksumKeyAuth, kAuth)) {
                Logger.error(TAG, "Checksums don't match for KAuth after hardware decryption");
                return 0;
            }

            DSSError kAuthImportResult = importEncryptedKey(kAuth, StorageManager.DEFAULT_PASSWORD, 2, false);
            if (kAuthImportResult.getType() != 0) {
                Logger.error(TAG, "Decoding KAuth with default password failed with result: " + kAuthImportResult.getMessage());
                return 0;
            }
        }

        return authHandle;
    }

    /**
     * Returns the stored handle key if non-zero; otherwise it hashes uuid concatenated with the
     * numeric type, e.g. uuid "u" and type 2 hash "u2". Because it depends only on uuid, a user
     * restored from storage with the same uuid gets the same key.
     */
    protected long calculateHandle(byte keyType) {
        long handle = 0;
        switch (keyType) {
            case 2:
                handle = authHandle;
                break;
            case 1:
                handle = confHandle;
                break;
        }

        if (handle == 0) {
            handle = Base64Decoder.toHex(CryptoHelper.sha256OfPassword(uuid + keyType)).hashCode();
        }

        Logger.verbose(TAG, "Handle of type " + keyType + ": " + handle);
        return handle;
    }

    /**
     * A null or empty expected checksum counts as a match. Otherwise the SHA-256 of key via
     * CryptoHelper.sha256Base64 is compared ignoring case.
     */
    protected boolean validateCheckSum(String checksum, byte[] key) {
        if (checksum == null || checksum.isEmpty()) {
            return true;
        }
        final String computed = CryptoHelper.sha256Base64(key);
        Logger.debug(TAG, "Checksums: " + checksum + "/" + computed);
        return checksum.equalsIgnoreCase(computed);
    }

    /**
     * Hashes the current field contents. The checks in getHandleAuth and hasValidHmacHandle hash
     * CryptoStoreManager.decrypt(field, 81), so this must run while the fields still hold that
     * decrypted form.
     */
    protected void saveChecksum() {
        checksumKeyConf = CryptoHelper.sha256Base64(keyConf);
        checksumKeyAuth = CryptoHelper.sha256Base64(keyAuth);
    }

    /**
     * When confHandle is 0, it first tries the key calculateHandle derives and adopts it if valid.
     * Without a valid one, it decrypts keyConf and imports it with the default password, so a
     * kConf protected by a user password yields false. Returns true on a valid or re-imported
     * handle.
     */
    protected boolean hasValidHmacHandle() {
        boolean valid = false;

        if (confHandle == 0) {
            long handle = calculateHandle((byte) 1);
            valid = HandleHelper.isValidHandle(handle);
            if (valid) {
                confHandle = handle;
            }
        } else {
            valid = HandleHelper.isValidHandle(confHandle);
        }

        if (!valid) {
            if (keyConf == null) {
                Logger.warn(TAG, "kConf is null, handle won't be calculated");
                return false;
            }

            byte[] kConf = CryptoStoreManager.decrypt(keyConf, 81);
            if (!validateCheckSum(checksumKeyConf, kConf)) {
                Logger.error(TAG, "Checksums don't match for kConf after hardware decryption");
                return false;
            }

            DSSError kConfImportResult = importEncryptedKey(kConf, StorageManager.DEFAULT_PASSWORD, 1, false);
            if (kConfImportResult.getType() != 0) {
                Logger.debug(TAG, "Decoding kHMAC with default password failed (result " + kConfImportResult.getMessage() + "), probably it was encoded with user-defined password");
                return false;
            } else {
                Logger.debug(TAG, "kHMAC was decoded with default password");
            }
        } else {
            Logger.debug(TAG,"handleHMac is correct");
            return true;
        }

        return true;
    }

    /**
     * hmac is the caller's output buffer, filled by the native call; the native status code is
     * returned unchanged on failure.
     */
    protected static int generateHMAC(long handleHMAC, byte[] data, byte[] hmac) {
        Logger.debug(TAG, "   --- generateHMAC");

        int res = DSSNativeLibraryWrapper.generateHMAC(handleHMAC, data, data.length, 0, hmac);
        if (res != 0) {
            Logger.error(TAG, "Failed go generate HMAC with result " + res);
            return res;
        }
        Logger.debug(TAG, "Generated HMAC: " + Base64Decoder.toHex(hmac));

        return 0;
    }

    protected int getPasswordPolicy() {
        // Decrypts the stored bytes through CryptoStoreManager with argument 4 and reads them as
        // an int; it needs passwordPolicy to be set.
        return Base64Decoder.bytesToInt(CryptoStoreManager.decrypt(passwordPolicy, 4));
    }

    /**
     * Проверка на готовность к подписанию транзакций
     * @return true, если можно осуществлять подписание транзакций с помощью этого ключа
     */
    public boolean isReadyToSign() {
        Logger.verbose(TAG, "isReadyToSign()");
        // && short-circuits, so kConf is only checked once kAuth has a valid handle; both checks
        // may import keys with the default password as a side effect.
        return HandleHelper.isValidHandle(getHandleAuth()) && hasValidHmacHandle();
    }

    /**
     * alias is only replaced by a non-null value. Without id, nothing is written and true is
     * returned; otherwise the result of updateRecord is returned.
     */
    protected boolean updateFromDeviceInfo(@NonNull DSSDevice d) {
        profile = d.profile;
        nonceRequired = d.nonceRequired;
        dssUserId = d.dssUserId;
        userName = d.userName;
        status = d.status;
        qrCode = d.qrCode;

        if (d.alias != null) {
            alias = d.alias;
        }

        // Without id the fields above are still changed in memory; only the call to StorageManager
        // is skipped.
        if (id == null) {
            return true;
        }

        return StorageManager.getInstance().updateRecord(this);
    }

    /**
     * Сброс пользователя с освобождением хендлов ключей
     * @return всегда 0
     */
    public int reset() {
        // освобождение хендла ключа аутентификации в нативной библиотеке
        if (authHandle != 0 && HandleHelper.getPointer(authHandle) != 0) {
            DSSNativeLibraryWrapper.freeHandle(HandleHelper.getPointer(authHandle));
            HandleHelper.removeHandle(authHandle);
            authHandle = 0;
        }

        // освобождение hmac-ключа в нативной библиотеке
        if (hasValidHmacHandle()) {
            DSSNativeLibraryWrapper.freeHandle(HandleHelper.getPointer(confHandle));
            HandleHelper.removeUserHandle(this);
            confHandle = 0;
        }

        // qrCode stays only while the status is ApproveRequired; any other status, including null,
        // clears it.
        if (status != DSSDevice.DSSDeviceStatus.ApproveRequired) {
            qrCode = null;
        }

        return 0;
    }

    /**
     * @return true, если ключ импортирован, но ещё не готов к использованию, т.к. требуется проверка nonce
     */
    public boolean qRVerificationRequired() {
        // Together with verificationRequired this splits NotVerified by nonceRequired, so at most
        // one of them is true.
        return status == DSSDevice.DSSDeviceStatus.NotVerified && nonceRequired;
    }

    /**
     * @return true, если ключ импортирован, но ещё не готов к использованию, т.к. требуется подписание nonce
     */
    public boolean verificationRequired() {
        return status == DSSDevice.DSSDeviceStatus.NotVerified && !nonceRequired;
    }

    /**
     * Возвращает информацию о том, привязана ли учётная запись устройства к отпечатку пальца
     * @return true, если учётная запись привязана к отпечатку пальца
     */
    public boolean isWithFingerPrint() {
        // Bit 1 of the confirmation flags; activate only succeeds when kAuth has the same bit, so
        // both flag sets agree after activation.
        return (confirmKeyFlags & 1) != 0;
    }

    /**
     * Возвращает информацию о том, что к учётной записи можно получить доступ, используя PIN-код устройства
     * @return true, если к данной учётной записи возможно получить доступ, используя PIN-код устройства
     */
    public boolean isWeakness() {
        // Reads bit 0x200 of the confirmation flags, which activate also requires to match in
        // kAuth.
        return (confirmKeyFlags & 0x200) != 0;
    }

    /**
     * Возвращает информацию о том, запрещено ли хранение учётной записи с использованием защищённого хранилища ОС
     * @return true, если хранение с использованием элементов защищённого хранения данных ОС запрещено
     */
    public boolean isDenyStoreWithOSProtection() {
        // Reads bit 0x80 of the confirmation flags, another bit activate requires to match in
        // kAuth.
        return (confirmKeyFlags & 0x80) != 0;
    }

    /**
     * @return alias of the key
     */
    @Nullable
    public String getAlias() {
        return alias;
    }

    /**
     * @return value that identifies user within client organisation
     */
    @Nullable
    public String getExternalId() {
        return externalId;
    }

    /**
     * @return value identifying keys
     */
    @NonNull
    public String getMyDSSKeyID() {
        return myDssKeyId;
    }

    /**
     * @return value identifying user
     */
    @NonNull
    public String getDSSUserId() {
        return dssUserId;
    }

    /**
     * @return KeyName value from server
     */
    @NonNull
    public String getName() {
        return keyName;
    }

    /**
     * @return user facing name
     */
    @Nullable
    public String getUserName() {
        return userName;
    }

    /**
     * @return end of validity period
     */
    public long getNotAfter() {
        return notAfter;
    }

    /**
     * @return start of validity period
     */
    public long getNotBefore() {
        return notBefore;
    }

    /**
     * @return device status
     */
    @NonNull
    public DSSDevice.DSSDeviceStatus getStatus() {
        // status is null when no state was parsed by importFromAPI, importFromStorage or
        // updateFromDeviceInfo.
        return status;
    }

    /**
     * @return push token for received push transaction notifications
     */
    @Nullable
    public String getRegisteredPushToken() {
        return deviceToken;
    }

    /**
     * @return URL of DSS server
     */
    @NonNull
    public String getServiceUrl() {
        return serviceUrl;
    }

    /**
     * @return type of activation process
     */
    @Nullable
    public String getProfile() {
        return profile;
    }

    /**
     * @return code expiration interval
     */
    public int getCodeExpirationInterval() {
        return codeExpirationInterval;
    }

    /**
     * @return bit mask of confirmation key flags
     */
    public int getConfirmKeyFlags() {
        return confirmKeyFlags;
    }

    /**
     * @return bit mask of authentication key flags
     */
    public int getAuthKeyFlags() {
        return authKeyFlags;
    }

    /**
     * @return true, если пользователь активирован
     */
    public boolean isActivated() {
        return activationState == ActivationState.ACTIVATED;
    }

    @NonNull
    @Override
    public String toString() {
        // Only the user id, key id and key name appear; key blobs, checksums and tokens are not
        // part of the string.
        return "DSSUser" +
                "{dssUserId='" + dssUserId + '\'' +
                ", myDssKeyID='" + myDssKeyId + '\'' +
                ", name='" + keyName + '\'' +
                '}';
    }
}
