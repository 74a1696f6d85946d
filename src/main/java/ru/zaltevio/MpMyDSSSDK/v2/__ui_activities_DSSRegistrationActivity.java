/*
 * Drives the registration screens from view model states, showing password creation for state 1
 * and awaiting-device for state 2. After credentials are confirmed it either stores a default
 * password for an existing user or creates a new one.
 */
package ru.zaltevio.MpMyDSSSDK.v2;

import androidx.annotation.NonNull;

public final class __ui_activities_DSSRegistrationActivity extends CredentialActivityBase<DSSRegistrationViewModel> {

    @NonNull
    @Override
    protected Class<DSSRegistrationViewModel> getViewModelClass() {
        return DSSRegistrationViewModel.class;
    }

    @Override
    protected void onViewModelStateReceived(int newState) {
        super.onViewModelStateReceived(newState);
        // Other states are left to the base class only.
        switch (newState) {
            case 1:
                showFragment(new DSSCreatePasswordFragment());
                break;
            case 2:
                showFragment(new DSSAwaitingDeviceFragment());
                break;
        }
    }

    @Override
    protected void onCorrectCredentialsProvided() {
        // An activated user goes on to its password; an activated kinit QR code creates the user.
        if (viewModel.user != null) viewModel.storeWithDefaultPassword();
        else viewModel.createUser();
    }
}
