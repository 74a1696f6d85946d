package ru.zaltevio.MpMyDSSSDK.v2.utils;

import androidx.annotation.NonNull;

import ru.zaltevio.MpMyDSSSDK.v2.DSSOperation;

/** Receives operations. */
public interface DSSOperationsNetworkCallback
  extends DSSNetworkErrorHandler
{
  /** Called on success with the operations. */
  void success(@NonNull DSSOperation[] operations);
}
