/*
 * Receives the result of user creation for DSSRegistrationViewModel. It records the new user, then
 * either stores it with the default password or requests server parameters so activation can be
 * entered. Any error closes the view model.
 */
package ru.zaltevio.MpMyDSSSDK.v2;

import androidx.annotation.NonNull;

import ru.zaltevio.MpMyDSSSDK.v2.utils.DSSError;
import ru.zaltevio.MpMyDSSSDK.v2.utils.DSSNetworkError;
import ru.zaltevio.MpMyDSSSDK.v2.utils.DSSUserCallback;

class RegistrationUserCallback implements DSSUserCallback {

    final DSSRegistrationViewModel viewModel;

    RegistrationUserCallback(DSSRegistrationViewModel viewModel) {
        this.viewModel = viewModel;
    }

    @Override
    public void success(@NonNull DSSUser newUser) {
        Logger.debug("DSSRegistrationViewModel", "DSSUser has been created");

        viewModel.user = newUser;
        // The key name from the Intent is applied here because creation calls do not receive it.
        newUser.keyName = viewModel.keyName;

        // Users not yet activated go through RegistrationPolicyCallback, which uses the user's own
        // service URL.
        if (viewModel.user.isActivated())
            viewModel.storeWithDefaultPassword();
        else DSSPolicyManager.getDSSParams(viewModel.user.serviceUrl, new RegistrationPolicyCallback(this));
    }

    @Override
    public void error(@NonNull DSSError error) {
        viewModel.closeWithError(error);
    }

    @Override
    public void error(@NonNull DSSNetworkError error) {
        viewModel.closeWithError(error);
    }

    @Override
    public void onTaskCreated(@NonNull AsyncTask task) {
        viewModel.addTask(task);
    }
}
