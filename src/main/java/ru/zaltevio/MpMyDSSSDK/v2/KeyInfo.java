package ru.zaltevio.MpMyDSSSDK.v2;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.Objects;
import java.util.UUID;

import org.json.JSONObject;

/**
 * Ключевая пара пользователя в контейнере: сохраняется {@link StorageManager} и копируется в
 * резервные копии
 */
public final class KeyInfo {

    private static final String TAG = "KeyInfo";

    /** Идентификатор пользователя DSS, которому принадлежит ключ */
    String userId;

    /** Имя криптопровайдера, null для провайдера типа по умолчанию */
    String providerName;

    /** Тип криптопровайдера (80: ГОСТ Р 34.10-2012, 256 бит) */
    int providerType = 80;

    /** OID набора параметров кривой ГОСТ Р 34.10-2012 (tc26 256 A), на которой создаётся ключ */
    String keyParameters = "1.2.643.7.1.2.1.1.1";

    /** Запрошенное имя контейнера до его создания, полное имя после */
    String containerName;

    /** Номер контейнера, полученный при импорте PFX */
    int containerNumber;

    /** Можно ли экспортировать ключ в PFX */
    boolean exportable = true;

    /** Идентификатор запроса на сертификат, подписанного этим ключом */
    String requestId;

    /** Идентификатор сертификата, установленного в контейнер */
    String certificateId;

    /** Источник ключей, в котором создан контейнер */
    KeysSourceIdentifier keysSourceIdentifier = KeysSourceIdentifier.localGeneric;

    /** Хендл открытого ключа; не сохраняется */
    Long keyHandle;

    /** Запрашивается ли PIN-код у пользователя */
    boolean pinRequired;

    /**
     * A key pair for the user, in a container with a fresh name in the default source.
     */
    public KeyInfo(@NonNull String userId) {
        this.userId = userId;
        this.containerName = UUID.randomUUID().toString();
    }

    /**
     * PIN the SDK keeps for the user's local containers. It is made once per user and the same
     * PIN is returned until the storage is cleared, or null when it cannot be kept.
     */
    @Nullable
    static String getDefaultPin(String userId) {
        return StorageManager.getInstance().getKeysPin(userId);
    }

    @NonNull
    public KeysSourceIdentifier getKeysSourceIdentifier() {
        return keysSourceIdentifier;
    }

    /**
     * @return identifier of the certificate installed in the container
     */
    @Nullable
    public String getCertificateId() {
        return certificateId;
    }

    /**
     * @return identifier of the certificate request signed with this key
     */
    @Nullable
    public String getRequestId() {
        return requestId;
    }

    /**
     * Returns null if serialization fails.
     */
    @Nullable
    JSONObject toJson() {
        try {
            JSONObject json = new JSONObject();
            json.put("userId", userId);
            json.put("providerName", providerName);
            json.put("providerType", providerType);
            json.put("keyParameters", keyParameters);
            json.put("containerName", containerName);
            json.put("containerNumber", containerNumber);
            json.put("exportable", exportable);
            json.put("requestId", requestId);
            json.put("certificateId", certificateId);
            json.put("keysSourceIdentifier", keysSourceIdentifier.name());
            json.put("pinRequired", pinRequired);
            return json;
        } catch (Exception e) {
            Logger.error(TAG, "Caught exception while getting JSON for key pair", e);
        }
        return null;
    }

    /**
     * userId, containerName and the source are required: without them the result is null.
     */
    @Nullable
    static KeyInfo fromJson(@Nullable JSONObject json) {
        if (json == null) {
            Logger.error(TAG, "Failed to import key pair from null");
            return null;
        }
        try {
            KeyInfo keyInfo = new KeyInfo(json.getString("userId"));
            keyInfo.containerName = json.getString("containerName");
            keyInfo.keysSourceIdentifier = KeysSourceIdentifier.valueOf(json.getString("keysSourceIdentifier"));
            keyInfo.providerName = JsonUtils.getStringParam(json, "providerName");
            keyInfo.providerType = json.optInt("providerType", keyInfo.providerType);
            keyInfo.keyParameters = json.optString("keyParameters", keyInfo.keyParameters);
            keyInfo.containerNumber = json.optInt("containerNumber");
            keyInfo.exportable = json.optBoolean("exportable", keyInfo.exportable);
            keyInfo.requestId = JsonUtils.getStringParam(json, "requestId");
            keyInfo.certificateId = JsonUtils.getStringParam(json, "certificateId");
            keyInfo.pinRequired = json.optBoolean("pinRequired");
            return keyInfo;
        } catch (Exception e) {
            Logger.error(TAG, "Failed to import key pair from " + json, e);
        }
        return null;
    }

    /**
     * Two key pairs are the same when they belong to one user and one container.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof KeyInfo)) return false;
        KeyInfo other = (KeyInfo) o;
        return Objects.equals(userId, other.userId) && Objects.equals(containerName, other.containerName);
    }

    @Override
    public int hashCode() {
        return Objects.hash(userId, containerName);
    }

    @NonNull
    @Override
    public String toString() {
        return "KeyInfo{"
                + "userId='" + userId + '\''
                + ", containerName='" + containerName + '\''
                + ", keysSource=" + keysSourceIdentifier
                + ", requestId='" + requestId + '\''
                + ", certificateId='" + certificateId + '\''
                + '}';
    }
}
