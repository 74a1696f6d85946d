package ru.zaltevio.MpMyDSSSDK.v2;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Map;

/**
 * JSON bodies of the service calls. A null value leaves its field out of the body. Byte arrays
 * are sent as Base64.
 */
final class RequestBodies {

    private RequestBodies() {}

    /**
     * Builds an object from name, value pairs in the given order.
     */
    @NonNull
    private static String toJson(@NonNull Object... namesAndValues) {
        JSONObject object = new JSONObject();
        try {
            for (int i = 0; i < namesAndValues.length; i += 2) {
                Object value = namesAndValues[i + 1];
                if (value instanceof byte[]) value = Base64Decoder.encodeBase64((byte[]) value);
                else if (value instanceof Map) value = new JSONObject((Map<?, ?>) value);
                // A null value removes the name, so the field is absent
                object.put((String) namesAndValues[i], value);
            }
        } catch (JSONException e) {
            throw new IllegalArgumentException("Cannot build request body", e);
        }
        return object.toString();
    }

    // ===================== CERTIFICATES =====================

    /**
     * dn maps OIDs to values.
     */
    static String certificateCreateBody(int caId, @NonNull String templateId,
                                        @NonNull Map<String, String> dn) {
        return toJson("caId", caId, "templateId", templateId, "dn", dn);
    }

    /**
     * Either id may be null; a request and its issued certificate can be deleted together.
     */
    static String certificateDeleteBody(@Nullable String certificateId, @Nullable String requestId) {
        return toJson("certificateId", certificateId, "requestId", requestId);
    }

    /**
     * pkcs7 is the Base64 certificate or chain.
     */
    static String certificateInstallBody(@NonNull String pkcs7, boolean setDefault) {
        return toJson("certificate", pkcs7, "setDefault", setDefault);
    }

    static String friendlyNameBody(@NonNull String certificateId, @NonNull String friendlyName) {
        return toJson("certificateId", certificateId, "friendlyName", friendlyName);
    }

    /**
     * A null reason is sent as no reason.
     */
    static String revokeBody(@NonNull String certificateId,
                             @Nullable DSSCertificatesManager.RevokeReason reason,
                             long invalidityDate) {
        return toJson("certificateId", certificateId,
                "reason", reason == null ? null : reason.name(),
                "invalidityDate", invalidityDate);
    }

    static String holdBody(@NonNull String certificateId, long holdDate, long unholdDate) {
        return toJson("certificateId", certificateId, "holdDate", holdDate, "unholdDate", unholdDate);
    }

    static String unholdBody(@NonNull String certificateId) {
        return toJson("certificateId", certificateId);
    }

    static String defaultCertificateBody(@NonNull String certificateId) {
        return toJson("certificateId", certificateId);
    }

    /**
     * signedRequest is the request signed on the device with the key of the request requestId.
     */
    static String signedCertificateBody(int caId, @NonNull String requestId,
                                        @NonNull Map<String, String> dn,
                                        @Nullable byte[] signedRequest) {
        return toJson("caId", caId, "requestId", requestId, "dn", dn, "request", signedRequest);
    }

    static String archiveBody(@NonNull String certificateId, @NonNull byte[] pfx,
                              @Nullable String password) {
        return toJson("certificateId", certificateId, "pfx", pfx, "password", password);
    }

    static String exportPfxBody(@NonNull String certificateId, @Nullable String password) {
        return toJson("certificateId", certificateId, "password", password);
    }

    static String archiveDeleteBody(@NonNull String certificateId) {
        return toJson("certificateId", certificateId);
    }

    // ===================== DOCUMENTS =====================

    /**
     * Upload metadata, sent in the MDAG-UPLOAD header. The templates shape the snippet and the
     * preview the server builds for the document.
     */
    static String uploadBody(@NonNull String name, @Nullable String snippetTemplate,
                             @Nullable String previewTemplate) {
        return toJson("name", name, "snippetTemplate", snippetTemplate,
                "previewTemplate", previewTemplate);
    }

    // ===================== DEVICES =====================

    /**
     * transportKey is the Base64 public key the service wraps the user keys with. uid is set only
     * when a device is added to an existing account.
     */
    static String registerDeviceBody(@Nullable String externalId, @NonNull String deviceName,
                                     @Nullable String alias,
                                     @Nullable PushNotificationData pushData,
                                     @NonNull String transportKey, @Nullable String uid) {
        return toJson("externalId", externalId, "deviceName", deviceName, "alias", alias,
                "deviceToken", pushData == null ? null : pushData.deviceToken,
                "mfmToken", pushData == null ? null : pushData.mfmToken,
                "transportKey", transportKey, "uid", uid);
    }

    /**
     * hmac is the Base64 HMAC of the profile under the confirmation key.
     */
    static String verifyProfileBody(@Nullable String nonce, @NonNull String hmac) {
        return toJson("nonce", nonce, "hmac", hmac);
    }

    static String deviceCheckBody(@NonNull String kid, @NonNull String uid) {
        return toJson("kid", kid, "uid", uid);
    }

    static String deviceKidBody(@NonNull String kid) {
        return toJson("kid", kid);
    }

    static String deviceUpdateBody(@Nullable PushNotificationData pushData,
                                   @Nullable String deviceName) {
        return toJson("deviceName", deviceName,
                "deviceToken", pushData == null ? null : pushData.deviceToken,
                "mfmToken", pushData == null ? null : pushData.mfmToken);
    }
}
