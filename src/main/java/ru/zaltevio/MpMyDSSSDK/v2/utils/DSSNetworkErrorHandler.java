package ru.zaltevio.MpMyDSSSDK.v2.utils;

import androidx.annotation.NonNull;

/** Callback that receives network errors. */
public interface DSSNetworkErrorHandler
  extends DSSAnyCallback
{
  /** Called when the request failed. */
  void error(@NonNull DSSNetworkError error);
}
