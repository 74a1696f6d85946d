/*
 * Handles the server parameter request for a created user that is not yet activated. On success it
 * switches the registration view model to activation code entry (state -11); on error it closes
 * the view model.
 */
package ru.zaltevio.MpMyDSSSDK.v2;

import androidx.annotation.NonNull;

import ru.zaltevio.MpMyDSSSDK.v2.utils.DSSNetworkError;
import ru.zaltevio.MpMyDSSSDK.v2.utils.DSSPolicyNetworkCallback;

class RegistrationPolicyCallback implements DSSPolicyNetworkCallback {

    final RegistrationUserCallback userCallback;

    RegistrationPolicyCallback(RegistrationUserCallback callback) {
        userCallback = callback;
    }

    @Override
    public void success(@NonNull DSSParams params) {
        // The activation code length becomes the attempt counter, as in
        // DSSRegistrationViewModel.checkRecognizedQR.
        userCallback.viewModel.attemptCounter = params.activationCodeLength;
        userCallback.viewModel.credentialsType = DSSViewModelWithUser.CredentialsType.ACTIVATION_REQUIRED;
        userCallback.viewModel.setState(-11);
    }

    @Override
    public void error(@NonNull DSSNetworkError error) {
        userCallback.viewModel.closeWithError(error);
    }

    @Override
    public void onTaskCreated(@NonNull AsyncTask task) {
        userCallback.viewModel.addTask(task);
    }
}
