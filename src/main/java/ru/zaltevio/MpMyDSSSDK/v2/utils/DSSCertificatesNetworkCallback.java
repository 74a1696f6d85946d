package ru.zaltevio.MpMyDSSSDK.v2.utils;

import androidx.annotation.NonNull;

import ru.zaltevio.MpMyDSSSDK.v2.DSSCertificate;

/** Receives the user's certificates. */
public interface DSSCertificatesNetworkCallback
  extends DSSNetworkErrorHandler
{
  /** Called on success with the certificates. */
  void success(@NonNull DSSCertificate[] certificates);
}
