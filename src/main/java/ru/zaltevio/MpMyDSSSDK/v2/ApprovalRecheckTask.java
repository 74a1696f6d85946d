/*
 * A Timer task that reruns the registration view model's approval status check automatically,
 * through the callback that scheduled it.
 */
package ru.zaltevio.MpMyDSSSDK.v2;

import java.util.TimerTask;

class ApprovalRecheckTask extends TimerTask {

    final ApprovalStatusCallback callback;

    ApprovalRecheckTask(ApprovalStatusCallback callback) {
        this.callback = callback;
    }

    @Override
    public void run() {
        callback.viewModel.checkApprovalStatus(false);
    }
}
