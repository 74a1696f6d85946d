package ru.zaltevio.MpMyDSSSDK.v2.utils;

import androidx.annotation.NonNull;

/** Callback that receives SDK errors. */
public interface DSSErrorHandler
  extends DSSAnyCallback
{
  /** Called when the work failed. */
  void error(@NonNull DSSError error);
}
