/*
 * Lazily created singleton that opens the external certificates activity and hands the chosen
 * certificates to the saved callback. getInstance builds it on first use with the core application
 * context, and destroy drops it so that the next call builds a fresh one.
 * deliverExternalCertificates calls success only when the saved callback is a
 * DSSExternalCertificatesCallback, which it removes through extractCallback; any other callback is
 * only logged.
 */
package ru.zaltevio.MpMyDSSSDK.v2;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import ru.zaltevio.MpMyDSSSDK.v2.utils.DSSExternalCertificatesCallback;

final class ExternalCertificatesCoordinator extends BaseCoordinator {

    @SuppressLint("StaticFieldLeak")
    protected static ExternalCertificatesCoordinator instance;

    protected static ExternalCertificatesCoordinator getInstance() {
        if (instance == null) {
            instance = new ExternalCertificatesCoordinator();
        }
        return instance;
    }

    private ExternalCertificatesCoordinator() {
        appContext = MyDssCore.getContext();
    }

    protected static void destroy() {
        instance = null;
    }

    public void launchExternalCertificatesActivity(@Nullable Activity activity) {
        launchActivity(activity, __ui_activities_DSSExternalCertificatesActivity.class, new Bundle());
    }

    protected void deliverExternalCertificates(@NonNull DSSCertificate[] certificates) {
        if (getSavedCallback() instanceof DSSExternalCertificatesCallback) {
            ((DSSExternalCertificatesCallback) extractCallback()).success(certificates);
        } else {
            Logger.warn("UICoordinator", "Wrong callback for signing a request: " + getSavedCallback());
        }
    }
}
