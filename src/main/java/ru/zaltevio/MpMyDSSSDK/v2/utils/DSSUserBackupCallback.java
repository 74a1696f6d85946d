package ru.zaltevio.MpMyDSSSDK.v2.utils;

import androidx.annotation.NonNull;

/** Receives the backup of a user. */
public interface DSSUserBackupCallback
  extends DSSErrorHandler
{
  /** Called on success with the backup. */
  void success(@NonNull String backup);
}
