package ru.zaltevio.MpMyDSSSDK.v2.utils;

import androidx.annotation.NonNull;

import ru.zaltevio.MpMyDSSSDK.v2.DSSOperationsManager;

/** Receives the results of signing documents. */
public interface DSSSignResultNetworkCallback
  extends DSSErrorsHandler
{
  /** Called on success with one result per document. */
  void success(@NonNull DSSOperationsManager.SignResults[] results);
}
