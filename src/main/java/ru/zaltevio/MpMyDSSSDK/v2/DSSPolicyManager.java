package ru.zaltevio.MpMyDSSSDK.v2;

import androidx.annotation.NonNull;

import ru.zaltevio.MpMyDSSSDK.v2.utils.DSSPolicyNetworkCallback;
import ru.zaltevio.MpMyDSSSDK.v2.utils.DSSPolicySignServerNetworkCallback;

/**
 * DSSPolicyManager allows to get client preferences to work with the server.
 */
public final class DSSPolicyManager {
    /**
     * Log tag shared by every method of this class.
     */
    private static final String TAG = "DSSPolicyManager";

    /**
     * Returns client preferences by provided user.
     *
     * @param user     User whose preferences needs to get.
     * @param callback A callback on operation completion.
     */
    public static void getDSSParams(@NonNull DSSUser user, @NonNull DSSPolicyNetworkCallback callback) {
        Logger.debug(TAG, "getDSSParams() for " + user);
        // Only the user's service URL is used, so this behaves the same as the String overload
        // called with that URL.
        NetworkManager.getInstance().getPolicy(user.serviceUrl, callback);
    }

    /**
     * Gets the client preferences from the specified path.
     *
     * @param serviceUrl A path for client preferences.
     * @param callback   A callback on operation completion.
     */
    public static void getDSSParams(@NonNull String serviceUrl, @NonNull DSSPolicyNetworkCallback callback) {
        Logger.debug(TAG, "getDSSParams() for " + serviceUrl);
        NetworkManager.getInstance().getPolicy(serviceUrl, callback);
    }

    /**
     * Returns sign server parameters by provided user.
     *
     * @param user     User whose preferences needs to get.
     * @param callback A callback on operation completion.
     * @see #getDSSSignParamsExtended(DSSUser, DSSPolicySignServerNetworkCallback)
     */
    public static void getDSSSignParams(DSSUser user, DSSPolicySignServerNetworkCallback callback) {
        Logger.debug(TAG, "getDSSSignParams() for " + user);
        // Differs from getDSSSignParamsExtended only in the false flag passed to
        // getPolicySignServer.
        NetworkManager.getInstance().getPolicySignServer(user, false, callback);
    }

    /**
     * Returns sign server parameters by provided user.
     *
     * @param user     User whose preferences needs to get.
     * @param callback A callback on operation completion.
     */
    public static void getDSSSignParamsExtended(DSSUser user, DSSPolicySignServerNetworkCallback callback) {
        Logger.debug(TAG, "getDSSSignParamsExtended() for " + user);
        // Passes true where getDSSSignParams passes false; the callback type is the same.
        NetworkManager.getInstance().getPolicySignServer(user, true, callback);
    }
}
