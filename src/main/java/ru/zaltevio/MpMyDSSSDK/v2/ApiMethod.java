/*
 * Maps each service endpoint to the fixed data needed to send it: path template, HTTP verb,
 * optional body content type, optional version segment and the key type for the Authorization
 * header. The enum constructor builds each constant once, and callers read its final fields
 * directly. All constants here pass null for version, so none gets a version segment.
 */
package ru.zaltevio.MpMyDSSSDK.v2;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * Every service call NetworkManager makes. The URL is the service URL, then "v{version}/" when a
 * version is set, then pathFormat. A pathFormat with placeholders is filled by NetworkManager
 * through String.format. Calls with no keyType (KeyType.NONE) are sent without Authorization.
 */
enum ApiMethod {
    /**
     * The single %s takes the argument supplied when the path is formatted. Like POLICY, this call
     * has key type NONE, so it carries no Authorization header.
     */
    API_VERSIONS(null, "versions/%s", "GET", null, KeyType.NONE),
    POLICY(null, "policy", "GET", null, KeyType.NONE),
    POLICY_SIGN_SERVER(null, "policy/signserver", "GET", null, KeyType.KEY_AUTH),
    POLICY_SIGN_SERVER_EXTENDED(null, "policy/signserver/extended", "GET", null, KeyType.KEY_AUTH),

    /**
     * DEVICE_ONLINE and DEVICE_ADD send a JSON body without Authorization.
     * DEVICE_ONLINE_WITH_KINIT below signs with KEY_INIT instead of KEY_AUTH.
     */
    DEVICE_ONLINE(null, "devices/online", "POST", ApiMethod.JSON, KeyType.NONE),
    DEVICE_ADD(null, "devices/add", "POST", ApiMethod.JSON, KeyType.NONE),
    DEVICE_ONLINE_WITH_KINIT(null, "devices/online/kinit", "POST", ApiMethod.JSON, KeyType.KEY_INIT),
    /**
     * A POST whose content type is null, so no Content-Type header is sent with it.
     */
    DEVICE_CONFIRM(null, "devices/confirm", "POST", null, KeyType.KEY_AUTH),
    DEVICE_VERIFY(null, "devices/verify", "POST", ApiMethod.JSON, KeyType.KEY_AUTH),
    DEVICE_CHECK(null, "devices/check", "POST", ApiMethod.JSON, KeyType.KEY_AUTH),
    DEVICES(null, "devices", "GET", null, KeyType.KEY_AUTH),
    DEVICE_BY_KID(null, "devices/%s", "GET", null, KeyType.KEY_AUTH),
    DEVICE_DELETE(null, "devices/delete", "POST", ApiMethod.JSON, KeyType.KEY_AUTH),
    DEVICE_APPROVE(null, "devices/approve", "POST", ApiMethod.JSON, KeyType.KEY_AUTH),
    DEVICE_REJECT(null, "devices/reject", "POST", ApiMethod.JSON, KeyType.KEY_AUTH),
    DEVICE_UPDATE(null, "devices/update", "POST", ApiMethod.JSON, KeyType.KEY_AUTH),

