package ru.zaltevio.MpMyDSSSDK.v2.utils;

import androidx.annotation.NonNull;

import ru.zaltevio.MpMyDSSSDK.v2.DSSCertificate;

/** Receives the certificates read from an NFC card. */
public interface DSSExternalCertificatesCallback
  extends DSSErrorsHandler
{
  /** Called with the certificates found on the card. */
  void success(@NonNull DSSCertificate[] certificates);
}
