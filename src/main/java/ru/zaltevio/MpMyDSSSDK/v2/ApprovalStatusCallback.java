/*
 * Receives the result of an approval status check for DSSRegistrationViewModel and writes into
 * that view model's shared state. A returned user still needing approval moves it to state 2, and
 * any other returned user finishes registration. Network error type 8 keeps the flow waiting and,
 * when an interval is set, schedules an ApprovalRecheckTask. Any other error closes the view
 * model.
 */
package ru.zaltevio.MpMyDSSSDK.v2;

import androidx.annotation.NonNull;

import java.util.Timer;

import ru.zaltevio.MpMyDSSSDK.v2.utils.DSSError;
import ru.zaltevio.MpMyDSSSDK.v2.utils.DSSNetworkError;
import ru.zaltevio.MpMyDSSSDK.v2.utils.DSSUserCallback;

class ApprovalStatusCallback implements DSSUserCallback {

    final DSSRegistrationViewModel viewModel;

    final boolean manually;

    ApprovalStatusCallback(DSSRegistrationViewModel viewModel, boolean manually) {
        this.viewModel = viewModel;
        this.manually = manually;
    }

    @Override
    public void success(@NonNull DSSUser newUser) {
        viewModel.user = newUser;

        if (newUser.status == DSSDevice.DSSDeviceStatus.ApproveRequired)
            viewModel.setState(2);
        else viewModel.finishRegistration();
    }

    @Override
    public void error(@NonNull DSSError error) {
        viewModel.closeWithError(error);
    }

    @Override
    public void error(@NonNull DSSNetworkError error) {
        if (error.getType() == 8) {
            // If state 3 is current, as posted by checkApprovalStatus, a manual check ends in 5
            // and an automatic one in 4; otherwise the state becomes 2.
            int state = viewModel.getStateValue() == 3
                    ? manually ? 5 : 4
                    : 2;
            viewModel.setState(state);

            // An interval of 0 turns automatic rechecks off; initialize clamps negative extras to
            // 0.
            if (viewModel.checkingInterval != 0.0f) {
                Logger.debug("DSSRegistrationViewModel", "Scheduling new task for status checkup in " + viewModel.checkingInterval + " seconds");

                // A manual check cancels and nulls the timer, and a cancelled java.util.Timer
                // cannot schedule again, so a fresh one is made here.
                if (viewModel.delayTimer == null)
                    viewModel.delayTimer = new Timer();

                // The cast drops the fraction, so an interval of 2.7 gives 2000 ms; the recheck
                // always runs as automatic.
                viewModel.delayTimer.schedule(new ApprovalRecheckTask(this),
                        ((long) viewModel.checkingInterval) * 1000L);
            }
        } else viewModel.closeWithError(error);
    }

    @Override
    public void onTaskCreated(@NonNull AsyncTask task) {
        viewModel.addTask(task);
    }
}
