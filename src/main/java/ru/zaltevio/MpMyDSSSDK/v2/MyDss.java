package ru.zaltevio.MpMyDSSSDK.v2;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import ru.zaltevio.MpMyDSSSDK.v2.utils.DSSError;
import ru.zaltevio.MpMyDSSSDK.v2.utils.DSSQRCodeCallback;

/**
 * The start of the SDK: initialization and shutdown, the layouts of its screens, and QR codes.
 */
public final class MyDss {

    private static LayoutMapper layoutsMapper;

    private MyDss() {
    }

    /**
     * Root certificate that the TLS trust chain is built on, read from the raw resource of its name.
     */
    public enum RootCertificateType {
        Development("dsssdk_root_development"),
        Production("dsssdk_root_production");

        private final String rawResourceName;

        RootCertificateType(String rawResourceName) {
            this.rawResourceName = rawResourceName;
        }

        public String getRawResourceName() {
            return rawResourceName;
        }
    }

    /**
     * Service endpoint whose supported API versions can be asked for.
     */
    public enum DSSEndpoint {
        operations
    }

    /**
     * Receives the SDK's appearance, then the result of initialization.
     */
    public interface InitializationCallback extends MyDssCore.InitializationCallback {
    }

    /**
     * Initializes the SDK in non-qualified or qualified mode.
     */
    public static void initialize(boolean nonQual, @Nullable Context context,
                                  @Nullable RootCertificateType rootCertificateType, int logLevel,
                                  @NonNull InitializationCallback callback) {
        MyDssCore.initialize(nonQual, context, rootCertificateType, logLevel, callback);
    }

    /**
     * Resets the SDK, so that it can be initialized again.
     */
    public static void destroy() {
        MyDssCore.destroy();
    }

    /**
     * Binds the initialized SDK to another context, e.g. a new Activity; its application context is kept.
     */
    public static void setContext(@Nullable Context context) {
        MyDssCore.setContext(context);
    }

    /**
     * Layouts that the SDK's screens are built of; an app may replace them.
     */
    @NonNull
    public static synchronized LayoutMapper getLayoutsMapper() {
        if (layoutsMapper == null) {
            layoutsMapper = new LayoutMapper();
        }
        return layoutsMapper;
    }

    /**
     * Returns the kinit, verification or new-device QR code that the text is, or null.
     */
    @Nullable
    public static DSSQRCode analyzeQR(@NonNull String text) {
        DSSQRCode verification = new DSSQRCodeVerification(text);
        if (verification.isCorrect()) return verification;
        DSSQRCode kinit = new DSSQRCodeKinit(text);
        if (kinit.isCorrect()) return kinit;
        // A new-device QR code names the device's kid.
        DSSQRCodeNewDevice newDevice = new DSSQRCodeNewDevice(text);
        return newDevice.isCorrect() && newDevice.getKid() != null ? newDevice : null;
    }

    /**
     * Activates the user key of a kinit QR code with its activation code. The callback is answered
     * before this method returns.
     */
    public static void activate(@NonNull DSSQRCodeKinit qrCodeKinit, @NonNull String code,
                                @NonNull DSSQRCodeCallback callback) {
        DSSUser.KeyImportResult init = DSSUser.importEncryptedKey(qrCodeKinit.getContent().getData(),
                code, qrCodeKinit.getKid());
        if (init.errorCode != 0) {
            callback.error(new DSSError(init.errorCode));
            return;
        }
        DSSQRCodeKinit.QRContentState content = DSSQRCodeKinit.QRContentState.activated;
        content.init = init;
        DSSQRCodeKinit activated = new DSSQRCodeKinit(qrCodeKinit.getKid(), qrCodeKinit.getUid(),
                qrCodeKinit.getServiceURL(), qrCodeKinit.getWeakness(), content);
        activated.valid = true;
        callback.success(activated);
    }
}
