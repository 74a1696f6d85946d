/*
 * NFC-capable screen bound to DSSExternalCertificatesModel that leaves state handling to its base
 * except for one state.
 */
package ru.zaltevio.MpMyDSSSDK.v2;

import androidx.annotation.NonNull;

public class __ui_activities_DSSExternalCertificatesActivity extends DssNfcActivity<DSSExternalCertificatesModel> {
  @NonNull
  @Override
  protected Class<DSSExternalCertificatesModel> getViewModelClass() {
    return DSSExternalCertificatesModel.class;
  }

  @Override
  protected void onViewModelStateReceived(int state) {
    super.onViewModelStateReceived(state);
    // State -20 alone tells the presenter the certificate is loaded, after the base class has seen
    // it.
    if (state == -20)
      presenter.certificateLoaded();
  }
}
