package ru.zaltevio.MpMyDSSSDK.v2;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import org.json.JSONObject;

/**
 * A device registered for a DSS user, as the service describes it.
 */
public final class DSSDevice extends ApiModel {

    /**
     * Device state. Constant names match the service's "state" strings exactly, because parsing
     * uses valueOf.
     */
    public enum DSSDeviceStatus {
        /** Registered, not yet confirmed */
        Created,
        /** Confirmed, the account profile awaits verification */
        NotVerified,
        /** Awaits approval from another device of the user */
        ApproveRequired,
        /** Ready for use */
        Active,
        /** Deleted */
        Inactive,
        /** Approval was refused */
        Rejected,
        /** Confirmation or approval came too late */
        Expired
    }

    /** Идентификатор ключа */
    protected String kid;

    /** Идентификатор пользователя */
    protected String dssUserId;

    /** Статус устройства; null, если сервис не сообщил известный статус */
    protected DSSDeviceStatus status;

    /** Наименование устройства */
    protected String deviceName;

    /** Псевдоним */
    protected String alias;

    /** Имя пользователя */
    protected String userName;

    /** Профиль для подтверждения */
    protected String profile;

    /** Нужно ли подтверждение с nonce */
    protected boolean nonceRequired;

    /** Данные для QR-кода одобрения устройства */
    protected String qrCode;

    protected DSSDevice() {}

    @Nullable
    public DSSDeviceStatus getStatus() {
        return status;
    }

    /**
     * @return value identifying keys of the device
     */
    @NonNull
    public String getKid() {
        return kid;
    }

    /**
     * @return name of the device
     */
    @Nullable
    public String getDeviceName() {
        return deviceName;
    }

    /**
     * kid is required; the other fields are optional, and an unknown state leaves status null.
     */
    @NonNull
    @Override
    protected DSSDevice importFromAPI(@NonNull String json) {
        try {
            JSONObject obj = new JSONObject(json);
            kid = obj.getString("kid");
            dssUserId = JsonUtils.getStringParam(obj, "uid");
            deviceName = JsonUtils.getStringParam(obj, "deviceName");
            alias = JsonUtils.getStringParam(obj, "alias");
            userName = JsonUtils.getStringParam(obj, "userName");
            profile = JsonUtils.getStringParam(obj, "profile");
            nonceRequired = JsonUtils.getBooleanParam(obj, "nonceRequired");
            qrCode = JsonUtils.getStringParam(obj, "qrCode");

            String state = JsonUtils.getStringParam(obj, "state");
            status = null;
            if (state != null) {
                try {
                    status = DSSDeviceStatus.valueOf(state);
                } catch (IllegalArgumentException e) {
                    Logger.info("DSSDevice", "Unknown device state " + state);
                }
            }
            imported = true;
        } catch (Exception e) {
            Logger.error("DSSDevice", "Failed to import device", e);
            imported = false;
        }
        return this;
    }
}
