package ru.zaltevio.MpMyDSSSDK.v2.utils;

import androidx.annotation.NonNull;

import ru.zaltevio.MpMyDSSSDK.v2.DSSDevice;

/** Receives the user's devices. */
public interface DSSDevicesNetworkCallback
  extends DSSNetworkErrorHandler
{
  /** Called on success with the devices. */
  void success(@NonNull DSSDevice[] devices);
}
