package ru.zaltevio.MpMyDSSSDK.v2;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.zaltevio.MpMyDSSSDK.v2.utils.DSSError;

/**
 * Keeps registered users, key pairs, protection items and the users' container PINs in shared
 * preferences. Each kind is one JSON array (the PINs one JSON object), rewritten whole on every
 * change. Key secrets arrive already wrapped by CryptoStoreManager, and the PINs are wrapped here.
 */
final class StorageManager {

    private static final String TAG = "StorageManager";

    private static final String PREFERENCES_NAME = "dsssdk_storage";
    private static final String USERS = "users";
    private static final String KEY_PAIRS = "keyPairs";
    private static final String PROTECTION_ITEMS = "protectionItems";
    private static final String PINS = "keysPins";

    /** kAuth is kept under this password, so that it can be unlocked without the user */
    static final String DEFAULT_PASSWORD = "KrB+DDJh,.),7R5V";

    /** Hex digits in a container PIN made by getKeysPin */
    private static final int PIN_LENGTH = 16;

    /**
     * Keys of the stored fields of {@link DSSUser}
     */
    enum Fields {
        ACTIVATION_STATE_ORDINAL("activationState"),
        AUTH_KEY_FLAGS("authKeyFlags"),
        CHECKSUM_KEY_AUTH("checksumKeyAuth"),
        CHECKSUM_KEY_CONF("checksumKeyConf"),
        CODE_EXPIRATION_INTERVAL("codeExpirationInterval"),
        CONFIRM_KEY_FLAGS("confirmKeyFlags"),
        DEVICE_TOKEN("deviceToken"),
        ENCRYPTED_FINGERPRINT("encryptedFingerprint"),
        EXTERNAL_ID("externalId"),
        ID("id"),
        IS_FINGERPRINT_SET("isFingerprintSet"),
        IS_NONCE_REQUIRED("isNonceRequired"),
        KEY_ALIAS("alias"),
        KEY_AUTH("keyAuth"),
        KEY_CONF("keyConf"),
        KEY_NAME("keyName"),
        KID("kid"),
        LAST_PASSWORD_CHANGE("lastPasswordChange"),
        LAST_WRONG_ATTEMPT_TIME("lastWrongAttemptTime"),
        MFM_SECURITY_TOKEN("mfmSecurityToken"),
        NOT_AFTER("notAfter"),
        NOT_BEFORE("notBefore"),
        PASSWORD_POLICY("passwordPolicy"),
        PROFILE("profile"),
        QR_CODE("qrCode"),
        RAW_FINGERPRINT_LENGTH("rawFingerprintLength"),
        SERVICE_URL("serviceUrl"),
        STATUS("status"),
        USER_ID("userId"),
        USER_NAME("userName"),
        UUID("uuid"),
        WAS_RESTORED("wasRestored"),
        WRONG_ATTEMPTS_COUNT("wrongAttemptsCount");

        final String key;

        Fields(String key) {
            this.key = key;
        }
    }

    private static StorageManager instance;

    /** null while the SDK has no context */
    private final SharedPreferences preferences;

