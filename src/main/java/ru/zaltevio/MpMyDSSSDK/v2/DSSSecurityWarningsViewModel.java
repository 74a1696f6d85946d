/*
 * Presents security warnings from Intent extras one at a time, in the fixed order development
 * mode, root, no antivirus, spy apps, each as its own state. skipWarning clears the current flag,
 * saves do-not-ask flags and resolves again, so the next remaining warning appears. blockSDK
 * records a reason for the current warning and reports error 27. With no warnings left, an empty
 * result is delivered to ExternalCertificatesCoordinator.
 */
package ru.zaltevio.MpMyDSSSDK.v2;

import android.content.Context;
import android.content.Intent;

import ru.zaltevio.MpMyDSSSDK.v2.utils.DSSError;

public final class DSSSecurityWarningsViewModel extends BaseViewModel {

    private boolean developmentMode;

    private boolean rootWarning;
    private boolean noAntivirus;

    private boolean spyApps;

    private String blockingReason;

    protected String getBlockingReason() { return blockingReason; }

    @Override
    protected boolean initialize(Intent intent) {
        if (intent == null)
            return false;

        developmentMode = intent.getBooleanExtra("dsssdk_extra_is_development_mode", false);

        rootWarning = intent.getBooleanExtra("dsssdk_extra_is_root_warning", false);
        noAntivirus = intent.getBooleanExtra("dsssdk_extra_no_antivirus", false);

        spyApps = intent.getBooleanExtra("dsssdk_extra_spy_apps", false);

        return true;
    }

    @Override
    protected void resolveNextState() {
        // The order of these checks sets which warning shows first when several are set.
        if (developmentMode)
            setState(1);
        else if (rootWarning)
            setState(2);
        else if (noAntivirus)
            setState(3);
        else if (spyApps)
            setState(4);
        else {
            setState(-1);
            ExternalCertificatesCoordinator.getInstance().deliverEmpty();
        }
    }

    protected void skipWarning(boolean doNotAsk) {
        MyDssCore sdk;
        // Index 0 stays false, so skipping the development mode warning stores no do-not-ask flag.
        boolean[] doNotAskValues = new boolean[4];

        if (getStateValue() == 1)
            developmentMode = false;
        else if (getStateValue() == 2) {
            rootWarning = false;
            doNotAskValues[1] = doNotAsk;
        } else if (getStateValue() == 3) {
            noAntivirus = false;
            doNotAskValues[2] = doNotAsk;
        } else if (getStateValue() == 4) {
            spyApps = false;
            doNotAskValues[3] = doNotAsk;
        }

        // Without an SDK instance, flags are not saved and the flow ends in state -1.
        if ((sdk = MyDssCore.getInstance()) != null) {
            sdk.saveDoNotAskFlags(doNotAskValues);
            resolveNextState();
        } else {
            Logger.error("DSSSecurityWarningsViewModel", "Lost SDK instance");
            setState(-1);
        }
    }

    protected void blockSDK(Context context) {
        // In state 1 no branch matches, so blockingReason keeps its previous value.
        if (getStateValue() == 2)
            blockingReason = getString(R.string.dsssdk_message_blocked_due_root_detected);
        else if (getStateValue() == 3)
            blockingReason = getString(R.string.dsssdk_message_blocked_due_no_antivirus);
        else if (getStateValue() == 4)
            blockingReason = getString(R.string.dsssdk_message_blocked_due_spy_apps);

        setState(5);
        notifyAboutError(new DSSError(context, 27));
    }
}
