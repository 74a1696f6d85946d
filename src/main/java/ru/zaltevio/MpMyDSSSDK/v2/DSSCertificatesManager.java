/*
 * Exposes a user's certificate operations as static calls that forward their arguments unchanged
 * to the NetworkManager singleton. Results reach the caller through the callback instead of being
 * returned. The class keeps no state of its own, and each server operation is a single call.
 * Reading an NFC card goes through ExternalCertificatesCoordinator instead, which keeps the
 * callback for the screen it launches.
 */
package ru.zaltevio.MpMyDSSSDK.v2;

import android.app.Activity;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import ru.zaltevio.MpMyDSSSDK.v2.utils.DSSCertificatesNetworkCallback;
import ru.zaltevio.MpMyDSSSDK.v2.utils.DSSExternalCertificatesCallback;
import ru.zaltevio.MpMyDSSSDK.v2.utils.DSSNetworkCallback;

/**
 * The user's certificates: those on the server, those whose keys are on this device, and those on
 * an NFC card.
 */
public final class DSSCertificatesManager extends CertificateManager {

    /**
     * Reasons for revoking a certificate (RFC 5280).
     */
    public enum RevokeReason {
        Unspecified,
        KeyCompromise,
        CaCompromise,
        AffiliationChanged,
        Superseded,
        CessationOfOperation
    }

    /**
     * The only constructor is private, so no instances can be made and every method is used
     * statically.
     */
    private DSSCertificatesManager() {
    }

    public static void listCertificates(@NonNull DSSUser user, @Nullable DSSCertificatesNetworkCallback callback) {
        NetworkManager.getInstance().getCertificates(user, callback);
    }

    public static void deleteCertificate(@NonNull DSSUser user, @Nullable String certificateId,
                                         @Nullable String requestId, @Nullable DSSNetworkCallback callback) {
        // Both the certificate id and the request id may be null, and they are forwarded here
        // without any check.
        NetworkManager.getInstance().deleteCertificate(user, certificateId, requestId, callback);
    }

    public static void revokeCertificate(@NonNull DSSUser user, @NonNull String certificateId,
                                         @Nullable RevokeReason reason, long invalidityDate,
                                         @Nullable DSSNetworkCallback callback) {
        // The reason may be null. It is forwarded as is, together with invalidityDate, with no
        // conversion here.
        NetworkManager.getInstance().revokeCertificate(user, certificateId, reason, invalidityDate, callback);
    }

    public static void holdCertificate(@NonNull DSSUser user, @NonNull String certificateId, long holdDate,
                                       long unholdDate, @Nullable DSSNetworkCallback callback) {
        // Both dates are plain longs passed straight through, and this method neither converts
        // them nor checks their order.
        NetworkManager.getInstance().holdCertificate(user, certificateId, holdDate, unholdDate, callback);
    }

    public static void unholdCertificate(@NonNull DSSUser user, @NonNull String certificateId,
                                         @Nullable DSSNetworkCallback callback) {
        NetworkManager.getInstance().unholdCertificate(user, certificateId, callback);
    }

    public static void setDefaultCertificate(@NonNull DSSUser user, @NonNull String certificateId,
                                             @Nullable DSSNetworkCallback callback) {
        NetworkManager.getInstance().setDefaultCertificate(user, certificateId, callback);
    }

    public static void setCertificateFriendlyName(@NonNull DSSUser user, @NonNull String certificateId,
                                                  @NonNull String friendlyName, @Nullable DSSNetworkCallback callback) {
        NetworkManager.getInstance().setCertificateFriendlyName(user, certificateId, friendlyName, callback);
    }

    /**
     * Opens the screen that reads the certificates on an NFC card.
     */
    public static void readExternalCertificates(@Nullable Activity parentActivity,
                                                @Nullable DSSExternalCertificatesCallback callback) {
        // The callback is stored before the activity is launched, so it is already held when the
        // launched screen reports its result.
        ExternalCertificatesCoordinator.getInstance().saveCallback(callback);
        ExternalCertificatesCoordinator.getInstance().launchExternalCertificatesActivity(parentActivity);
    }
}
