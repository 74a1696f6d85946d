package ru.zaltevio.MpMyDSSSDK.v2.utils;

import androidx.annotation.NonNull;

import ru.zaltevio.MpMyDSSSDK.v2.DSSOperationInfo;

/** Receives information on operations. */
public interface DSSOperationsInfoCallback
  extends DSSNetworkErrorHandler
{
  /** Called on success with the operations' information. */
  void success(@NonNull DSSOperationInfo[] operations);
}
