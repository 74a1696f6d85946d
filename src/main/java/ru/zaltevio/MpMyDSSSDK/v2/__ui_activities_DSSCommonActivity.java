/*
 * NFC-capable screen for common user actions that maps DSSCommonViewModel states to fragments and
 * runs the presenter's action once correct credentials are given.
 */
package ru.zaltevio.MpMyDSSSDK.v2;

import androidx.annotation.NonNull;

public final class __ui_activities_DSSCommonActivity
    extends DssNfcActivity<DSSCommonViewModel> {
  @NonNull
  @Override
  protected Class<DSSCommonViewModel> getViewModelClass() {
    return DSSCommonViewModel.class;
  }

  @Override
  protected void onViewModelStateReceived(int state) {
    super.onViewModelStateReceived(state);

    // The super call runs first, so the base reacts before any fragment swap; states 1 and 4 share
    // the password fragment, and other states get no extra handling here.
    switch (state) {
      case 2:
        showFragment(new DSSProfileFragment());
        break;
      case 1:
      case 4:
        showFragment(new DSSCreatePasswordFragment());
        break;
      case 3:
        // закрываем сканер, если он открыт
        if (getCurrentFragment() instanceof DSSScannerFragment)
          removeCurrentFragment();

        // Called only after the scanner check above, so account changes are accepted with the
        // scanner closed.
        presenter.acceptAccountChanges();
        break;
    }
  }

  @Override
  protected void onCorrectCredentialsProvided() {
    presenter.performAction();
  }
}
