package ru.zaltevio.MpMyDSSSDK.v2;

import androidx.annotation.NonNull;

import org.json.JSONObject;

/**
 * QR-code with external user service information.
 */
public final class DSSQRCodeVerification implements DSSQRCode {
    protected String kid;
    protected String uid;
    protected String serviceURL;
    protected String seed;
    protected String nonce;
    protected boolean valid;

    @SuppressWarnings("unused")
    private DSSQRCodeVerification() {
    }

    /**
     * valid is not set here, so isCorrect() returns false for instances built with this
     * constructor.
     */
    protected DSSQRCodeVerification(String kid, String uid, String serviceURL, String seed, String nonce) {
        this.kid = kid;
        this.uid = uid;
        this.serviceURL = serviceURL;
        this.seed = seed;
        this.nonce = nonce;
    }

    /**
     * Initializes this QR-code with json data that comes along with it.
     */
    public DSSQRCodeVerification(@NonNull String json) {
        try {
            // All five strings are required under "data". Any missing key throws and sets valid
            // false, while fields read before it keep their values.
            JSONObject data = new JSONObject(json).getJSONObject("data");
            this.kid = data.getString("kid");
            this.uid = data.getString("uid");
            this.serviceURL = data.getString("service_url");
            this.seed = data.getString("seed");
            this.nonce = data.getString("nonce");
            valid = true;

        } catch (Exception e) {
            Logger.error("DSSQRCodeVerification", "Cannot parse DSSQRCodeVerification from JSON", e);
            valid = false;
        }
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
     * Returns the service address.
     */
    @NonNull
    public String getServiceURL() {
        return this.serviceURL;
    }

    /**
     * Returns true if QR-code has correct JSON.
     */
    @Override
    public boolean isCorrect() {
        return valid;
    }
}
