package ru.zaltevio.MpMyDSSSDK.v2.utils;

import androidx.annotation.NonNull;

import ru.zaltevio.MpMyDSSSDK.v2.DSSOperationsManager;

/** Receives the result of an operation approval; a failure comes as the request with its error set. */
public interface DSSApproveRequestNetworkCallback
  extends DSSAnyCallback
{
  /** Called when the request holds no error. */
  void success(@NonNull DSSOperationsManager.ApproveRequest approveRequest);

  /** Called when the request holds an error or error details. */
  void error(@NonNull DSSOperationsManager.ApproveRequest approveRequest);
}
