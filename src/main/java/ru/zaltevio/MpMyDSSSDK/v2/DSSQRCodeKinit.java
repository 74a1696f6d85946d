package ru.zaltevio.MpMyDSSSDK.v2;

import androidx.annotation.NonNull;

import java.io.Serializable;

import org.json.JSONObject;

/**
 * QR-code with user key.
 */
public final class DSSQRCodeKinit implements DSSQRCode, Serializable {
    protected String kid;
    protected String uid;
    protected String serviceURL;
    protected boolean weakness;
    protected QRContentState content;
    /** This code's own payload: the states are shared, so getContent hands it to them. */
    protected DSSUser.KeyImportResult contentInit;
    protected byte[] contentData;
    protected boolean valid;

    @SuppressWarnings("unused")
    private DSSQRCodeKinit() {
    }

    /**
     * valid is not set here, so isCorrect() returns false for instances built with this
     * constructor. The payload that the state holds now becomes this code's own.
     */
    protected DSSQRCodeKinit(String kid, String uid, String serviceURL, boolean weakness, QRContentState content) {
        this.kid = kid;
        this.uid = uid;
        this.serviceURL = serviceURL;
        this.weakness = weakness;
        this.content = content;
        this.contentInit = content == null ? null : content.init;
        this.contentData = content == null ? null : content.data;
    }

    /**
     * Initializes this QR-code with json data that comes along with it.
     * @param json A json string of DSSQRCodeKinit.
     */
    public DSSQRCodeKinit(@NonNull String json) {
        try {
            // All values sit under the "data" object. A missing key or wrong type throws and
            // leaves valid false, and fields set before the error keep their values.
            JSONObject data = new JSONObject(json).getJSONObject("data");
            this.kid = data.getString("kid");
            this.uid = data.getString("uid");
            this.serviceURL = data.getString("service_url");

            // key_content is decoded before branching because both states need it.
            byte[] keyContent = Base64Decoder.decode(data.getString("key_content"));
            // activation_required picks the state. A key that still needs activation keeps its raw
            // bytes; otherwise it is imported right away together with the kid.
            if (data.getBoolean("activation_required")) {
                this.content = QRContentState.notActivated;
                this.contentData = keyContent;
            } else {
                this.content = QRContentState.activated;
                this.contentInit = DSSUser.importEncryptedKey(keyContent, "11111111", kid);
            }
            // Reached only when every key was read and, in the activated case, the import did not
            // throw.
            valid = true;

        } catch (Exception e) {
            Logger.error("DSSQRCodeKinit", "Cannot parse DSSQRCodeKinit from JSON", e);
            valid = false;
        }
    }

    /**
     * Returns true if the user key is activated.
     */
    public boolean isActivated() {
        return this.content == QRContentState.activated;
    }

    /**
     * Returns the identifier of the user key box.
     */
    @NonNull
    public String getKid() {
        return this.kid;
    }

    /**
     * Returns the identifier of the user that this user key belonged to.
     */
    @NonNull
    public String getUid() {
        return this.uid;
    }

    /**
     * An address to send requests to.
     */
    @NonNull
    public String getServiceURL() {
        return this.serviceURL;
    }

    public boolean getWeakness() {
        return this.weakness;
    }

    /**
     * Returns the user part of the user key, holding this code's payload.
     */
    @NonNull
    public QRContentState getContent() {
        if (this.content != null) {
            this.content.init = contentInit;
            this.content.data = contentData;
        }
        return this.content;
    }

    /**
     * User part of the user key.
     */
    public enum QRContentState {
        activated,
        notActivated;

        protected DSSUser.KeyImportResult init;
        protected byte[] data;

        /**
         * Each state exposes only its own payload; asking the other state returns null.
         */
        public DSSUser.KeyImportResult getInit() {
            if (this == activated) {
                return init;
            }
            return null;
        }

        public byte[] getData() {
            if (this == notActivated) {
                return data;
            }
            return null;
        }
    }

    /**
     * Returns true if QR-code has correct JSON.
     */
    @Override
    public boolean isCorrect() {
        return valid;
    }
}
