package ru.zaltevio.MpMyDSSSDK.v2.utils;

import androidx.annotation.NonNull;

import ru.zaltevio.MpMyDSSSDK.v2.DSSQRCodeKinit;

/** Receives an activated kinit QR code. */
public interface DSSQRCodeCallback
  extends DSSErrorHandler
{
  /** Called on success with the activated QR code. */
  void success(@NonNull DSSQRCodeKinit qrCodeKinit);
}
