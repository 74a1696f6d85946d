/*
 * Awaiting-device screen on CredentialActivityBase: state 1 shows the profile fragment, and
 * correct credentials make the presenter process the device.
 */
package ru.zaltevio.MpMyDSSSDK.v2;

import androidx.annotation.NonNull;

public final class __ui_activities_DSSAwaitingDeviceActivity
    extends CredentialActivityBase<DSSAwaitingDeviceViewModel> {
  @NonNull
  @Override
  protected Class<DSSAwaitingDeviceViewModel> getViewModelClass() {
    return DSSAwaitingDeviceViewModel.class;
  }

  @Override
  protected void onViewModelStateReceived(int state) {
    super.onViewModelStateReceived(state);

    // Other states get only the base class handling from the super call above.
    switch (state) {
      case 1:
        showFragment(new DSSProfileFragment());
        break;
    }
  }

  @Override
  protected void onCorrectCredentialsProvided() {
    presenter.processDevice();
  }
}
