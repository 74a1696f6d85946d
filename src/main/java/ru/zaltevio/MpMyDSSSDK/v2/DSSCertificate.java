package ru.zaltevio.MpMyDSSSDK.v2;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONObject;

/**
 * A certificate or a certificate request of a DSS user, as the service describes it, or a
 * certificate read from an external keys source.
 */
public final class DSSCertificate extends ApiModel implements Serializable {

    /** Entry kind: a certificate request or an issued certificate */
    public enum Type {
        Req,
        Crt
    }

    /**
     * Entry state. Constant names match the service's "state" strings exactly, because parsing
     * uses valueOf.
     */
    public enum State {
        /** Request awaits the signature made with a key on the device */
        sign_wait,
        /** Request is being processed by the authority */
        pending,
        /** Request has been fulfilled, certificateId names the certificate */
        completed,
        /** Request has been rejected */
        rejected,
        /** Certificate is valid */
        active,
        /** Certificate is on hold */
        hold,
        /** Certificate is revoked */
        revoked,
        /** Certificate is expired */
        expired,
        /** Certificate is usable only to restore its keys */
        out_of_order
    }

    /** Идентификатор записи */
    protected String id;

    /** Тип записи */
    protected Type type;

    /** Состояние; null, если сервис не сообщил известное состояние */
    protected State state;

    /** Идентификатор сертификата */
    protected String certificateId;

    /** Идентификатор запроса */
    protected String requestId;

    /** Идентификатор удостоверяющего центра */
    protected int caId;

    /** Идентификатор шаблона */
    protected String templateId;

    /** Неподписанный запрос в Base64, для запросов с ключами на устройстве */
    protected String requestData;

    /** Сертификат в Base64 */
    protected String encodedData;

    /** Ключи хранятся на устройстве */
    protected boolean keysOnDevice;

    /** Ключи выгружены на сервис */
    protected boolean exported;

    /** Закрытый ключ доступен */
    protected boolean hasPrivateKey;

    /** Запись получена от сервиса */
    protected boolean isRemote;

    /** Имя контейнера ключей, для внешних сертификатов */
    protected String containerName;

    /** Источник ключей, для внешних сертификатов */
    protected KeysSourceIdentifier keysSourceId;

    /** Субъект: OID или краткое имя -> значение */
    protected HashMap<String, String> subjectDn = new HashMap<>();

    /** Издатель: OID или краткое имя -> значение */
    protected HashMap<String, String> issuerDn = new HashMap<>();

    /** Начало и конец срока действия, в секундах */
    protected long validFrom;
    protected long validTo;

    /** Начало и конец срока действия, в миллисекундах */
    protected long notBefore;
    protected long notAfter;

    protected DSSCertificate() {}

    /**
     * Returns the certificate as Base64, or null for a request.
     */
    @Nullable
    public String getContent() {
        return encodedData;
    }

    /**
     * @return identifier of the certificate
     */
    @Nullable
    public String getCertificateId() {
        return certificateId;
    }

    /**
     * @return identifier of the certificate request
     */
    @Nullable
    public String getRequestId() {
        return requestId;
    }

    /**
     * @return state of the entry, or null if the service gave no known state
     */
    @Nullable
    public State getState() {
        return state;
    }

    /**
     * @return kind of the entry: a request or a certificate
     */
    @Nullable
    public Type getType() {
        return type;
    }

    /**
     * id and type are required; the other fields are optional, and an unknown state leaves state
     * null.
     */
    @NonNull
    @Override
    protected DSSCertificate importFromAPI(@NonNull String json) {
        try {
            JSONObject obj = new JSONObject(json);
            id = obj.getString("id");
            type = Type.valueOf(obj.getString("type"));
            certificateId = JsonUtils.getStringParam(obj, "certificateId");
            requestId = JsonUtils.getStringParam(obj, "requestId");
            caId = JsonUtils.getIntParam(obj, "caId");
            templateId = JsonUtils.getStringParam(obj, "templateId");
            requestData = JsonUtils.getStringParam(obj, "requestData");
            encodedData = JsonUtils.getStringParam(obj, "content");
            keysOnDevice = JsonUtils.getBooleanParam(obj, "keysOnDevice");
            exported = JsonUtils.getBooleanParam(obj, "exported");
            hasPrivateKey = keysOnDevice;
            isRemote = true;
            validFrom = JsonUtils.getLongParam(obj, "validFrom");
            validTo = JsonUtils.getLongParam(obj, "validTo");
            notBefore = validFrom * 1000;
            notAfter = validTo * 1000;
            readDn(JsonUtils.getJsonObjectParam(obj, "subjectDn"), subjectDn);
            readDn(JsonUtils.getJsonObjectParam(obj, "issuerDn"), issuerDn);

            String stateName = JsonUtils.getStringParam(obj, "state");
            state = null;
            if (stateName != null) {
                try {
                    state = State.valueOf(stateName);
                } catch (IllegalArgumentException e) {
                    Logger.info("DSSCertificate", "Unknown certificate state " + stateName);
                }
            }
            imported = true;
        } catch (Exception e) {
            Logger.error("DSSCertificate", "Failed to import certificate", e);
            imported = false;
        }
        return this;
    }

    private static void readDn(@Nullable JSONObject dn, @NonNull HashMap<String, String> target) {
        target.clear();
        if (dn == null) return;
        Iterator<String> names = dn.keys();
        while (names.hasNext()) {
            String name = names.next();
            target.put(name, JsonUtils.getStringParam(dn, name));
        }
    }
}
