package ru.zaltevio.MpMyDSSSDK.v2.utils;

import androidx.annotation.NonNull;

/** Receives the backup of a key pair. */
public interface DSSKeyInfoBackupCallback
  extends DSSErrorHandler
{
  /** Called on success with the backup. */
  void success(@NonNull String backup);
}
