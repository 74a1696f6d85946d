package ru.zaltevio.MpMyDSSSDK.v2;

import androidx.annotation.NonNull;

import java.io.Serializable;
import java.util.Objects;

import org.json.JSONObject;

/**
 * Contains Digital Signature Service policy parameters
 */
public final class DSSParams extends ApiModel implements Serializable {
    protected boolean selfRegistrationEnabled;
    protected boolean externalLoginRequired;
    protected boolean keyActivationRequired;
    /**
     * Starts as an empty flag set so getKeyProtectionFlags() never returns null, even before any
     * import.
     */
    protected KeyProtectionFlags keyProtectionFlags = new KeyProtectionFlags();
    protected int activationCodeLength;

    /**
     * Fields keep their Java defaults (false and 0) until importFromAPI fills them.
     */
    protected DSSParams() {
    }

    /**
     * Returns true if self registration for new users is enabled.
     */
    public boolean isSelfRegistrationEnabled() {
        return selfRegistrationEnabled;
    }

    /**
     * Returns true if user externalLogin registration is required.
     */
    public boolean isExternalLoginRequired() {
        return externalLoginRequired;
    }

    /**
     * Returns true if key activation is required.
     */
    public boolean isKeyActivationRequired() {
        return keyActivationRequired;
    }

    /**
     * Access key protection flags.
     */
    @NonNull
    public KeyProtectionFlags getKeyProtectionFlags() {
        return keyProtectionFlags;
    }

    /**
     * Returns activation code length.
     */
    public int getActivationCodeLength() {
        return activationCodeLength;
    }

    /**
     * Access key protection flags.
     */
    public static class KeyProtectionFlags implements Serializable {
        protected boolean fingerprintRequired;
        protected boolean collectEvents;
        protected boolean collectDeviceInfo;
        protected boolean collectSimInfo;
        protected boolean collectLocation;
        protected int passwordPolicy;
        protected boolean denyOSProtection;
        protected boolean scoringEnabled;
        protected boolean strongKeyProtectionType;

        protected KeyProtectionFlags() {
        }

        /**
         * Returns true if fingerprint protection is required.
         */
        public boolean isFingerprintRequired() {
            return fingerprintRequired;
        }

        /**
         * Returns true if events data should be collected.
         */
        @Deprecated
        public boolean isCollectEvents() {
            return collectEvents;
        }

        /**
         * Returns true if device information should be collected.
         */
        @Deprecated
        public boolean isCollectDeviceInfo() {
            return collectDeviceInfo;
        }

        /**
         * Returns true if SIM information should be collected.
         */
        @Deprecated
        public boolean isCollectSimInfo() {
            return collectSimInfo;
        }

        /**
         * Returns true if location data should be collected.
         */
        @Deprecated
        public boolean isCollectLocation() {
            return collectLocation;
        }

        /**
         * Returns device password requirement level.
         */
        public int getPasswordPolicy() {
            return passwordPolicy;
        }

        /**
         * Returns true if OS-provided protection is denied.
         */
        public boolean isDenyOSProtection() {
            return denyOSProtection;
        }

        /**
         * Returns true if risk scoring is enabled.
         */
        @Deprecated
        public boolean isScoringEnabled() {
            return scoringEnabled;
        }

        public boolean isStrongKeyProtectionType() {
            return strongKeyProtectionType;
        }

        @Override
        @NonNull
        public String toString() {
            // Deprecated collect and scoring flags are left out of the text but still count in
            // equals and hashCode.
            return "KeyProtectionFlags{" +
                    "fingerprintRequired=" + fingerprintRequired +
                    ", passwordPolicy=" + passwordPolicy +
                    ", denyOSProtection=" + denyOSProtection +
                    ", strongKeyProtectionType=" + strongKeyProtectionType +
                    '}';
        }

        /**
         * Compares all nine fields, deprecated ones included; hashCode must list the same fields.
         */
        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            KeyProtectionFlags that = (KeyProtectionFlags) o;
            return fingerprintRequired == that.fingerprintRequired &&
                    collectEvents == that.collectEvents &&
                    collectDeviceInfo == that.collectDeviceInfo &&
                    collectSimInfo == that.collectSimInfo &&
                    collectLocation == that.collectLocation &&
                    passwordPolicy == that.passwordPolicy &&
                    denyOSProtection == that.denyOSProtection &&
                    scoringEnabled == that.scoringEnabled &&
                    strongKeyProtectionType == that.strongKeyProtectionType;
        }

