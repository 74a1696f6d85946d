package ru.zaltevio.MpMyDSSSDK.v2.utils;

import androidx.annotation.NonNull;

import ru.zaltevio.MpMyDSSSDK.v2.DSSCertificate;

/** Receives one certificate. */
public interface DSSCertificateNetworkCallback
  extends DSSNetworkErrorHandler
{
  /** Called on success with the certificate. */
  void success(@NonNull DSSCertificate certificate);
}
