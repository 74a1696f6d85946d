package ru.zaltevio.MpMyDSSSDK.v2.utils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import ru.zaltevio.MpMyDSSSDK.v2.DSSCertificate;
import ru.zaltevio.MpMyDSSSDK.v2.DSSUser;
import ru.zaltevio.MpMyDSSSDK.v2.KeysSource;

/** Receives a signed certificate request together with the keys source that was used. */
public interface DSSSignCertificateRequestCallback
  extends DSSAnyCallback
{
  /** Called on success with the user, the certificate and the keys source. */
  void success(@NonNull DSSUser user, @NonNull DSSCertificate certificate, @NonNull KeysSource keysSource);

  /** Called when the work failed; the keys source is null when none was chosen. */
  void error(@NonNull DSSError error, @Nullable KeysSource keysSource);

  /** Called when the request failed; the keys source is null when none was chosen. */
  void error(@NonNull DSSNetworkError error, @Nullable KeysSource keysSource);
}