    CERTIFICATES(null, "certificates", "GET", null, KeyType.KEY_AUTH),
    CERTIFICATE_CREATE(null, "certificates/create", "POST", ApiMethod.JSON, KeyType.KEY_AUTH),
    CERTIFICATE_CREATE_UNSIGNED(null, "certificates/create/unsigned", "POST", ApiMethod.JSON, KeyType.KEY_AUTH),
    CERTIFICATE_CREATE_SIGNED(null, "certificates/create/signed", "POST", ApiMethod.JSON, KeyType.KEY_AUTH),
    CERTIFICATE_INSTALL(null, "certificates/install", "POST", ApiMethod.JSON, KeyType.KEY_AUTH),
    CERTIFICATE_DELETE(null, "certificates/delete", "POST", ApiMethod.JSON, KeyType.KEY_AUTH),
    CERTIFICATE_FRIENDLY_NAME(null, "certificates/friendlyname", "POST", ApiMethod.JSON, KeyType.KEY_AUTH),
    CERTIFICATE_REVOKE(null, "certificates/revoke", "POST", ApiMethod.JSON, KeyType.KEY_AUTH),
    CERTIFICATE_HOLD(null, "certificates/hold", "POST", ApiMethod.JSON, KeyType.KEY_AUTH),
    CERTIFICATE_UNHOLD(null, "certificates/unhold", "POST", ApiMethod.JSON, KeyType.KEY_AUTH),
    CERTIFICATE_DEFAULT(null, "certificates/default", "POST", ApiMethod.JSON, KeyType.KEY_AUTH),
    CERTIFICATE_ARCHIVE(null, "certificates/archive", "POST", ApiMethod.JSON, KeyType.KEY_AUTH),
    CERTIFICATE_EXPORT_PFX(null, "certificates/archive/export", "POST", ApiMethod.JSON, KeyType.KEY_AUTH),
    CERTIFICATE_ARCHIVE_DELETE(null, "certificates/archive/delete", "POST", ApiMethod.JSON, KeyType.KEY_AUTH),

    /**
     * The upload body is raw bytes and is declared as application/octet-stream rather than JSON.
     */
    DOCUMENT_UPLOAD(null, "documents", "POST", "application/octet-stream", KeyType.KEY_AUTH),
    DOCUMENT_INFO(null, "documents/%s", "GET", null, KeyType.KEY_AUTH),
    DOCUMENT_PREVIEW(null, "documents/%s/preview", "GET", null, KeyType.KEY_AUTH),
    /**
     * Formatted with three arguments in this order: the document id as a string, then count and
     * offset as integers. A non-integer passed for a %d makes String.format throw an
     * IllegalFormatConversionException.
     */
    DOCUMENT_RAW_PDF(null, "documents/%s/pdf?count=%d&offset=%d", "GET", null, KeyType.KEY_AUTH),
    DOCUMENT_CONTENT(null, "documents/%s/content?offset=%d", "GET", null, KeyType.KEY_AUTH),

    /**
     * The argument is appended right after the word with no separator, so it must bring its own
     * leading '/' or '?' when one is wanted. The same holds for the two OPERATIONS paths below.
     */
    HISTORY(null, "history%s", "GET", null, KeyType.KEY_AUTH),
    OPERATIONS(null, "operations%s", "GET", null, KeyType.KEY_AUTH),
    OPERATIONS_INFO(null, "operations/info%s", "GET", null, KeyType.KEY_AUTH),
    OPERATIONS_CONFIRM(null, "operations/confirm", "POST", ApiMethod.JSON, KeyType.KEY_AUTH),
    OPERATIONS_CONFIRM_EX(null, "operations/confirm/ex", "POST", ApiMethod.JSON, KeyType.KEY_AUTH),
    OPERATIONS_SIGN(null, "operations/sign", "POST", ApiMethod.JSON, KeyType.KEY_AUTH),
    OPERATIONS_SIGN_EX(null, "operations/sign/ex", "POST", ApiMethod.JSON, KeyType.KEY_AUTH);

    /**
     * The constants above refer to this as ApiMethod.JSON because a static field cannot be named
     * by its simple name before its declaration. As a compile-time constant, its value is already
     * in place when the constants are built.
     */
    private static final String JSON = "application/json; charset=utf-8";

    /**
     * Adds a "v{version}/" segment before the path; null adds none.
     */
    @Nullable final String version;
    @NonNull final String pathFormat;
    @NonNull final String httpMethod;
    /**
     * Sent as Content-Type when set.
     */
    @Nullable final String contentType;
    /**
     * Key whose HMAC signs the Authorization header.
     */
    @NonNull final KeyType keyType;

    ApiMethod(@Nullable String version, @NonNull String pathFormat, @NonNull String httpMethod,
              @Nullable String contentType, @NonNull KeyType keyType) {
        this.version = version;
        this.pathFormat = pathFormat;
        this.httpMethod = httpMethod;
        this.contentType = contentType;
        this.keyType = keyType;
    }
}
