package ru.zaltevio.MpMyDSSSDK.v2.utils;

import androidx.annotation.NonNull;

import ru.zaltevio.MpMyDSSSDK.v2.DSSUser;

/** Receives a user. */
public interface DSSUserCallback
  extends DSSErrorsHandler
{
  /** Called on success with the user. */
  void success(@NonNull DSSUser user);
}
