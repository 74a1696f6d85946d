package ru.zaltevio.MpMyDSSSDK.v2;

import androidx.annotation.NonNull;

import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONObject;

/**
 * QR-code with new device information.
 */
public final class DSSQRCodeNewDevice implements DSSQRCode {
    private String kid;
    private HashMap<String, String> printableData;
    private boolean valid;

    @SuppressWarnings("unused")
    private DSSQRCodeNewDevice() {
    }

    /**
     * Initializes QR-code settings from JSON.
     *
     * @param json Json string that contains QR-code information.
     */
    public DSSQRCodeNewDevice(@NonNull String json) {
        try {
            // Created first so getPrintableData() returns a map even when parsing fails partway.
            printableData = new HashMap<>();
            JSONObject data = new JSONObject(json);
            if (data.has("data")) {
                data = data.getJSONObject("data");
                // "keys" maps a field id to its display name, and "values" maps the same id to its
                // value.
                if (data.has("keys") && data.has("values")) {
                    JSONObject keys = data.getJSONObject("keys");
                    JSONObject values = data.getJSONObject("values");
                    if (values.has("kid")) {
                        this.kid = values.getString("kid");
                        Iterator<String> iterator = keys.keys();
                        while (iterator.hasNext()) {
                            String key = iterator.next();
                            String name = keys.getString(key);
                            // Ids without a value are skipped. When two ids share a display name,
                            // only the value read later is kept.
                            if (values.has(key)) {
                                printableData.put(name, values.getString(key));
                            }
                        }
                        // Throwing here leads to the catch, so a QR-code with nothing to show is
                        // marked invalid.
                        if (printableData.isEmpty()) {
                            throw new Exception("QR-code contains no data to be shown for user");
                        }
                    }
                }
            }

            // kid is set only when data, keys, values and kid are all present.
            if (this.kid == null) {
                throw new Exception("QR-code contains no kid");
            }
            Logger.info("DSSQRCodeNewDevice", "QR-code is valid, kid = " + this.kid);
            valid = true;
        } catch (Exception e) {
            Logger.error("DSSQRCodeNewDevice", "Cannot parse DSSQRCodeNewDevice from JSON", e);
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
     * Returns information about user.
     */
    @NonNull
    public HashMap<String, String> getPrintableData() {
        return this.printableData;
    }

    /**
     * Returns true if QR-code has readable JSON.
     */
    @Override
    public boolean isCorrect() {
        return valid;
    }
}
