package ru.zaltevio.MpMyDSSSDK.v2.utils;

import androidx.annotation.NonNull;

import ru.zaltevio.MpMyDSSSDK.v2.DSSDevicesManager;

/** Receives the action taken on a new device. */
public interface DSSDeviceApprovalCallback
  extends DSSErrorsHandler
{
  /** Called with the action the user chose. */
  void success(@NonNull DSSDevicesManager.Action action);
}
