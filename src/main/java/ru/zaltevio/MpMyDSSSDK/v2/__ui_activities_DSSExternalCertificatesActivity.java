package ru.zaltevio.MpMyDSSSDK.v2;

import androidx.annotation.NonNull;

public class __ui_activities_DSSExternalCertificatesActivity extends DssNfcActivity<__ui_viewmodels_DSSExternalCertificatesModel> {
  @NonNull
  @Override
  protected Class<__ui_viewmodels_DSSExternalCertificatesModel> getViewModelClass() {
    return __ui_viewmodels_DSSExternalCertificatesModel.class;
  }

  @Override
  protected void onViewModelStateReceived(int state) {
    super.onViewModelStateReceived(state);
    // Only state -20 is handled beyond the base class. It tells the presenter the certificate is
    // loaded.
    if (state == -20)
      presenter.certificateLoaded();
  }
}