        @Override
        public int hashCode() {
            return Objects.hash(fingerprintRequired, collectEvents, collectDeviceInfo, collectSimInfo, collectLocation, passwordPolicy, denyOSProtection, scoringEnabled, strongKeyProtectionType);
        }
    }

    /**
     * Converts JSON string to DSSParams instance.
     *
     * @param body A data to convert.
     * @return The same instance that was called.
     */
    @Override
    @NonNull
    protected DSSParams importFromAPI(@NonNull String body) {
        try {
            JSONObject root = new JSONObject(body);
            // Top-level values are written before keyProtectionFlags is checked, so they stay
            // filled in even when the import ends with imported false.
            selfRegistrationEnabled = JsonUtils.getBooleanParam(root, "selfRegistrationEnabled");
            externalLoginRequired = JsonUtils.getBooleanParam(root, "externalLoginRequired");
            keyActivationRequired = JsonUtils.getBooleanParam(root, "keyActivationRequired");
            activationCodeLength = JsonUtils.getIntParam(root, "activationCodeLength");
            // A fresh flags object replaces the old one first. A response without
            // keyProtectionFlags therefore leaves every flag at false and 0, not at values from an
            // earlier import.
            keyProtectionFlags = new KeyProtectionFlags();
            JSONObject protectionFlags = JsonUtils.getJsonObjectParam(root, "keyProtectionFlags");
            // A missing keyProtectionFlags object fails the import: imported is false while the
            // top-level fields above keep their new values.
            if (protectionFlags == null) {
                Logger.warn("DSSParams", "Missing key protection flags");
                imported = false;
                return this;
            }
            keyProtectionFlags.collectDeviceInfo = JsonUtils.getBooleanParam(protectionFlags, "collectDeviceInfo");
            keyProtectionFlags.collectEvents = JsonUtils.getBooleanParam(protectionFlags, "collectEvents");
            keyProtectionFlags.collectLocation = JsonUtils.getBooleanParam(protectionFlags, "collectLocation");
            keyProtectionFlags.collectSimInfo = JsonUtils.getBooleanParam(protectionFlags, "collectSimInfo");
            keyProtectionFlags.denyOSProtection = JsonUtils.getBooleanParam(protectionFlags, "denyOSProtection");
            keyProtectionFlags.fingerprintRequired = JsonUtils.getBooleanParam(protectionFlags, "fingerprintRequired");
            keyProtectionFlags.passwordPolicy = JsonUtils.getIntParam(protectionFlags, "passwordPolicy");
            keyProtectionFlags.scoringEnabled = JsonUtils.getBooleanParam(protectionFlags, "scoringEnabled");
            keyProtectionFlags.strongKeyProtectionType = JsonUtils.getBooleanParam(protectionFlags, "strongKeyProtectionType");
            // imported turns true only after every flag has been read.
            imported = true;
        } catch (Exception e) {
            Logger.error("DSSParams", "Failed to import DSSParams", e);
            imported = false;
        }
        return this;
    }

    @Override
    public String toString() {
        return "DSSParams{" +
                "selfRegistrationEnabled=" + selfRegistrationEnabled +
                ", externalLoginRequired=" + externalLoginRequired +
                ", keyActivationRequired=" + keyActivationRequired +
                ", keyProtectionFlags=" + keyProtectionFlags +
                ", activationCodeLength=" + activationCodeLength +
                '}';
    }

    /**
     * Flag sets are compared by value through KeyProtectionFlags.equals, so two separately
     * imported params with the same data are equal.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        DSSParams dssParams = (DSSParams) o;
        return selfRegistrationEnabled == dssParams.selfRegistrationEnabled &&
                externalLoginRequired == dssParams.externalLoginRequired &&
                keyActivationRequired == dssParams.keyActivationRequired &&
                activationCodeLength == dssParams.activationCodeLength &&
                keyProtectionFlags.equals(dssParams.keyProtectionFlags);
    }

    @Override
    public int hashCode() {
        // Uses the same five fields as equals; the nested flags contribute through their own
        // hashCode.
        return Objects.hash(selfRegistrationEnabled, externalLoginRequired, keyActivationRequired, keyProtectionFlags, activationCodeLength);
    }
}