    private StorageManager(@Nullable Context context) {
        preferences = context == null ? null : context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    /**
     * An instance made before the SDK had a context is replaced once it has one.
     */
    static synchronized StorageManager getInstance() {
        if (instance == null || instance.preferences == null) {
            instance = new StorageManager(MyDssCore.getContext());
        }
        return instance;
    }

    static synchronized void resetInstance() {
        instance = null;
    }

    boolean isAvailable() {
        return preferences != null;
    }

    //region Users

    /**
     * Wraps the user's keys for storage and writes the user: kConf under password, kAuth under
     * the fixed password, checksums of both blobs, then both blobs encrypted by CryptoStoreManager.
     * A new record gets an id; with changeOnly the user's record must exist and is replaced. A
     * non-null name becomes the key name. On failure the user's key fields may already be changed.
     */
    @NonNull
    synchronized DSSError storeRecord(@NonNull DSSUser user, @Nullable String name, @NonNull String password, boolean changeOnly) {
        Logger.debug(TAG, "storeRecord() " + user + ", change only: " + changeOnly);
        if (!isAvailable() || (changeOnly && user.id == null)) {
            Logger.error(TAG, "Cannot store " + user + ": storage is not available or the user has no record");
            return new DSSError(6);
        }

        DSSError error = user.exportKey(password, 1);
        if (error.getType() != 0) {
            return error;
        }
        error = user.exportKey(DEFAULT_PASSWORD, 2);
        if (error.getType() != 0) {
            return error;
        }

        // The checksums are of the blobs that CryptoStoreManager.decrypt gives back on unlock.
        user.saveChecksum();
        byte[] keyConf = CryptoStoreManager.encrypt(user.keyConf);
        byte[] keyAuth = CryptoStoreManager.encrypt(user.keyAuth);
        if (keyConf == null || keyAuth == null) {
            Logger.error(TAG, "Hardware encryption of keys failed");
            return new DSSError(11);
        }
        user.keyConf = keyConf;
        user.keyAuth = keyAuth;

        String previousId = user.id;
        String previousName = user.keyName;
        if (!changeOnly) {
            user.id = UUID.randomUUID().toString();
        }
        if (name != null) {
            user.keyName = name;
        }

        if (!writeUser(user, !changeOnly)) {
            user.id = previousId;
            user.keyName = previousName;
            return new DSSError(6);
        }
        Logger.info(TAG, "Stored " + user + " with id " + user.id);
        return new DSSError(0);
    }

    /**
     * Rewrites the stored record of the user. false when it has none or the write fails.
     */
    synchronized boolean updateRecord(@NonNull DSSUser user) {
        return writeUser(user, false);
    }

    synchronized boolean deleteRecord(@Nullable String id) {
        JSONArray users = read(USERS);
        int index = indexOfUser(users, id);
        if (index < 0) {
            Logger.warn(TAG, "No stored user with id " + id);
            return false;
        }
        users.remove(index);
        return write(USERS, users);
    }

    /**
     * Users in the order they were stored. A record that cannot be read is skipped.
     */
    @NonNull
    synchronized List<DSSUser> listUsers() {
        JSONArray users = read(USERS);
        List<DSSUser> result = new ArrayList<>(users.length());
        for (int i = 0; i < users.length(); i++) {
            DSSUser user = DSSUser.importFromStorage(users.optJSONObject(i));
            if (user != null) {
                result.add(user);
            }
        }
        return result;
    }

    private boolean writeUser(@NonNull DSSUser user, boolean isNew) {
        if (user.id == null) {
            Logger.error(TAG, "User " + user + " has no id");
            return false;
        }
        JSONObject json = user.exportToJSON();
        if (json == null) {
            return false;
        }
        JSONArray users = read(USERS);
        int index = indexOfUser(users, user.id);
        if (isNew) {
            index = users.length();
        } else if (index < 0) {
            Logger.error(TAG, "No stored user with id " + user.id);
            return false;
        }
        return put(USERS, users, index, json);
    }

    private static int indexOfUser(@NonNull JSONArray users, @Nullable String id) {
        for (int i = 0; id != null && i < users.length(); i++) {
            JSONObject user = users.optJSONObject(i);
            if (user != null && id.equals(user.optString(Fields.ID.key))) {
                return i;
            }
        }
        return -1;
    }

    //endregion

    //region Key pairs

    @NonNull
    synchronized List<KeyInfo> getKeyPairs() {
        JSONArray keyPairs = read(KEY_PAIRS);
        List<KeyInfo> result = new ArrayList<>(keyPairs.length());
        for (int i = 0; i < keyPairs.length(); i++) {
            KeyInfo keyInfo = KeyInfo.fromJson(keyPairs.optJSONObject(i));
            if (keyInfo != null) {
                result.add(keyInfo);
            }
        }
        return result;
    }

    @NonNull
    synchronized List<KeyInfo> findKeyPairsByUser(@Nullable String userId) {
        List<KeyInfo> result = new ArrayList<>();
        for (KeyInfo keyInfo : getKeyPairs()) {
            if (Objects.equals(keyInfo.userId, userId)) {
                result.add(keyInfo);
            }
        }
        return result;
    }

    /**
     * Adds the key pair, or replaces the stored one of the same user and container.
     */
    synchronized boolean saveKeyPair(@NonNull KeyInfo keyInfo) {
        JSONArray keyPairs = read(KEY_PAIRS);
        int index = indexOfKeyPair(keyPairs, keyInfo);
        return put(KEY_PAIRS, keyPairs, index < 0 ? keyPairs.length() : index, keyInfo.toJson());
    }

    /**
     * Replaces the stored key pair of the same user and container; false if there is none.
     */
    synchronized boolean updateKeyPair(@NonNull KeyInfo keyInfo) {
        JSONArray keyPairs = read(KEY_PAIRS);
        int index = indexOfKeyPair(keyPairs, keyInfo);
        if (index < 0) {
            Logger.error(TAG, "No stored key pair " + keyInfo);
            return false;
        }
        return put(KEY_PAIRS, keyPairs, index, keyInfo.toJson());
    }

    synchronized boolean deleteKeyPair(@NonNull KeyInfo keyInfo) {
        JSONArray keyPairs = read(KEY_PAIRS);
        int index = indexOfKeyPair(keyPairs, keyInfo);
        if (index < 0) {
            Logger.warn(TAG, "No stored key pair " + keyInfo);
            return false;
        }
        keyPairs.remove(index);
        return write(KEY_PAIRS, keyPairs);
    }

    private static int indexOfKeyPair(@NonNull JSONArray keyPairs, @NonNull KeyInfo keyInfo) {
        for (int i = 0; i < keyPairs.length(); i++) {
            if (keyInfo.equals(KeyInfo.fromJson(keyPairs.optJSONObject(i)))) {
                return i;
            }
        }
        return -1;
    }

    /**
     * PIN of the user's local containers: made at random on first use, then kept encrypted by
     * CryptoStoreManager. null when it cannot be made, kept or read back.
     */
    @Nullable
    synchronized String getKeysPin(@Nullable String userId) {
        if (!isAvailable() || userId == null) {
            return null;
        }
        try {
            JSONObject pins = new JSONObject(preferences.getString(PINS, "{}"));
            String stored = pins.optString(userId, null);
            if (stored != null) {
                byte[] pin = CryptoStoreManager.decrypt(Base64Decoder.hexToBytes(stored), PIN_LENGTH);
                return pin == null ? null : new String(pin, StandardCharsets.UTF_8);
            }

            byte[] random = new byte[PIN_LENGTH / 2];
            new SecureRandom().nextBytes(random);
            String pin = Base64Decoder.toHex(random);
            byte[] encrypted = CryptoStoreManager.encrypt(pin.getBytes(StandardCharsets.UTF_8));
            if (encrypted == null) {
                return null;
            }
            pins.put(userId, Base64Decoder.toHex(encrypted));
            return preferences.edit().putString(PINS, pins.toString()).commit() ? pin : null;
        } catch (JSONException e) {
            Logger.error(TAG, "Stored PINs are corrupt", e);
            return null;
        }
    }

    //endregion

    //region Protection items

    @Nullable
    synchronized ProtectionItem findProtectionItem(@Nullable String name) {
        JSONArray items = read(PROTECTION_ITEMS);
        int index = indexOfProtectionItem(items, name);
        return index < 0 ? null : ProtectionItem.fromJson(items.optJSONObject(index));
    }

    /**
     * Adds the item, or replaces the stored one of the same name.
     */
    synchronized boolean saveProtectionItem(@Nullable ProtectionItem item) {
        if (item == null) {
            return false;
        }
        JSONArray items = read(PROTECTION_ITEMS);
        int index = indexOfProtectionItem(items, item.getName());
        return put(PROTECTION_ITEMS, items, index < 0 ? items.length() : index, item.toJson());
    }

    /**
     * @return true if an item of that name was stored and is removed
     */
    synchronized boolean removeProtectionItem(@Nullable String name) {
        JSONArray items = read(PROTECTION_ITEMS);
        int index = indexOfProtectionItem(items, name);
        if (index < 0) {
            Logger.debug(TAG, "No protection item " + name);
            return false;
        }
        items.remove(index);
        return write(PROTECTION_ITEMS, items);
    }

    /**
     * Gives the item named from the name to; an item already named to is dropped.
     * @return false if there is no item named from or the write fails
     */
    synchronized boolean renameProtectionItem(@Nullable String from, @Nullable String to) {
        JSONArray items = read(PROTECTION_ITEMS);
        int index = indexOfProtectionItem(items, from);
        if (index < 0) {
            Logger.debug(TAG, "No protection item " + from);
            return false;
        }
        ProtectionItem item = ProtectionItem.fromJson(items.optJSONObject(index));
        item.setName(to);
        JSONArray renamed = new JSONArray();
        for (int i = 0; i < items.length(); i++) {
            if (i == index) {
                renamed.put(item.toJson());
            } else if (!Objects.equals(nameOf(items.optJSONObject(i)), to)) {
                renamed.put(items.opt(i));
            }
        }
        return write(PROTECTION_ITEMS, renamed);
    }

    /**
     * Drops the saved secret of every item, keeping its name: salt null and size 0 mark an item
     * that needs a new one.
     */
    synchronized void invalidateProtectionItems() {
        JSONArray items = read(PROTECTION_ITEMS);
        JSONArray invalidated = new JSONArray();
        for (int i = 0; i < items.length(); i++) {
            ProtectionItem item = ProtectionItem.fromJson(items.optJSONObject(i));
            if (item != null) {
                item.setSalt(null);
                item.setSize(0);
                invalidated.put(item.toJson());
            }
        }
        Logger.info(TAG, "Invalidated " + invalidated.length() + " protection items: " + write(PROTECTION_ITEMS, invalidated));
    }

    private static int indexOfProtectionItem(@NonNull JSONArray items, @Nullable String name) {
        for (int i = 0; name != null && i < items.length(); i++) {
            if (name.equals(nameOf(items.optJSONObject(i)))) {
                return i;
            }
        }
        return -1;
    }

    @Nullable
    private static String nameOf(@Nullable JSONObject json) {
        ProtectionItem item = ProtectionItem.fromJson(json);
        return item == null ? null : item.getName();
    }

    //endregion

    //region Preferences

    @NonNull
    private JSONArray read(@NonNull String name) {
        if (!isAvailable()) {
            Logger.error(TAG, "Storage is not available");
            return new JSONArray();
        }
        try {
            return new JSONArray(preferences.getString(name, "[]"));
        } catch (JSONException e) {
            Logger.error(TAG, "Stored " + name + " are corrupt", e);
            return new JSONArray();
        }
    }

    private boolean put(@NonNull String name, @NonNull JSONArray array, int index, @Nullable JSONObject json) {
        if (json == null) {
            return false;
        }
        try {
            array.put(index, json);
        } catch (JSONException e) {
            Logger.error(TAG, "Cannot put into " + name, e);
            return false;
        }
        return write(name, array);
    }

    private boolean write(@NonNull String name, @NonNull JSONArray array) {
        if (!isAvailable()) {
            Logger.error(TAG, "Storage is not available");
            return false;
        }
        return preferences.edit().putString(name, array.toString()).commit();
    }

    //endregion
}
