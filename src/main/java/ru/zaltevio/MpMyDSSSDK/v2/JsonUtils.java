/*
 * Null-tolerant readers for single fields of an org.json JSONObject. Each getter checks, in this
 * order, the object itself, whether the key is present, JSON null, and type conversion. On any
 * failure it logs the cause and returns a default: false, 0 or null. Callers therefore cannot tell
 * an absent or malformed field from a real false or 0.
 */
package ru.zaltevio.MpMyDSSSDK.v2;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import org.json.JSONException;
import org.json.JSONObject;

final class JsonUtils {

    protected static boolean getBooleanParam(@Nullable JSONObject json, @NonNull String key) {
        if (json == null) {
            Logger.info("JSONUtils", "Expected JSON object but got null");
            return false;
        }

        // has() is also true for a key mapped to JSONObject.NULL, so isNull is checked separately;
        // that makes the log name a null value instead of reporting a type failure.
        if (json.has(key)) {
            if (json.isNull(key)) {
                Logger.info("JSONUtils", "Parameter " + key + " is null");
                return false;
            } else {
                try {
                    // getBoolean accepts a boolean or the strings "true" and "false" in any letter
                    // case; anything else throws, and the method returns false.
                    return json.getBoolean(key);
                } catch (JSONException e) {
                    Logger.info("JSONUtils", "Failed to read parameter " + key + " as boolean", e);
                    return false;
                }
            }
        }

        Logger.info("JSONUtils", "Parameter " + key + " is absent");
        return false;
    }

    protected static int getIntParam(@Nullable JSONObject json, @NonNull String key) {
        if (json == null) {
            Logger.info("JSONUtils", "Expected JSON object but got null");
            return 0;
        }

        if (json.has(key)) {
            if (json.isNull(key)) {
                Logger.info("JSONUtils", "Parameter " + key + " is null");
                return 0;
            } else {
                try {
                    // getInt also converts other numbers and numeric strings, truncating decimals,
                    // so 3.9 and "3" both give 3; values that cannot be converted give 0.
                    return json.getInt(key);
                } catch (JSONException e) {
                    Logger.info("JSONUtils", "Failed to read parameter " + key + " as int", e);
                    return 0;
                }
            }
        }

        Logger.info("JSONUtils", "Parameter " + key + " is absent");
        return 0;
    }

    protected static long getLongParam(@Nullable JSONObject json, @NonNull String key) {
        if (json == null) {
            Logger.info("JSONUtils", "Expected JSON object but got null");
            return 0;
        }

        if (json.has(key)) {
            if (json.isNull(key)) {
                Logger.info("JSONUtils", "Parameter " + key + " is null");
                return 0;
            } else {
                try {
                    // Same conversion rules as getInt but into a long, so values beyond the int
                    // range are kept.
                    return json.getLong(key);
                } catch (JSONException e) {
                    Logger.info("JSONUtils", "Failed to read parameter " + key + " as long", e);
                    return 0;
                }
            }
        }

        Logger.info("JSONUtils", "Parameter " + key + " is absent");
        return 0;
    }

    @Nullable
    protected static String getStringParam(@Nullable JSONObject json, @NonNull String key) {
        if (json == null) {
            Logger.info("JSONUtils", "Expected JSON object but got null");
            return null;
        }

        if (json.has(key)) {
            if (json.isNull(key)) {
                Logger.info("JSONUtils", "Parameter " + key + " is null");
                // Checked before getString so a JSON null always comes back as Java null, whatever
                // getString would make of it.
                return null;
            } else {
                try {
                    return json.getString(key);
                } catch (JSONException e) {
                    Logger.info("JSONUtils", "Failed to read parameter " + key + " as string", e);
                    return null;
                }
            }
        }

        Logger.info("JSONUtils", "Parameter " + key + " is absent");
        return null;
    }

    @Nullable
    protected static JSONObject getJsonObjectParam(@Nullable JSONObject json, @NonNull String key) {
        if (json == null) {
            Logger.info("JSONUtils", "Expected JSON object but got null");
            return null;
        }

        if (json.has(key)) {
            if (json.isNull(key)) {
                Logger.info("JSONUtils", "Parameter " + key + " is null");
                return null;
            } else {
                try {
                    // Only a nested object is accepted; an array or a primitive under the key
                    // throws JSONException, and the method returns null.
                    return json.getJSONObject(key);
                } catch (JSONException e) {
                    Logger.info("JSONUtils", "Failed to read parameter " + key + " as nested JSONObject", e);
                    return null;
                }
            }
        }

        Logger.info("JSONUtils", "Parameter " + key + " is absent");
        return null;
    }

}
