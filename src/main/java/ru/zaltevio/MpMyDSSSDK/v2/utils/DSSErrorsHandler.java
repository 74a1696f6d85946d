package ru.zaltevio.MpMyDSSSDK.v2.utils;

import androidx.annotation.NonNull;

/** Callback that receives both SDK errors and network errors. */
public interface DSSErrorsHandler
  extends DSSAnyCallback
{
  /** Called when the work failed before or after the request. */
  void error(@NonNull DSSError error);

  /** Called when the request failed. */
  void error(@NonNull DSSNetworkError error);
}
