package ru.zaltevio.MpMyDSSSDK.v2.utils;

import androidx.annotation.NonNull;

import ru.zaltevio.MpMyDSSSDK.v2.KeyInfo;

/** Receives a key pair restored from a backup. */
public interface DSSKeyInfoRestorationCallback
  extends DSSErrorHandler
{
  /** Called on success with the restored key pair. */
  void success(@NonNull KeyInfo keyInfo);
}
