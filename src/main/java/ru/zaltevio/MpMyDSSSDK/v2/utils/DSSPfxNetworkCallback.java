package ru.zaltevio.MpMyDSSSDK.v2.utils;

import androidx.annotation.NonNull;

/** Receives a PFX from the service. */
public interface DSSPfxNetworkCallback
  extends DSSNetworkErrorHandler
{
  /** Called on success with the PFX bytes. */
  void success(@NonNull byte[] pfx);
}
