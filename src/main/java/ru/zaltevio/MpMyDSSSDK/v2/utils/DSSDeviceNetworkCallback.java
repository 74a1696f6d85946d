package ru.zaltevio.MpMyDSSSDK.v2.utils;

import androidx.annotation.NonNull;

import ru.zaltevio.MpMyDSSSDK.v2.DSSDevice;

/** Receives one device. */
public interface DSSDeviceNetworkCallback
  extends DSSNetworkErrorHandler
{
  /** Called on success with the device. */
  void success(@NonNull DSSDevice device);
}
